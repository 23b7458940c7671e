/*
 * Holds the assembler's global parse state in static fields, shared by every caller, with no reset
 * method. The location counter advances by the size of each instruction; labels and executable
 * lines capture its current value, and each instruction appends placeholder content bytes. The
 * object file writer later reads the counter, the line pairs, the label names with their addresses
 * and the content list to build the header and body. The error flags and line numbers let the
 * phases report problems on standard error.
 */
package seltavan;

import java.util.ArrayList;
import java.util.HashMap;

public class ParseInformation {
	// Status variables
	private static int ourLocationCounter = 0x00000000;
	/**
	 * Once set by its setter it stays true, since no method here clears it.
	 */
	private static boolean ourPhase01ParseErrorOccurred = false;  // true means error
	private static boolean ourPhase02ParseErrorOccurred = false;  // true means error
	/**
	 * Stays -1 until its setter runs, and phase01SyntaxErrorMessage prints it unchanged.
	 */
	private static int ourPhase01ParseErrorLineNumber = -1;  // For SYNTAX errors as opposed to STATIC SEMANTIC ERRORS
	private static int ourPhase01ParseErrorColumnNumber = -1;  // For SYNTAX errors as opposed to STATIC SEMANTIC ERRORS
	/**
	 * Starts at 1; the error and warning messages print it, and defineExecutableSourceLine records
	 * it for the object file.
	 */
	private static int ourSourceLineNumber = 1;
	private static int ourExecutableSourceLineNumber = 1;


	// Symbol table variables
	private static HashMap<String, Integer> ourSymbolicAddressMap = new HashMap<>();
	/**
	 * Keeps names in definition order, duplicates included, while the map keeps one address per
	 * name; the epilog iterates this list.
	 */
	private static ArrayList<String> ourSymbolicAddressNames = new ArrayList<>();
	/**
	 * Flat list of pairs: even indexes hold source line numbers and odd indexes the location
	 * counter of that line.
	 */
	private static ArrayList<Integer> ourExecutableSourceLineList = new ArrayList<>();
	/**
	 * One entry per object byte; its size becomes the text segment size in the header.
	 */
	private static ArrayList<Byte> ourByteContentMap = new ArrayList<>();

	// Methods
	public static int locationCounter() {
		return ourLocationCounter;
	}

	public static void setLocationCounter(int locationCounter) {
		ourLocationCounter = locationCounter;
	}


	/**
	 * Type A takes one byte and types B, C and D take two each; a type B at counter 0x10 moves it
	 * to 0x12.
	 */
	public static void allocateTypeAInstruction() {
		ourLocationCounter += 0x00000001;
	}

	public static void allocateTypeBInstruction() {
		ourLocationCounter += 0x00000002;
	}

	public static void allocateTypeCInstruction() {
		ourLocationCounter += 0x00000002;
	}

	public static void allocateTypeDInstruction() {
		ourLocationCounter += 0x00000002;
	}

	public static boolean phase01ErrorOccurred() {
		return ourPhase01ParseErrorOccurred;
	}

	public static boolean phase02ErrorOccurred() {
		return ourPhase02ParseErrorOccurred;
	}

	public static void phase01SetErrorOccurred() {
		ourPhase01ParseErrorOccurred = true;
	}

	public static void phase02SetErrorOccurred() {
		ourPhase02ParseErrorOccurred = true;
	}

	public static void phase01SyntaxErrorMessage(String errorMsgString) {
		System.err.println("Error line " +
				phase01ParseErrorLineNumber() + " column " +
				phase01ParseErrorColumnNumber() + ": " +
				errorMsgString);
	}

	public static void errorMessage(String errorMsgString) {
		System.err.println("Error line " + sourceLineNumber() + ": " + errorMsgString);
	}

	public static void warningMessage(String warningMsgString) {
		System.err.println("Warning line " + sourceLineNumber() + ": " + warningMsgString);
	}

	public static int phase01ParseErrorLineNumber() {
		return ourPhase01ParseErrorLineNumber;
	}

	public static void phase01SetParseErrorLineNumber(int phase01ParseErrorLineNumber) {
		ourPhase01ParseErrorLineNumber = phase01ParseErrorLineNumber;
	}

	public static int phase01ParseErrorColumnNumber() {
		return ourPhase01ParseErrorColumnNumber;
	}

	public static void phase01SetParseErrorColumnNumber(int phase01ParseErrorColumnNumber) {
		ourPhase01ParseErrorColumnNumber = phase01ParseErrorColumnNumber;
	}

	public static int sourceLineNumber() {
		return ourSourceLineNumber;
	}

	public static void setSourceLineNumber(int sourceLineNumber) {
		ourSourceLineNumber = sourceLineNumber;
	}

	public static void incrementSourceLineNumber() {
		ourSourceLineNumber += 1;
	}

	// Symbol table information

	public static ArrayList<Integer> executableSourceLineList() {
		return ourExecutableSourceLineList;
	}

	/**
	 * Appends line then counter, so the list length stays even, which the epilog's two-step loop
	 * needs.
	 */
	public static void defineExecutableSourceLine() {
		ourExecutableSourceLineList.add(sourceLineNumber());
		ourExecutableSourceLineList.add(locationCounter());
	}

	public static ArrayList<String> symbolicAddressNames() {
		return ourSymbolicAddressNames;
	}

	/**
	 * Stores the current counter, so it must run before the labelled instruction is allocated; a
	 * label at 0x10 maps to 16. Redefining a label overwrites its map entry but appends the name
	 * again.
	 */
	public static void defineLabel(String labelString) {
		ourSymbolicAddressMap.put(labelString, locationCounter());
		ourSymbolicAddressNames.add(labelString);
	}

	public static boolean isLabelDefined(String labelString) {
		return ourSymbolicAddressMap.containsKey(labelString);
	}

	/**
	 * Returns -1 when the label is absent.
	 */
	public static Integer labelDefinition(String labelString) {
		if (isLabelDefined(labelString)) return ourSymbolicAddressMap.get(labelString);
		else return -1;
	}

	public static ArrayList<Byte> byteContentMap() {
		return ourByteContentMap;
	}

	/**
	 * Each define*Content appends as many entries as the matching allocate* adds to the counter,
	 * so calling both for every instruction keeps the list size equal to the counted bytes.
	 */
	public static void defineInstructionTypeAContent() {    // One byte
		ourByteContentMap.add((byte)1);  // 0x01
	}

	public static void defineInstructionTypeBContent() {    // Two bytes; MSB byte first
		ourByteContentMap.add((byte)1);  // MSB byte (high-order byte)
		ourByteContentMap.add((byte)1);  // LSB byte (low-order byte)
	}

	public static void defineInstructionTypeCContent() {    // Two bytes; MSB byte first
		ourByteContentMap.add((byte)1);  // MSB byte (high-order byte)
		ourByteContentMap.add((byte)1);  // LSB byte (low-order byte)
	}

	public static void defineInstructionTypeDContent() {    // Two bytes; MSB byte first
		ourByteContentMap.add((byte)0);  // MSB byte (high-order byte)
		ourByteContentMap.add((byte)0);  // LSB byte (low-order byte)
	}
}
