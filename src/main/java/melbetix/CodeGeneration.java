/*
 * Writes the object file for an assembled program through a shared output stream and source file
 * name, which both have to be set before any write method runs. The data comes from the parse
 * state in ParseInformation. writeObjectFileProlog writes five 4-byte big-endian header values,
 * and four of them are the sizes of the blocks that writeObjectFileEpilog writes later in the same
 * order: the name and timestamp, the line/location pairs, the symbol table and the content bytes.
 * The generateType methods write instruction bytes built by ZalbeRen, one byte for type A and two
 * for B, C and D. All I/O errors are printed to standard error rather than passed to the caller.
 */
package melbetix;

import seltavan.ParseInformation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import zalberen.ZalbeRen;

public class CodeGeneration {
	/**
	 * Shared by every write method; a null stream raises NullPointerException, which the
	 * IOException handlers do not catch.
	 */
	private static FileOutputStream ourObjectFile;
	/**
	 * Used by both the prolog and the epilog: its length goes into the header, its characters are
	 * written out, and it is opened as a path to read the modification time.
	 */
	private static String ourSourceFileName;

	public static FileOutputStream objectFile() {
		return ourObjectFile;
	}

	public static void setObjectFile(FileOutputStream objectFile) {
		ourObjectFile = objectFile;
	}

	public static String sourceFileName() {
		return ourSourceFileName;
	}

	public static void setSourceFileName(String sourceFileName) {
		ourSourceFileName = sourceFileName;
	}

	/**
	 * Writes whatever value the location counter holds at the time of the call, followed by the
	 * four block sizes. The epilog must later write exactly these amounts.
	 */
	public static void writeObjectFileProlog() {
		try {
			// Big-endian, with the highest byte first; each write(int) keeps only the low 8 bits,
			// so 0x00000123 is written as 00 00 01 23.
			objectFile().write(ParseInformation.locationCounter() >> 24 & 0xff);
			objectFile().write(ParseInformation.locationCounter() >> 16 & 0xff);
			objectFile().write(ParseInformation.locationCounter() >> 8 & 0xff);
			objectFile().write(ParseInformation.locationCounter() & 0xff);
			// Counts the name bytes, the zero terminator and the 8-byte timestamp that the epilog
			// writes; "a.asm" gives 5 + 1 + 8 = 14.
			int sourceFileNameExtraSize = sourceFileName().length() + 1 + 8;
			objectFile().write(sourceFileNameExtraSize >> 24 & 0xff);
			objectFile().write(sourceFileNameExtraSize >> 16 & 0xff);
			objectFile().write(sourceFileNameExtraSize >> 8 & 0xff);
			objectFile().write(sourceFileNameExtraSize & 0xff);
			// The list holds two ints per executable line, so entry count times 4 gives 8 bytes
			// per line, the two 4-byte values the epilog writes for each pair; three lines give 6
			// * 4 = 24.
			int executableSourceLineSize = ParseInformation.executableSourceLineList().size() * 4;
			objectFile().write(executableSourceLineSize >> 24 & 0xff);
			objectFile().write(executableSourceLineSize >> 16 & 0xff);
			objectFile().write(executableSourceLineSize >> 8 & 0xff);
			objectFile().write(executableSourceLineSize & 0xff);
			int symbolTableSize = 0;
			// Each symbol costs its name length plus a zero terminator, and the line after the
			// loop adds 4 bytes for its address; "loop" and "x" give 5 + 2 + 8 = 15.
			for (int i = 0; i < ParseInformation.symbolicAddressNames().size(); i++) {
				symbolTableSize += ParseInformation.symbolicAddressNames().get(i).length() + 1;
			}
			symbolTableSize += ParseInformation.symbolicAddressNames().size() * 4;
			objectFile().write(symbolTableSize >> 24 & 0xff);
			objectFile().write(symbolTableSize >> 16 & 0xff);
			objectFile().write(symbolTableSize >> 8 & 0xff);
			objectFile().write(symbolTableSize & 0xff);
			// One byte per list entry, because the epilog writes each entry as a single byte.
			int textSegmentSize = ParseInformation.byteContentMap().size();
			objectFile().write(textSegmentSize >> 24 & 0xff);
			objectFile().write(textSegmentSize >> 16 & 0xff);
			objectFile().write(textSegmentSize >> 8 & 0xff);
			objectFile().write(textSegmentSize & 0xff);
		} catch (IOException ioe) {
			System.err.println("Couldn't write object code file: " + ioe.getMessage());
		}
	}

	// The following section generates the object file epilog.

