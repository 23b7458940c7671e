import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import zalberen.ZalbeRen;

/**
 * The <tt>VM252dmp</tt> program takes a VM252 object file
 * name as its only
 * command-line argument.  If the referenced file exists, is accessible,
 * and is correctly formatted, it generates human-readable output on
 * standard output of all of the object file's data, giving
 * special treatment to byte groups whose contents represent data
 * as indicated by the byte-content map.
 */
public class VM252dmp {
    /**
     * Assigns and parses the given command-line argument and,
     * if then appropriate, executes the dump to standard output.
     * @param arg The command-line argument.
     *
     */
    public static void main(String[] arg) {
        /* Ensure that a object file name is given on the
         * command line.
         */
        if (arg.length!=1) {
            // Any argument count other than exactly one prints usage and dumps nothing.
            System.err.println("Usage:  java -cp VM252.jar VM252dmp object_file_name");
        } else {
            String fileName = arg[0];
            
            // Try opening the object file.
            try (java.io.FileInputStream in =
                    new java.io.FileInputStream(
                        new java.io.File(fileName)
                    )) {

                int objectCodeSizeBytes;
                int b0,b1,b2,b3,b4,b5,b6,b7;
                // The header is five 4-byte big-endian unsigned fields in a fixed order: code,
                // source info, line map, symbols, content map. The sections that follow appear in
                // the same order.
                b0 = in.read();
                b1 = in.read();
                b2 = in.read();
                b3 = in.read();
                // Check for possible errors.
                if (b3==-1||b2==-1||b1==-1||b0==-1) {
                    throw new IOException();
                }
                // Bytes are combined big-endian. For example, 00 00 01 02 gives 258. A leading
                // byte of 0x80 or higher makes the int negative, which the format check rejects.
                objectCodeSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                System.out.println("Object code size:  "+objectCodeSizeBytes);

                int infoSizeBytes;
                b0 = in.read();
                b1 = in.read();
                b2 = in.read();
                b3 = in.read();
                // Check for possible errors.
                if (b3==-1||b2==-1||b1==-1||b0==-1) {
                    throw new IOException();
                }
                infoSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                System.out.println("Source file information size:  "+infoSizeBytes);

                int lineMapSizeBytes;
                b0 = in.read();
                b1 = in.read();
                b2 = in.read();
                b3 = in.read();
                // Check for possible errors.
                if (b3==-1||b2==-1||b1==-1||b0==-1) {
                    throw new IOException();
                }
                lineMapSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                System.out.println("Executable source line map size:  "+lineMapSizeBytes);

                int symSizeBytes;
                b0 = in.read();
                b1 = in.read();
                b2 = in.read();
                b3 = in.read();
                // Check for possible errors.
                if (b3==-1||b2==-1||b1==-1||b0==-1) {
                    throw new IOException();
                }
                symSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                System.out.println("Symbolic address information size:  "+symSizeBytes);

                int contentMapSizeBytes;
                b0 = in.read();
                b1 = in.read();
                b2 = in.read();
                b3 = in.read();
                // Check for possible errors.
                if (b3==-1||b2==-1||b1==-1||b0==-1) {
                    throw new IOException();
                }
                contentMapSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                System.out.println("Byte-content map size:  "+contentMapSizeBytes);

                // Check for invalid file format.
                if ((contentMapSizeBytes!=0 &&
                    objectCodeSizeBytes!=contentMapSizeBytes) ||
                    objectCodeSizeBytes<0 || infoSizeBytes<0 ||
                    lineMapSizeBytes<0 || symSizeBytes<0) {
                    throw new IOException();
                }
                
                byte objectCodeBytes[] = new byte[objectCodeSizeBytes];
                // Each section must be read whole; a file that ends early is badly formatted. A
                // zero-length section reads 0 bytes and passes.
                if (in.readNBytes(objectCodeBytes, 0, objectCodeSizeBytes)!=objectCodeSizeBytes) {
                    throw new IOException();
                }

                byte infoBytes[] = new byte[infoSizeBytes];
                if (in.readNBytes(infoBytes, 0, infoSizeBytes)!=infoSizeBytes) {
                        throw new IOException();
                }

                byte lineMapBytes[] = new byte[lineMapSizeBytes];
                if (in.readNBytes(lineMapBytes, 0, lineMapSizeBytes)!=lineMapSizeBytes) {
                    throw new IOException();
                }
                
                byte symBytes[] = new byte[symSizeBytes];
                if (in.readNBytes(symBytes, 0, symSizeBytes)!=symSizeBytes) {
                    throw new IOException();
                }

                byte contentMapBytes[] = new byte[contentMapSizeBytes];
                if (in.readNBytes(contentMapBytes, 0, contentMapSizeBytes)!=contentMapSizeBytes) {
                    throw new IOException();
                }

                System.out.println();
                System.out.println("Object code:");
                // A stripped file has no map, so every byte is decoded as an instruction.
                if (contentMapSizeBytes==0) {
                    System.out.println();
                    System.out.println("**** Since this object file is stripped, object-code bytes reserved by DATA directives will be dumped, incorrectly, as instructions ****");
                    System.out.println();
                }
                for (int objectCodeAddress=0; objectCodeAddress<objectCodeBytes.length; ) {
                    /* Process objectCodeAddress simultaneously
                     * as an address and as an index
                     * into objectCodeBytes and contentMapBytes.
                     */
                    System.out.print("address "+objectCodeAddress+": ");
                    // A flag of 0 means data. A DATA item takes two bytes, so the address advances
                    // by 2.
                    if (contentMapSizeBytes!=0 &&
                        contentMapBytes[objectCodeAddress]==0) {
                        // Assume a "DATA" directive.
                        System.out.println("DATA "+
                            ZalbeRen.instructionTypeDBytesToOperand(
                                objectCodeBytes[objectCodeAddress],
                                objectCodeBytes[objectCodeAddress+1]
                            )
                        );
                        objectCodeAddress += 2;
                    } else {
                        // Assume an instruction.
                        int opcode = ZalbeRen.instructionByte0ToOpcode(
                            objectCodeBytes[objectCodeAddress]
                        );
                        // Opcodes 0 to 6 are two-byte type-B instructions, 14 is the two-byte SET,
                        // and 60 to 63 are one-byte type-A instructions. Any other opcode, or a
                        // two-byte opcode in the last byte, prints nothing after the address but
                        // still advances by one byte.
                        boolean secondByteExists = objectCodeAddress+1<objectCodeBytes.length;
                        if (ZalbeRen.LOAD_OPCODE<=opcode &&
                            opcode<=ZalbeRen.JUMP_ON_POSITIVE_OPCODE && secondByteExists) {
                            // Type-B instruction (LOAD through JUMPP).
                            switch (opcode) {
                            case    ZalbeRen.LOAD_OPCODE:
                                System.out.print("LOAD ");
                                break;
                            case    ZalbeRen.STORE_OPCODE:
                                System.out.print("STORE ");
                                break;
                            case    ZalbeRen.ADD_OPCODE:
                                System.out.print("ADD ");
                                break;
                            case    ZalbeRen.SUBTRACT_OPCODE:
                                System.out.print("SUB ");
                                break;
                            case    ZalbeRen.JUMP_OPCODE:
                                System.out.print("JUMP ");
                                break;
                            case    ZalbeRen.JUMP_ON_ZERO_OPCODE:
                                System.out.print("JUMPZ ");
                                break;
                            case    ZalbeRen.JUMP_ON_POSITIVE_OPCODE:
                                System.out.print("JUMPP ");
                                break;
                            default:    // Do nothing.
                            }
                            // The operand is printed on the same line as the mnemonic, which was
                            // printed without a newline above.
                            System.out.println(ZalbeRen.instructionTypeBBytesToOperand(
                                objectCodeBytes[objectCodeAddress],
                                objectCodeBytes[objectCodeAddress+1]));
                            objectCodeAddress += 2;
                        } else if (opcode==ZalbeRen.SET_OPCODE && secondByteExists) {
                            // Type-C instruction (SET).
                            System.out.println("SET "+
                                ZalbeRen.instructionTypeCBytesToOperand(
                                    objectCodeBytes[objectCodeAddress],
                                    objectCodeBytes[objectCodeAddress+1]
                                )
                            );
                            objectCodeAddress += 2;
                        } else {
                            // Type-A instruction.
                            switch (opcode) {
                            case    ZalbeRen.INPUT_OPCODE:
                                System.out.println("INPUT");
                                break;
                            case    ZalbeRen.OUTPUT_OPCODE:
                                System.out.println("OUTPUT");
                                break;
                            case    ZalbeRen.NO_OP_OPCODE:
                                System.out.println("NOOP");
                                break;
                            case    ZalbeRen.STOP_OPCODE:
                                System.out.println("STOP");
                                break;
                            default:    // Do nothing.
                            }
                            // Advance past the instruction's sole byte.
                            objectCodeAddress++;
                        }
                    }
                }

                System.out.println();
                System.out.println("Source file information:");
                if (infoSizeBytes==0) {
                    System.out.println("none");
                } else {
                    // Source info is a zero-terminated name followed by an 8-byte big-endian
                    // millisecond time. Each byte is masked before shifting so that sign extension
                    // of the byte values cannot corrupt the result.
                    int index = 0;
                    System.out.print("name: ");
                    while(infoBytes[index]!=0) {
                        System.out.print(""+(char) infoBytes[index]);
                        index++;
                    }
                    // Print a newline.
                    System.out.println();
                    
                    // Skip past the null character.
                    index++;

                    b0 = infoBytes[index];
                    index++;
                    b1 = infoBytes[index];
                    index++;
                    b2 = infoBytes[index];
                    index++;
                    b3 = infoBytes[index];
                    index++;
                    b4 = infoBytes[index];
                    index++;
                    b5 = infoBytes[index];
                    index++;
                    b6 = infoBytes[index];
                    index++;
                    b7 = infoBytes[index];
                    index++;
                    System.out.println("last modified time when assembled: "+
                            DateFormat.getDateTimeInstance(DateFormat.LONG,
                                DateFormat.LONG).format(
                                    new Date(
                                        ((b0&0xffL)<<56)|
                                        ((b1&0xffL)<<48)|
                                        ((b2&0xffL)<<40)|
                                        ((b3&0xffL)<<32)|
                                        ((b4&0xffL)<<24)|
                                        ((b5&0xffL)<<16)|
                                        ((b6&0xffL)<<8)|
                                        ((b7&0xffL)<<0)
                                    )
                                )
                            );
                }
                System.out.println();                    
                System.out.println("Executable source line map:");
                if (lineMapSizeBytes==0) {
                    System.out.println("none");
                } else {
                    int index = 0;
                    // Each entry is 8 bytes: a 4-byte line number and then a 4-byte address, both
                    // big-endian. A length that is not a multiple of 8 runs past the end of the
                    // array, which is reported as a bad format.
                    while (index<lineMapBytes.length) {
                        b0 = lineMapBytes[index];
                        index++;
                        b1 = lineMapBytes[index];
                        index++;
                        b2 = lineMapBytes[index];
                        index++;
                        b3 = lineMapBytes[index];
                        index++;
                        System.out.print("line "+((b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255)));
                        System.out.print(": ");
                        b0 = lineMapBytes[index];
                        index++;
                        b1 = lineMapBytes[index];
                        index++;
                        b2 = lineMapBytes[index];
                        index++;
                        b3 = lineMapBytes[index];
                        index++;
                        System.out.println("address "+((b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255)));
                    }
                }

                System.out.println();
                System.out.println("Symbolic address information:");
                if (symSizeBytes==0) {
                    System.out.println("none");
                } else {
                    int index = 0;
                    // Each symbol is a zero-terminated name followed by a 4-byte big-endian
                    // address. The loop ends when the index reaches the section length.
                    while (index<symBytes.length) {
                        while(symBytes[index]!=0) {
                            System.out.print(""+(char) symBytes[index]);
                            index++;
                        }
                        // Skip past the null character.
                        index++;
                        System.out.print(": address ");
                        b0 = symBytes[index];
                        index++;
                        b1 = symBytes[index];
                        index++;
                        b2 = symBytes[index];
                        index++;
                        b3 = symBytes[index];
                        index++;
                        System.out.println(""+((b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255)));
                    }
                }

                System.out.println();
                System.out.println("Byte-content map:");
                if (contentMapSizeBytes==0) {
                    System.out.println("none");
                } else {
                    // Index i of the map describes code address i: 0 means data, and anything else
                    // means code.
                    for (int index = 0; index<contentMapBytes.length; index++) {
                        if (contentMapBytes[index]==0) {
                            System.out.println("address "+(index+"")+": data");
                        } else {
                            System.out.println("address "+(index+"")+": code");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                System.err.println("VM252dmp:  Unable to open object file "+fileName);
            } catch (IOException | ArrayIndexOutOfBoundsException e) {
                // Any header or section read that runs out of input, and any section whose entries
                // run past its end, is reported as a bad format.
                System.err.println("VM252dmp:  Incorrectly-formatted object file "+fileName);
            }
        }
    }   // main.
}
