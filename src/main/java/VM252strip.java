import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The <tt>VM252strip</tt> program takes a VM252 object file
 * name as its only
 * command-line argument.  If the referenced file exists, is accessible,
 * and is correctly formatted, it strips it, i.e., shrinks the file by
 * having everything but the object code in it
 * truncated away.
 */
public class VM252strip {
    /**
     * Assigns and parses the given command-line argument and,
     * if then appropriate, strips the object file.
     * @param arg The command-line argument.
     *
     */
    public static void main(String[] arg) {
        /* Ensure that a object file name is given on the
         * command line.
         */
        if (arg.length!=1) {
            // Any argument count other than exactly one prints usage and leaves the file
            // untouched.
            System.err.println("Usage:  java -cp VM252.jar VM252strip object_file_name");
        } else {
            String fileName = arg[0];
            
            // Try opening the object file.
            try (java.io.FileInputStream in =
                    new java.io.FileInputStream(
                        new java.io.File(fileName)
                    )) {

                // Store and check header information.
                int objectCodeSizeBytes;
                int infoSizeBytes;
                int lineMapSizeBytes;
                int symSizeBytes;
                int contentMapSizeBytes;

                {
                    int b0;
                    int b1;
                    int b2;
                    int b3;

                    // The header layout and its checks match VM252dmp: five 4-byte big-endian
                    // sizes.
                    b0 = in.read();
                    b1 = in.read();
                    b2 = in.read();
                    b3 = in.read();
                    // Check for possible errors.
                    if (b3==-1||b2==-1||b1==-1||b0==-1) {
                        throw new IOException();
                    }
                    objectCodeSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                    b0 = in.read();
                    b1 = in.read();
                    b2 = in.read();
                    b3 = in.read();
                    // Check for possible errors.
                    if (b3==-1||b2==-1||b1==-1||b0==-1) {
                        throw new IOException();
                    }
                    infoSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                    b0 = in.read();
                    b1 = in.read();
                    b2 = in.read();
                    b3 = in.read();
                    // Check for possible errors.
                    if (b3==-1||b2==-1||b1==-1||b0==-1) {
                        throw new IOException();
                    }
                    lineMapSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                    b0 = in.read();
                    b1 = in.read();
                    b2 = in.read();
                    b3 = in.read();
                    // Check for possible errors.
                    if (b3==-1||b2==-1||b1==-1||b0==-1) {
                        throw new IOException();
                    }
                    symSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                    b0 = in.read();
                    b1 = in.read();
                    b2 = in.read();
                    b3 = in.read();
                    // Check for possible errors.
                    if (b3==-1||b2==-1||b1==-1||b0==-1) {
                        throw new IOException();
                    }
                    contentMapSizeBytes = (b0&255)<<24|(b1&255)<<16|(b2&255)<<8|(b3&255);

                    // Check for invalid file format.
                    if ((contentMapSizeBytes!=0 &&
                        objectCodeSizeBytes!=contentMapSizeBytes) ||
                        objectCodeSizeBytes<0 || infoSizeBytes<0 ||
                        lineMapSizeBytes<0 || symSizeBytes<0) {
                        throw new IOException();
                    }
                }

                // Get the object code.

                byte objectCodeBytes[] = new byte[objectCodeSizeBytes];

                // The whole file is read before it is reopened for writing, because opening a
                // FileOutputStream truncates the file. Each section must be read whole.
                if (in.readNBytes(objectCodeBytes, 0, objectCodeSizeBytes)!=objectCodeSizeBytes) {
                    throw new IOException();
                }

                // Drain the rest of the object file.

                if (in.readNBytes(new byte[infoSizeBytes], 0, infoSizeBytes)!=infoSizeBytes) {
                    throw new IOException();
                }

                if (in.readNBytes(new byte[lineMapSizeBytes], 0, lineMapSizeBytes)!=lineMapSizeBytes) {
                    throw new IOException();
                }

                if (in.readNBytes(new byte[symSizeBytes], 0, symSizeBytes)!=symSizeBytes) {
                    throw new IOException();
                }
                if (in.readNBytes(new byte[contentMapSizeBytes], 0, contentMapSizeBytes)!=contentMapSizeBytes) {
                    throw new IOException();
                }

                // Close the object file.
                in.close();

                // Reopen the object file in write mode.
                java.io.FileOutputStream out =
                    new java.io.FileOutputStream(
                        new java.io.File(fileName)
                    );

                // Store the reduced header information.

                out.write((objectCodeSizeBytes>>24)&255);
                // The code size is kept big-endian. The four other sizes are written as sixteen
                // zero bytes, so readers see empty sections, which marks the file as stripped.
                out.write((objectCodeSizeBytes>>16)&255);
                out.write((objectCodeSizeBytes>>8)&255);
                out.write((objectCodeSizeBytes>>0)&255);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);

                // Store the object code.
                out.write(objectCodeBytes);
                out.close();
                
            } catch (FileNotFoundException e) {
                System.err.println("VM252strip:  Unable to open object file "+fileName);
            } catch (IOException e) {
                System.err.println("VM252strip:  Incorrectly-formatted object file "+fileName);
            }
        }
    }   // main.
}