	public static void writeObjectFileEpilog() {
		// Writes the blocks in the order their sizes appear in the prolog.
		try {
			for (int j = 0; j < sourceFileName().length(); j++) {
				// write(int) keeps the low 8 bits of each char, giving one byte per char to match
				// the length() used for the header size.
				objectFile().write(sourceFileName().charAt(j));
			}
			objectFile().write(0);
			// The source path is read again here, so the file must still exist; an I/O failure
			// ends the epilog early, the remaining blocks are not written, and it is reported.
			Path myFilePath = Path.of(sourceFileName());
			// Milliseconds since the epoch, written as 8 bytes with the highest byte first.
			long lastModifiedTimeValue = Files.getLastModifiedTime(myFilePath).toMillis();
			objectFile().write((int) (lastModifiedTimeValue >> 56) & 0xff);
			objectFile().write((int) (lastModifiedTimeValue >> 48 & 0xff));
			objectFile().write((int) (lastModifiedTimeValue >> 40 & 0xff));
			objectFile().write((int) (lastModifiedTimeValue >> 32 & 0xff));
			objectFile().write((int) (lastModifiedTimeValue >> 24 & 0xff));
			objectFile().write((int) (lastModifiedTimeValue >> 16 & 0xff));
			objectFile().write((int) (lastModifiedTimeValue >> 8 & 0xff));
			objectFile().write((int) (lastModifiedTimeValue & 0xff));
			// Steps by two because defineExecutableSourceLine appends a line and a counter
			// together; entries [12, 0, 13, 2] give the records (12, 0) and (13, 2).
			for (int i = 0; i < ParseInformation.executableSourceLineList().size(); i += 2) {
				int sourceLineNumber = ParseInformation.executableSourceLineList().get(i);
				objectFile().write(sourceLineNumber >> 24 & 0xff);
				objectFile().write(sourceLineNumber >> 16 & 0xff);
				objectFile().write(sourceLineNumber >> 8 & 0xff);
				objectFile().write(sourceLineNumber & 0xff);
				int locationCounter = ParseInformation.executableSourceLineList().get(i + 1);
				objectFile().write(locationCounter >> 24 & 0xff);
				objectFile().write(locationCounter >> 16 & 0xff);
				objectFile().write(locationCounter >> 8 & 0xff);
				objectFile().write(locationCounter & 0xff);
			}
			// Walks the names in definition order; a label defined twice is written twice, each
			// time with the address the map last stored for it.
			for (int k = 0; k < ParseInformation.symbolicAddressNames().size(); k++) {
				for (int m = 0; m < ParseInformation.symbolicAddressNames().get(k).length(); m++) {
					objectFile().write(ParseInformation.symbolicAddressNames().get(k).charAt(m));
				}
				objectFile().write(0);
				// labelDefinition returns -1 for a name missing from the map, which would be
				// written as ff ff ff ff.
				int labelAddress = ParseInformation.labelDefinition(ParseInformation.symbolicAddressNames().get(k));
				objectFile().write(labelAddress >> 24 & 0xff);
				objectFile().write(labelAddress >> 16 & 0xff);
				objectFile().write(labelAddress >> 8 & 0xff);
				objectFile().write(labelAddress & 0xff);
			}
			// Each Byte is unboxed and written as its low 8 bits.
			for (int n = 0; n < ParseInformation.byteContentMap().size(); n++) {
				objectFile().write(ParseInformation.byteContentMap().get(n));
			}
		} catch (IOException ioe) {
			System.err.println("Couldn't write object code file: " + ioe.getMessage());
		}
	}

	/**
	 * Writes the single byte built for the mnemonic, the one byte that allocateTypeAInstruction
	 * adds to the counter.
	 */
	public static void generateTypeAInstruction(String opcodeMnemonic) {
		try {
			byte typeAInstruction = ZalbeRen.fabricateTypeAInstruction(opcodeMnemonic);
			objectFile().write(typeAInstruction);
		} catch (IOException ioe) {
			System.err.println("Couldn't write object code file: " + ioe.getMessage());
		}
	}

	/**
	 * Writes the 16-bit word high byte first, the two bytes that allocateTypeBInstruction counts.
	 */
	public static void generateTypeBInstruction(String opcodeMnemonic, Integer operandValue) {
		try {
			short typeBInstruction = ZalbeRen.fabricateTypeBInstruction(opcodeMnemonic, operandValue);
			objectFile().write(typeBInstruction >> 8 & 0xff);
			objectFile().write(typeBInstruction & 0xff);
		} catch (IOException ioe) {
			System.err.println("Couldn't write object code file: " + ioe.getMessage());
		}
	}

	/**
	 * Same two-byte, high-first layout as type B, matching allocateTypeCInstruction.
	 */
	public static void generateTypeCInstruction(String opcodeMnemonic, Integer operandValue) {
		try {
			short typeCInstruction = ZalbeRen.fabricateTypeCInstruction(opcodeMnemonic, operandValue);
			objectFile().write(typeCInstruction >> 8 & 0xff);
			objectFile().write(typeCInstruction & 0xff);
		} catch (IOException ioe) {
			System.err.println("Couldn't write object code file: " + ioe.getMessage());
		}
	}

	/**
	 * Same two-byte, high-first layout, matching allocateTypeDInstruction.
	 */
	public static void generateTypeDInstruction(String opcodeMnemonic, Integer operandValue) {
		try {
			short typeDInstruction = ZalbeRen.fabricateTypeDInstruction(opcodeMnemonic, operandValue);
			objectFile().write(typeDInstruction >> 8 & 0xff);
			objectFile().write(typeDInstruction & 0xff);
		} catch (IOException ioe) {
			System.err.println("Couldn't write object code file: " + ioe.getMessage());
		}
	}
}
