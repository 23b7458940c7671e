package evretra;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;

import zalberen.ZalbeRen;

/**
 * Simulates a VM252 machine that can be loaded with an object file. The machine provides a fetch-decode-execute
 * cycle for executing the machine instructions of the loaded program, along with breakpoint support and facilities
 * for displaying its state and memory.
 */
public class RunnableVM252 {
    /**
     * Number of machine bytes to display on each line when the displayMemoryAsHexBytes() method is called.
     */
    private static final int ourNumberOfMemoryBytesPerDisplayLine = 20;

    /**
     * Number of machine 16-bit data values to display on each line when the displayMemoryAsHexData() method is
     * called.
     */
    private static final int ourNumberOfMemoryDataPerDisplayLine = 10;

    /**
     * Simulated memory to hold machine bytes.
     */
    private byte[] myMemory;

    /**
     * Name of the source file compiled to create the loaded object file.
     */
    private String mySourceFileName;

    /**
     * Map (built from line number information in an object file) whose keys are source file line numbers. The associated
     * value is the address in memory of the instruction at that source line.
     */
    private final HashMap<Integer, Integer> mySourceLineNumberToCodeAddressMap = new HashMap<>();

    /**
     * Inverse of sourceLineNumberToCodeAddressMap: A map whose keys are addresses in memory of instructions. The
     * associated value is the corresponding line number in the source file.
     */
    private final HashMap<Integer, Integer> myCodeAddresstoSourceLineNumberMap = new HashMap<>();

    /**
     * Label table (maps label to code address).
     */
    private final HashMap<String, Integer> myLabelToCodeAddressMap = new HashMap<>();

    /**
     * Inverse of myLabelToCodeAddressMap.
     */
    private final HashMap<Integer, String> myCodeAddressToLabelMap = new HashMap<>();

    /**
     * Map whose keys are addresses in memory. The associated value is a boolean that indicates whether the given
     * address is the starting address of an instruction (true) or the first data byte of a data value (false).
     */
    private final HashMap<Integer, Boolean> myAddressToContentTypeMap = new HashMap<>();

    /**
     * The size of the object code for the loaded program, in bytes.
     */
    private int myObjectCodeSize = 0;

    /**
     * Current value of the accumulator.
     */
    private short myAccumulator;

    /**
     * Current value of the program counter.
     */
    private int myProgramCounter;

    /**
     * Error indicator. Provides a quick way to determine if the last operation involving this object resulted
     * in an error.
     */
    private boolean myLastOperationCausedError;

    /**
     * Halt indicator. Provides a quick way to determine if the last attempted instruction execution
     * involving this object caused a halt.
     */
    private boolean myLastOperationCausedHalt;

    /**
     * Breakpoint indicator. Provides a quick way to determine if the last attempted instruction execution
     * hit an address with a breakpoint.
     */
    private boolean myLastInstructionExecutionHitBreakpoint;

    /**
     * Boolean flag that can direct the instruction execution method to ignore a breakpoint at the address indicated
     * by the program counter.
     */
    private boolean myIgnoreBreakpoint;

    /**
     * Memory address to breakpoint map. The map keys are addresses in memory. The associated value is a boolean
     * that indicates whether the address is a breakpoint.
     */
    private final HashMap<Integer, Boolean> myMemoryAddressToBreakpointMap = new HashMap<>();

    /**
     * Memory field "accessor" method.
     *
     * @return The myMemory field.
     */
    private byte[] memory() {
        return myMemory;
    }

    /**
     * Source file name field "accessor" method.
     *
     * @return The mySourceFileName field.
     */
    private String sourceFileName() {
        return mySourceFileName;
    }

    /**
     * Indicates if source line number information is available.
     *
     * @return True if the object file loaded into this object's simulated memory included source line number
     * information (meaning that the object file was compiled with debugging enabled). False if this information is
     * not available.
     */
    boolean sourceLineNumberInformationAvailable() {
        // Source-line information counts as available only if the map has at least one entry, so
        // an object file with an empty line-number table reports none.
        return !sourceLineNumberToCodeAddressMap().isEmpty();
    }

    /**
     * mySourceLineNumberToCodeAddressMap "accessor" method.
     *
     * @return The mySourceLineNumberToCodeAddressMap field.
     */
    private HashMap<Integer, Integer> sourceLineNumberToCodeAddressMap() {
        return mySourceLineNumberToCodeAddressMap;
    }

    /**
     * myCodeAddresstoSourceLineNumberMap accessor method.
     *
     * @return The myCodeAddresstoSourceLineNumberMap field.
     */
    private HashMap<Integer, Integer> codeAddresstoSourceLineNumberMap() {
        return myCodeAddresstoSourceLineNumberMap;
    }

    /**
     * myLabelToCodeAddressMap accessor method.
     *
     * @return The myLabelToCodeAddressMap field.
     */
    private HashMap<String, Integer> labelToCodeAddressMap() {
        return myLabelToCodeAddressMap;
    }

    /**
     * myCodeAddressToLabelMap accessor method.
     *
     * @return The myCodeAddressToLabelMap field.
     */
    private HashMap<Integer, String> codeAddressToLabelMap() {
        return myCodeAddressToLabelMap;
    }

    /**
     * myAddressToContentTypeMap accessor method.
     *
     * @return The myAddressToContentTypeMap field.
     */
    private HashMap<Integer, Boolean> addressToContentTypeMap() {
        return myAddressToContentTypeMap;
    }

    /**
     * myObjectCodeSize "accessor" method.
     *
     * @return The myObjectCodeSize field.
     */
    public int objectCodeSize() {
        return myObjectCodeSize;
    }

    /**
     * myObjectCodeSize "setter" method.
     *
     * @param theObjectCodeSize The new value of myObjectCodeSize.
     */
    private void setObjectCodeSize(final int theObjectCodeSize) {
        myObjectCodeSize = theObjectCodeSize;
    }

    /**
     * Accumulator "accessor" method.
     *
     * @return Value of the myAccumulator field.
     */
    public short accumulator() {
        return myAccumulator;
    }

    /**
     * Accumulator "setter" method.
     *
     * @param theValue Value to place into the myAccumulator field.
     */
    public void setAccumulator(final short theValue) {
        myAccumulator = theValue;
    }

    /**
     * Program counter "accessor" method.
     *
     * @return Value of the myProgramCounter field.
     */
    public int programCounter() {
        return myProgramCounter;
    }

    /**
     * Program counter "setter" method.
     *
     * @param theAddress Value to place into the myProgramCounter field.
     */
    public void setProgramCounter(final int theAddress) {
        myProgramCounter = theAddress;
    }

    /**
     * Increments the program counter with the specified offset. The program counter is ring counted.
     *
     * @param theOffset The offset to add to the program counter.
     */
    private void incrementProgramCounter(final int theOffset) {
        // The modulo keeps the counter in [0, 8192) for nonnegative offsets: 8191 + 2 gives 1. The
        // result is not in range if theOffset is negative enough to make the sum negative.
        myProgramCounter = (myProgramCounter + theOffset) % ZalbeRen.MEMORY_SIZE_IN_BYTES;
    }

    /**
     * Error indicator accessor method. The most recent machine operation attempted for the machine simulated by this
     * object resulted in an error when this method returns True.
     *
     * @return True if the most recent attempted machine operation on this object caused an error, false if not.
     */
    public boolean lastOperationCausedError() {
        return myLastOperationCausedError;
    }

    /**
     * Machine error indicator setter method. Sets the machine error indicator for this object.
     *
     * @param theErrorIndicator True if the most recently attempted operation on this machine resulted in an
     *                          error, or false if not.
     */
    private void setLastOperationCausedError(final boolean theErrorIndicator) {
        myLastOperationCausedError = theErrorIndicator;
    }

    /**
     * Determines if the last instruction execution attempt executed a HALT instruction.
     *
     * @return True if the last instruction execution attempt encountered a HALT instruction, or false if not.
     */
    public boolean lastOperationCausedHalt() {
        return myLastOperationCausedHalt;
    }

    /**
     * Halt instruction indicator setter method. Sets the halt indicator for this object.
     *
     * @param theHaltIndicator True if the most recently attempted instruction execution by this machine caused a halt,
     *                         or false if not.
     */
    void setLastOperationCausedHalt(final boolean theHaltIndicator) {
        myLastOperationCausedHalt = theHaltIndicator;
    }

    /**
     * Determines if the most recent instruction execution attempt encountered a breakpoint.
     *
     * @return True if the most recent instruction execution attempt encountered a breakpoint, or false if not.
     */
    public boolean lastInstructionExecutionHitBreakpoint() {
        return myLastInstructionExecutionHitBreakpoint;
    }

    /**
     * Breakpoint indicator setter method. Sets the last breakpoint indicator for this object.
     *
     * @param theBreakpointIndicator True if the most recently attempted instruction execution by this machine
     *                               encountered a breakpoint for the instruction to be executed, or false if not.
     */
    void setLastInstructionExecutionHitBreakpoint(final boolean theBreakpointIndicator) {
        myLastInstructionExecutionHitBreakpoint = theBreakpointIndicator;
    }

    /**
     * Provides a quick way to determine if the breakpoint located at the program counter's address should be ignored
     * for the next instruction execution attempt.
     *
     * @return True if the next instruction execution attempt should ignore any breakpoint at the program counter, or
     * false if any breakpoint at the program counter should be honored.
     */
    public boolean ignoreBreakpoint() {
        return myIgnoreBreakpoint;
    }

    /**
     * Sets the internal indicator that causes the next instruction execution attempt to ignore a breakpoint at
     * the address indicated by the program counter.
     *
     * @param theIgnoreBreakpoint The new value for the breakpoint ignore flag.
     */
    void setIgnoreBreakpoint(final boolean theIgnoreBreakpoint) {
        myIgnoreBreakpoint = theIgnoreBreakpoint;
    }

    /**
     * Map from memory address to breakpoint accessor method.
     *
     * @return machine's myMemoryAddressToBreakpointMap field.
     */
    private HashMap<Integer, Boolean> memoryAddressToBreakpointMap() {
        return myMemoryAddressToBreakpointMap;
    }

    /**
     * Clears all breakpoints.
     */
    void clearBreakpoints() {
        memoryAddressToBreakpointMap().clear();
    }

    /**
     * Determines if a breakpoint has been set at the specified address.
     *
     * @param theAddress The address to check for a breakpoint.
     * @return True if a breakpoint has been set at the specified address, or false if not.
     */
    boolean breakpointAtAddress(final int theAddress) {
        // Only the presence of a key matters; the stored Boolean is never read.
        return memoryAddressToBreakpointMap().containsKey(theAddress);
    }

    /**
     * Sets a breakpoint at the specified memory address. Setting a breakpoint at an address that already has one
     * set has no effect, so this method does not need to throw an exception if a caller attempts to set a
     * breakpoint at an address that already has one set.
     *
     * @param theAddress The address in memory to stop execution (just before) executing the instruction located
     *                   at that address.
     */
    void setBreakpointAtAddress(int theAddress) {
        memoryAddressToBreakpointMap().put(theAddress, true);
    }

    /**
     * Attempts to place a breakpoint at the start of the machine instruction matching the specified source line number.
     * If the debugging information in the object file loaded into this object's simulated memory supports source line
     * numbers and the specified line number is valid (matching the start of an instruction generated from the
     * source file) then a breakpoint will be placed at the start of the code generated for that line and this method
     * will return True. If the line number does not match any code in the source file, or if source line number
     * information is not available, then no breakpoint will be set and this method will return false.
     *
     * @param theSourceLineNumber The source file line number which should have a breakpoint set.
     * @return True if the debugging information in the object file loaded into this object's simulated memory
     * supports source line numbers and the specified line number matches the start of an instruction generated from
     * the source file (meaning that a breakpoint was successfully set for the source line specified), or False if
     * source line number information is not available or if the specified line number does not match the start of the
     * first line of an instruction generated from the source file (meaning that no breakpoint could be set).
     */
    boolean setBreakpointAtSourceLine(final int theSourceLineNumber) {
        // Looking the key up twice is safe here because this map never stores null values.
        if (sourceLineNumberToCodeAddressMap().containsKey(theSourceLineNumber)) {
            setBreakpointAtAddress(sourceLineNumberToCodeAddressMap().get(theSourceLineNumber));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the byte value stored in the myMemory field at the specified index.
     *
     * @param theIndex Index of the desired byte in memory.
     * @return The current value in memory at the specified index.
     */
    private byte getMemoryByteValue(final int theIndex) {
        return memory()[theIndex];
    }

    /**
     * Gets a 16-bit data value from the myMemory field. The data value is assumed to start at the specified address.
     * Reading 16-bit data crosses the end/start of memory boundary. (Data starting at the last memory address wraps
     * around and continue at address 0.)
     *
     * @param theLeftDataByteIndex Index of the byte that stores the most-significant byte of data to be read.
     * @return The 16-bit (short) data stored beginning at the specified address.
     */
    private short getMemoryDataValue(final int theLeftDataByteIndex) {
        // The high byte is shifted without masking, so its sign carries into the int, and the
        // short cast keeps the signed 16-bit result. The low byte is masked so its sign bits do
        // not overwrite the high byte: bytes 0xff, 0x80 give -128. The second index wraps, so
        // address 8191 pairs with address 0, but the first index is not range checked here.
        return (short) (((memory()[theLeftDataByteIndex] << 8)) |
                ((memory()[(theLeftDataByteIndex + 1) % ZalbeRen.MEMORY_SIZE_IN_BYTES]) & 0x0ff));
    }

    /**
     * Stores a byte of machine data into memory at the specified address.
     *
     * @param theAddress Address for storing the specified byte value.
     * @param theValue   Value to store into memory.
     */
    public void setMemoryByteValue(final int theAddress, final byte theValue) {
        memory()[theAddress] = theValue;
    }

    /**
     * Stores a 16-bit data value into memory starting at the specified memory location. The data field's
     * most-significant byte is stored at the specified address. The data field's least-significant byte is
     * stored in the memory location immediately following the address. (The memory is ring counted, so data stored
     * starting at the last memory address wraps around to be stored at address 0.)
     *
     * @param theLeftAddress Address for storing the leftmost (most-significant) eight bits of the value to store.
     * @param theValue       Value to store into memory.
     */
    public void setMemoryDataValue(final int theLeftAddress, final short theValue) {

        // Store most-significant byte at the given address and the least-significant byte into the following address.
        // Remember to wrap addresses around the end of memory.

        memory()[theLeftAddress] = (byte) ((theValue >> 8) & 0x00ff);
        // The wrap puts the low byte of a value stored at 8191 into address 0. Callers must pass
        // an address already in [0, 8192), because only the second index is reduced.
        memory()[(theLeftAddress + 1) % ZalbeRen.MEMORY_SIZE_IN_BYTES] = (byte) (theValue & 0x00ff);
    }

    /**
     * Creates a machine whose program counter, accumulator, and memory start with random values, so that new
     * objects don't all have the same initial contents. This provides a bit more realism--the memory and initial
     * registers of real hardware should be pretty random.
     */
    public RunnableVM252() {

        // Create myMemory data structure.

        myMemory = new byte[ZalbeRen.MEMORY_SIZE_IN_BYTES];

        // Clear the error, halt, breakpoint-hit, and ignore-breakpoint indicators.

        myLastOperationCausedError = false;
        myLastOperationCausedHalt = false;
        setLastInstructionExecutionHitBreakpoint(false);
        setIgnoreBreakpoint(false);

        // Start registers and memory with random values to more (vaguely) simulate real hardware.
        // Use a time-seeded random-number generator to create random memory contents and registers.

        Random theRandomNumberGenerator = new Random(System.currentTimeMillis());

        // Pick a random value in the interval [0, 8192) for the program counter.

        setProgramCounter(theRandomNumberGenerator.nextInt(ZalbeRen.MEMORY_SIZE_IN_BYTES));

        // Pick a random 16-bit value for the accumulator.
        // (Subtract half the range from the random integer to center the values on zero.)

        setAccumulator((short) (theRandomNumberGenerator.nextInt(0xffff + 1) - 0x8000));

        // Load machine memory with pseudo-random bytes (8-bit values).

        for (int theAddress = 0; theAddress < ZalbeRen.MEMORY_SIZE_IN_BYTES; theAddress++) {
            // Casting a value in [0, 255] to byte yields the full signed range -128..127.
            setMemoryByteValue(theAddress, (byte) theRandomNumberGenerator.nextInt(0xff + 1));
        }
    }

    /**
     * Sets the program counter value. This method is used by the branch instructions.
     *
     * @param theSettingValue Value to store into the program counter.
     */
    public void storeIntoProgramCounter(final int theSettingValue) {

        // Make sure the value being stored as the program counter is in range.

        if (ZalbeRen.isValidMemoryAddress(theSettingValue)) {
            setProgramCounter(theSettingValue);
        } else {
            // The range check is done by ZalbeRen.isValidMemoryAddress, not against
            // the 8192-byte array used here.
            throw new IllegalArgumentException("Attempt to set program counter to illegal memory address " +
                    theSettingValue);
        }
    }

    /**
     * Fetches a data value from the myMemory field. The data value is assumed to start at the specified address.
     * Reading 16-bit data crosses the end/start of memory boundary. (Data starting at the last memory address
     * wraps around and continue at address 0.)
     *
     * @param theLeftDataByteAddress Address of the byte that stores the most-significant byte of data to be read.
     * @return The 16-bit (short) data stored beginning at the specified address.
     */
    public short fetchMemoryDataValue(final int theLeftDataByteAddress) {

        // Make sure the address is in range.

        if (ZalbeRen.isValidMemoryAddress(theLeftDataByteAddress)) {
            return getMemoryDataValue(theLeftDataByteAddress);
        } else {
            throw new IllegalArgumentException("Attempt to fetch data value from illegal address " +
                    theLeftDataByteAddress);
        }
    }

    /**
     * Public method for fetching a byte value from memory. The byte value can be any byte stored in memory.
     *
     * @param theAddress Address for fetching a byte value from memory.
     * @return The byte value at the given address.
     */
    public byte fetchMemoryByteValue(final int theAddress) {

        // Make sure the address is in range.

        if (ZalbeRen.isValidMemoryAddress(theAddress)) {
            return getMemoryByteValue(theAddress);
        } else {
            throw new IllegalArgumentException("Attempt to fetch byte value from illegal address " +
                    theAddress);
        }
    }

    /**
     * Stores a 16-bit data value into the myMemory field. The data value is stored beginning at the specified address.
     * The most-significant byte of the data field is stored in the location at the specified address. The
     * least-significant byte of the data field is stored into the location immediately following the starting address.
     * Data storage crosses the end/start of memory boundary: (Data starting at the last memory address wraps around
     * to store the least-significant byte at address 0.)
     *
     * @param theLeftAddress Address for storing the leftmost (most-significant) eight bits of the value to store.
     * @param theValue       Value to store into memory.
     */
    public void storeMemoryDataValue(final int theLeftAddress, final short theValue) {

        // Make sure the starting address is in range.

        if (ZalbeRen.isValidMemoryAddress(theLeftAddress)) {
            setMemoryDataValue(theLeftAddress, theValue);
        } else {
            throw new IllegalArgumentException("Attempt to store data value to illegal address " +
                    theLeftAddress);
        }
    }

    /**
     * Stores a single byte of data into the myMemory field.
     *
     * @param theAddress Address for storing the specified byte value.
     * @param theValue   Value to store into memory.
     */
    public void storeMemoryByteValue(final int theAddress, final byte theValue) {

        // Make sure the address is in range.

        if (ZalbeRen.isValidMemoryAddress(theAddress)) {
            setMemoryByteValue(theAddress, theValue);
        } else {
            throw new IllegalArgumentException("Attempt to store byte value to illegal address " +
                    theAddress);
        }
    }

    /**
     * Creates a string representation of the machine instruction that starts at the specified address.
     *
     * @param theInstructionStartingAddress Address where a machine instruction starts.
     * @return A String object containing a representation of the machine instruction.
     */
    private String instructionToString(int theInstructionStartingAddress) {

        // Fetch the first memory byte of the instruction to retrieve the opcode.

        byte theFirstInstructionByteValue = getMemoryByteValue(theInstructionStartingAddress);
        // Operand bytes that read as a labeled address are shown by label. This applies to data
        // addresses as well as code addresses.
        int theInstructionOpcode =
                ZalbeRen.instructionByte0ToOpcode(theFirstInstructionByteValue);

        // Use a StringBuilder object to construct a string representation of the machine instruction that
        // starts at the specified address.

        StringBuilder theBuffer = new StringBuilder();

        // First add the mnemonic for the instruction opcode.

        theBuffer.append(ZalbeRen.opcodeToSymbolicOpcode(theInstructionOpcode));

        // Append the operand if the instruction opcode requires one.

        if (ZalbeRen.opcodeRequiresOperand(theInstructionOpcode)) {

            // Retrieve the second byte of the instruction. The second byte is assumed to immediately follow
            // the first byte of the instruction. Fetch it, but check for the end-of-memory limit.
            // (The instruction wraps to the first address of memory.)

            byte theSecondInstructionByteValue =
                    getMemoryByteValue((theInstructionStartingAddress + 1) % ZalbeRen.MEMORY_SIZE_IN_BYTES);

            // Add the operand value.

            int anOperandValue = ZalbeRen.instructionBytesToOperand(theFirstInstructionByteValue,
                    theSecondInstructionByteValue);
            theBuffer.append(' ');

            // Check if the operand's address has a label. If so, use it. Otherwise, use the numeric address value.

            if (codeAddressToLabelMap().containsKey(anOperandValue)) {
                theBuffer.append(codeAddressToLabelMap().get(anOperandValue));
            } else {
                theBuffer.append(anOperandValue);
            }
        }

        // Put the instruction string together and return it.

        return theBuffer.substring(0);
    }

    /**
     * Writes the current values of registers and the next instruction to be executed to the specified print stream.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    public void displayState(PrintStream theOutputDestination) {

        // Display machine register values (just accumulator and program counter for this machine).

        theOutputDestination.print("    ACC = " + accumulator() + "\n" +
                "    PC = " + programCounter() + "\n");

        // Display the next instruction to execute.

        if (codeAddressToLabelMap().containsKey(programCounter())) {
            // A label at the program counter is printed before the instruction text, which may
            // itself contain a label for its operand.
            theOutputDestination.print("    Next instruction - " + codeAddressToLabelMap().get(programCounter()) +
                    ": " + instructionToString(programCounter()) + "\n");
        } else {
            theOutputDestination.print("    Next instruction - " + instructionToString(programCounter()) + "\n");
        }
        theOutputDestination.println();

        // Flush the PrintStream object's output.

        theOutputDestination.flush();
    }

    /**
     * Display the loaded object code in hexadecimal format. Each line of output displays twenty bytes.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    void displayObjectCodeMemoryAsHexBytes(PrintStream theOutputDestination) {
        displayMemoryAsHexBytes(theOutputDestination, objectCodeSize());
    }

    /**
     * Display the contents of the entire machine memory in hexadecimal format, regardless of whether
     * the contents are object code instructions or data. Each line of output displays twenty memory bytes.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    void displayAllOfMemoryAsHexBytes(PrintStream theOutputDestination) {
        displayMemoryAsHexBytes(theOutputDestination, ZalbeRen.MEMORY_SIZE_IN_BYTES);
    }

    /**
     * Display the contents of the specified machine memory bytes in hexadecimal format. Each line of output displays
     * twenty memory bytes.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     * @param theEndOfMemoryRange  Specifies the end of the range of memory to be displayed. (It is an open
     *                             endpoint, meaning that it is one-past-the-end of the memory range.)
     */
    void displayMemoryAsHexBytes(PrintStream theOutputDestination, final int theEndOfMemoryRange) {

        // Display lines of bytes while there are still some to go.

        for (int theMemoryAddress = 0;
             theMemoryAddress < theEndOfMemoryRange && theMemoryAddress < ZalbeRen.MEMORY_SIZE_IN_BYTES; ) {

            // Display line label (giving the starting byte address for the line's bytes).

            theOutputDestination.printf("    [Addr %4d] ", theMemoryAddress);

            // Display the memory bytes for this line, in hex.

            for (int theByteLineCounter = 0; theByteLineCounter < ourNumberOfMemoryBytesPerDisplayLine
                    && theMemoryAddress < ZalbeRen.MEMORY_SIZE_IN_BYTES;
                 theByteLineCounter++, theMemoryAddress++) {
                byte theByteDataValue = fetchMemoryByteValue(theMemoryAddress);
                theOutputDestination.printf("%02x ", theByteDataValue);
            }

            // Go to new line.

            theOutputDestination.println();
        }

        // Output one final newline character then flush the output stream.

        theOutputDestination.println();
        theOutputDestination.flush();
    }

    /**
     * Display the contents of loaded program's object code portion of memory in hexadecimal format. Each line of
     * output displays ten memory data values (a total of 20 memory bytes).
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    void displayObjectCodeMemoryAsHexData(PrintStream theOutputDestination) {
        displayMemoryAsHexData(theOutputDestination, objectCodeSize());
    }

    /**
     * Display the contents of the entire machine memory in hexadecimal format. Each line of output displays ten
     * memory data values (a total of 20 memory bytes). The memory contents are displayed regardless of whether
     * the contents are object code instructions or data.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    void displayAllOfMemoryAsHexData(PrintStream theOutputDestination) {
        displayMemoryAsHexData(theOutputDestination, ZalbeRen.MEMORY_SIZE_IN_BYTES);
    }

    /**
     * Display the specified memory range in hexadecimal format. Each line of output displays ten memory data
     * values (a total of 20 memory bytes).
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     * @param theEndOfMemoryRange  Specifies the end of the range of memory to be displayed. (It is an open
     *                             endpoint, meaning that it is one-past-the-end of the memory range.)
     */
    void displayMemoryAsHexData(PrintStream theOutputDestination, final int theEndOfMemoryRange) {

        // Output lines of memory data while there are still some to go.

        for (int theMemoryAddress = 0;
             theMemoryAddress < theEndOfMemoryRange && theMemoryAddress < ZalbeRen.MEMORY_SIZE_IN_BYTES; ) {

            // Display line label (giving the starting byte address for the line's bytes).

            theOutputDestination.printf("    [Addr %4d] ", theMemoryAddress);

            // Display the data for this line, in hex.

            for (int theDataItemLineCounter = 0; theDataItemLineCounter < ourNumberOfMemoryDataPerDisplayLine
                    && theMemoryAddress < ZalbeRen.MEMORY_SIZE_IN_BYTES;
                 theDataItemLineCounter++, theMemoryAddress += 2) {
                byte anEvenByteValue = fetchMemoryByteValue(theMemoryAddress);

                // Don't just fetch the next memory byte (in theMemoryAddress + 1). Wrap around as needed to the
                // start of memory (address 0 if theMemoryAddress + 1 = 8192).

                byte anOddByteValue = fetchMemoryByteValue((theMemoryAddress + 1) % ZalbeRen.MEMORY_SIZE_IN_BYTES);
                theOutputDestination.printf("%02x%02x ", anEvenByteValue, anOddByteValue);
            }

            // Go to new line.

            theOutputDestination.println();
        }

        // Output one final newline character then flush the output stream.

        theOutputDestination.println();
        theOutputDestination.flush();
    }

    /**
     * Display the contents of the loaded program's object code portion of memory as instructions, data, and labels,
     * using text-based representations of instructions (such as "ADD 195") and decimal values for data.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    void displayObjectCodeMemoryAsInstructionsDataAndLabels(PrintStream theOutputDestination) {
        displayMemoryAsInstructionsDataAndLabels(theOutputDestination, objectCodeSize());
    }

    /**
     * Display the contents of the entire machine memory as instructions, data, and labels, using text-based
     * representations of instructions (such as "ADD 195") and decimal values for data.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     */
    void displayAllOfMemoryAsInstructionsDataAndLabels(PrintStream theOutputDestination) {
        displayMemoryAsInstructionsDataAndLabels(theOutputDestination, ZalbeRen.MEMORY_SIZE_IN_BYTES);
    }

    /**
     * Display the specified range of the machine's memory as instructions, data, and labels, using text-based
     * representations of instructions (such as "ADD 195") and decimal values for data.
     *
     * @param theOutputDestination PrintStream object specifying where the information is to be written.
     * @param theEndOfMemoryRange  Specifies the end of the range of memory to be displayed. (It is an open
     *                             endpoint, meaning that it is one-past-the-end of the memory range.)
     */
    void displayMemoryAsInstructionsDataAndLabels(PrintStream theOutputDestination, final int theEndOfMemoryRange) {

        // Initialize loop control variables and start working through memory.

        int theMemoryAddress = 0;

        // Instruction and data entries advance by their sizes, so a multi-byte item may run past
        // the end value. The next check then stops the loop, at the end of memory at the latest.
        while (theMemoryAddress < theEndOfMemoryRange && theMemoryAddress < ZalbeRen.MEMORY_SIZE_IN_BYTES) {

            // Display line label (giving the starting byte address for the line's bytes).

            theOutputDestination.printf("    [Addr %4d] ", theMemoryAddress);

            // Display the location's label, if the location has one.

            if (codeAddressToLabelMap().containsKey(theMemoryAddress)) {
                theOutputDestination.print(codeAddressToLabelMap().get(theMemoryAddress) + ": ");
            }

            // Check to see if the location has content type information. (If the object file did not provide
            // any, each memory location is displayed as a single hex byte.)

            if (addressToContentTypeMap().containsKey(theMemoryAddress)) {

                // This location is the start of an instruction or halfword of data.
                // False means data; true means instruction.

                if (addressToContentTypeMap().get(theMemoryAddress)) {

                    // Display the instruction.

                    theOutputDestination.println(instructionToString(theMemoryAddress));

                    // Skip to the start of the next instruction or data value.

                    theMemoryAddress += ZalbeRen.opcodeToInstructionSizeInBytes(
                            ZalbeRen.instructionByte0ToOpcode(
                                    getMemoryByteValue(theMemoryAddress)));
                } else {

                    // The location is the first byte of a 16-bit data value; display the value in decimal.

                    theOutputDestination.println("" +
                            ((getMemoryByteValue(theMemoryAddress) << 8) |
                                    ((getMemoryByteValue((theMemoryAddress + 1) % ZalbeRen.MEMORY_SIZE_IN_BYTES) & 0x0ff))));

                    // Skip over the two byte (16-bit) data value.

                    theMemoryAddress += 2;
                }
            } else {

                // No content type information for this location: display the memory byte in hex, then move to
                // the next memory location.

                theOutputDestination.printf("%02x \n", getMemoryByteValue(theMemoryAddress));
                theMemoryAddress++;
            }
        }

        // Output one final newline character then flush the output stream.

        theOutputDestination.println();
        theOutputDestination.flush();
    }

    /**
     * Change program counter to 0.
     */
    public void zeroProgramCounter() {

        // Clear the error indicator.

        setLastOperationCausedError(false);
        // Only the error indicator is cleared; halt and breakpoint indicators keep their values.
        setProgramCounter(0);
    }

    /**
     * Loads the specified object file into this object's memory array and sets the
     * program counter to starting address of 0. In addition, initializes this object's
     * symbol tables and sets error indicator for the specified file.
     *
     * @param theObjectFileStream Stream for the object-code portion of the object file.
     */
    public void loadFromObjectFile(final FileInputStream theObjectFileStream) {

        // Make no assumptions about the state of the machine or the data in its memory. Clear the error indicator.

        setLastOperationCausedError(false);

        // Read the object file's section sizes and sections, then transfer the object code into memory and the
        // remaining sections into this machine's tables.

        byte[] theObjectCodeBytes = null;
        byte[] theSourceFileNameBytes = null;
        byte[] theLineNumbertoCodeAddressTableBytes = null;
        byte[] theLabelToCodeAddressTableBytes = null;
        byte[] theMemoryContentInformationTableBytes = null;

        try {
            // Read object-code size value.

            int theNextByteValue1 = theObjectFileStream.read();
            int theNextByteValue2 = theObjectFileStream.read();
            int theNextByteValue3 = theObjectFileStream.read();
            int theNextByteValue4 = theObjectFileStream.read();

            // Simple error check (EOF reached) when reading an object file word.

            if (theNextByteValue4 == -1 || theNextByteValue3 == -1 ||
                    theNextByteValue2 == -1 || theNextByteValue1 == -1) {
                throw new IOException();
            }

            // Determine the value of the word.

            int theObjectCodeSize = (theNextByteValue1 & 0x000000ff) << 24 |
                    (theNextByteValue2 & 0x000000ff) << 16 |
                    (theNextByteValue3 & 0x000000ff) << 8 |
                    (theNextByteValue4 & 0x000000ff);

            // Store the value in a datamember.

            setObjectCodeSize(theObjectCodeSize);

            // Read source-file-name size value.

            theNextByteValue1 = theObjectFileStream.read();
            theNextByteValue2 = theObjectFileStream.read();
            theNextByteValue3 = theObjectFileStream.read();
            theNextByteValue4 = theObjectFileStream.read();

            // Simple error check (EOF reached) when reading an object file word.

            if (theNextByteValue4 == -1 || theNextByteValue3 == -1 ||
                    theNextByteValue2 == -1 || theNextByteValue1 == -1) {
                throw new IOException();
            }

            // Determine the value of the word.

            int theSourceFileNameSize = (theNextByteValue1 & 0x000000ff) << 24 |
                    (theNextByteValue2 & 0x000000ff) << 16 |
                    (theNextByteValue3 & 0x000000ff) << 8 |
                    (theNextByteValue4 & 0x000000ff);

            // Read in line number to code address table size value.

            theNextByteValue1 = theObjectFileStream.read();
            theNextByteValue2 = theObjectFileStream.read();
            theNextByteValue3 = theObjectFileStream.read();
            theNextByteValue4 = theObjectFileStream.read();

            // Simple error check (EOF reached) when reading an object file word.

            if (theNextByteValue4 == -1 || theNextByteValue3 == -1 ||
                    theNextByteValue2 == -1 || theNextByteValue1 == -1) {
                throw new IOException();
            }

            // Determine the value of the word.

            int theLineNumberToCodeAddressTableSize = (theNextByteValue1 & 0x000000ff) << 24 |
                    (theNextByteValue2 & 0x000000ff) << 16 |
                    (theNextByteValue3 & 0x000000ff) << 8 |
                    (theNextByteValue4 & 0x000000ff);

            // Read in label to code address table size value.

            theNextByteValue1 = theObjectFileStream.read();
            theNextByteValue2 = theObjectFileStream.read();
            theNextByteValue3 = theObjectFileStream.read();
            theNextByteValue4 = theObjectFileStream.read();

            // Simple error check (EOF reached) when reading an object file word.

            if (theNextByteValue4 == -1 || theNextByteValue3 == -1 ||
                    theNextByteValue2 == -1 || theNextByteValue1 == -1) {
                throw new IOException();
            }

            // Determine the value of the word.

            int theLabelToCodeAddressTableSize = (theNextByteValue1 & 0x000000ff) << 24 |
                    (theNextByteValue2 & 0x000000ff) << 16 |
                    (theNextByteValue3 & 0x000000ff) << 8 |
                    (theNextByteValue4 & 0x000000ff);

            // Read in memory content information table size value.

            theNextByteValue1 = theObjectFileStream.read();
            theNextByteValue2 = theObjectFileStream.read();
            theNextByteValue3 = theObjectFileStream.read();
            theNextByteValue4 = theObjectFileStream.read();

            // Simple error check (EOF reached) when reading an object file word.

            if (theNextByteValue4 == -1 || theNextByteValue3 == -1 ||
                    theNextByteValue2 == -1 || theNextByteValue1 == -1) {
                throw new IOException();
            }

            // Determine the value of the word.

            int theMemoryContentInformationTableSize = (theNextByteValue1 & 0x000000ff) << 24 |
                    (theNextByteValue2 & 0x000000ff) << 16 |
                    (theNextByteValue3 & 0x000000ff) << 8 |
                    (theNextByteValue4 & 0x000000ff);

            // Check if the information table's size matches the object code size. If not, it's an error (indicate this
            // by throwing an IOException). However, an information table size of 0 is a special case meaning that
            // the object code doesn't have value information. A negative size is an error too.

            if ((theMemoryContentInformationTableSize != 0 &&
                    theObjectCodeSize != theMemoryContentInformationTableSize) ||
                    theObjectCodeSize < 0 || theSourceFileNameSize < 0 ||
                    theLineNumberToCodeAddressTableSize < 0 || theLabelToCodeAddressTableSize < 0) {
                throw new IOException();
            }

            // Read the data into the byte arrays that were created to match the sizes being read.

            theObjectCodeBytes = new byte[theObjectCodeSize];
            // Each section must be read whole; a file that ends partway through a section is an error.
            if (theObjectFileStream.readNBytes(theObjectCodeBytes, 0, theObjectCodeSize) != theObjectCodeSize) {
                throw new IOException();
            }
            theSourceFileNameBytes = new byte[theSourceFileNameSize];
            if (theObjectFileStream.readNBytes(theSourceFileNameBytes, 0, theSourceFileNameSize)
                    != theSourceFileNameSize) {
                throw new IOException();
            }
            theLineNumbertoCodeAddressTableBytes = new byte[theLineNumberToCodeAddressTableSize];
            if (theObjectFileStream.readNBytes(theLineNumbertoCodeAddressTableBytes, 0,
                    theLineNumberToCodeAddressTableSize) != theLineNumberToCodeAddressTableSize) {
                throw new IOException();
            }
            theLabelToCodeAddressTableBytes = new byte[theLabelToCodeAddressTableSize];
            if (theObjectFileStream.readNBytes(theLabelToCodeAddressTableBytes, 0,
                    theLabelToCodeAddressTableSize) != theLabelToCodeAddressTableSize) {
                throw new IOException();
            }
            theMemoryContentInformationTableBytes = new byte[theMemoryContentInformationTableSize];
            if (theObjectFileStream.readNBytes(theMemoryContentInformationTableBytes, 0,
                    theMemoryContentInformationTableSize) != theMemoryContentInformationTableSize) {
                throw new IOException();
            }
        } catch (IOException e) {
            setLastOperationCausedError(true);
        }

        // Object file successfully read? Transfer information to this object's data members.

        if (!lastOperationCausedError()) try {

            // Re-initialize the program counter.

            setProgramCounter(0);

            // Forget the tables of any earlier load.

            sourceLineNumberToCodeAddressMap().clear();
            codeAddresstoSourceLineNumberMap().clear();
            labelToCodeAddressMap().clear();
            codeAddressToLabelMap().clear();
            addressToContentTypeMap().clear();

            // Initialize program memory with (at most) the first 8192 bytes of object-code portion.

            for (int theAddress = 0;
                 theAddress < Math.min(ZalbeRen.MEMORY_SIZE_IN_BYTES, theObjectCodeBytes.length);
                 theAddress++) {
                setMemoryByteValue(theAddress, theObjectCodeBytes[theAddress]);
            }

            // Load the source file name. (The name is stored in an array of bytes, so convert it to a String,
            // dropping the last nine bytes of the stored name.)

            if (theSourceFileNameBytes.length == 0) {
                mySourceFileName = "(none)";
            } else {
                // The last nine bytes of the stored name are dropped, so a nonempty name shorter
                // than nine bytes makes the length negative and sets the error indicator below.
                mySourceFileName = new String(theSourceFileNameBytes, 0,
                        theSourceFileNameBytes.length - 9);
            }

            // Load the source-line-number table. Each entry is a four-byte source file line number followed by
            // the four-byte address of the instruction generated for that line.

            int theSourceLineNumberTableIndex = 0;
            // Each entry takes eight bytes, so a table whose length is not a multiple of eight
            // overruns the array and sets the error indicator below.
            while (theSourceLineNumberTableIndex < theLineNumbertoCodeAddressTableBytes.length) {
                byte theNextByteValue5 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                byte theNextByteValue6 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                byte theNextByteValue7 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                byte theNextByteValue8 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                Integer theSourceFileLineNumber = (theNextByteValue5 & 0x000000ff) << 24 |
                        (theNextByteValue6 & 0x000000ff) << 16 |
                        (theNextByteValue7 & 0x000000ff) << 8 |
                        (theNextByteValue8 & 0x000000ff);
                theNextByteValue5 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                theNextByteValue6 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                theNextByteValue7 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                theNextByteValue8 = theLineNumbertoCodeAddressTableBytes[theSourceLineNumberTableIndex++];
                Integer theInstructionAddress = (theNextByteValue5 & 0x000000ff) << 24 |
                        (theNextByteValue6 & 0x000000ff) << 16 |
                        (theNextByteValue7 & 0x000000ff) << 8 |
                        (theNextByteValue8 & 0x000000ff);

                // Add the pair of values to the source-line-number-to-code-address map.

                sourceLineNumberToCodeAddressMap().put(theSourceFileLineNumber, theInstructionAddress);

                // Add the pair of values to the reverse code-address-to-source-line-number map.

                codeAddresstoSourceLineNumberMap().put(theInstructionAddress, theSourceFileLineNumber);
            }

            // Load the label table. Each entry is the label's characters, terminated by a zero byte, followed by
            // the label's four-byte instruction memory address.

            int theLabelAddressTableIndex = 0;
            while (theLabelAddressTableIndex < theLabelToCodeAddressTableBytes.length) {

                // Read and accumulate label bytes.

                StringBuilder theLabelStringBuilder = new StringBuilder();
                // Each byte is cast to char directly, so only single-byte characters come through
                // unchanged. A table whose last label has no zero terminator runs past the end of
                // the array and sets the error indicator below.
                while (theLabelToCodeAddressTableBytes[theLabelAddressTableIndex] != 0) {
                    theLabelStringBuilder.append((char) theLabelToCodeAddressTableBytes[theLabelAddressTableIndex++]);
                }

                // Throw away the zero byte that was the end-of-label marker, then read in the next four bytes.

                ++theLabelAddressTableIndex;
                byte theNextByteValue1 = theLabelToCodeAddressTableBytes[theLabelAddressTableIndex++];
                byte theNextByteValue2 = theLabelToCodeAddressTableBytes[theLabelAddressTableIndex++];
                byte theNextByteValue3 = theLabelToCodeAddressTableBytes[theLabelAddressTableIndex++];
                byte theNextByteValue4 = theLabelToCodeAddressTableBytes[theLabelAddressTableIndex++];

                // Convert the string builder value into a String object.

                String theLabelName = theLabelStringBuilder.substring(0);

                // Decode the four address bytes as an integer value, then add the label to the label-to-code-address
                // and code-address-to-label maps.

                Integer theInstructionAddress = (theNextByteValue1 & 0x000000ff) << 24 |
                        (theNextByteValue2 & 0x000000ff) << 16 |
                        (theNextByteValue3 & 0x000000ff) << 8 |
                        (theNextByteValue4 & 0x000000ff);
                // A duplicate label or address replaces the earlier entry in each map, so the two
                // maps can disagree after a duplicate.
                labelToCodeAddressMap().put(theLabelName, theInstructionAddress);
                codeAddressToLabelMap().put(theInstructionAddress, theLabelName);
            }

            // Load the memory-value-information table. This table holds one byte per object code byte (zero for
            // data, nonzero for the start of an instruction); when the array is empty no value information is
            // available.

            for (int theValueTableIndex = 0; theValueTableIndex < theMemoryContentInformationTableBytes.length;
                 theValueTableIndex++) {
                // Any nonzero byte marks the start of an instruction; zero marks data. Addresses
                // past the table get no entry and are displayed as raw bytes.
                if (theMemoryContentInformationTableBytes[theValueTableIndex] == 0) {
                    addressToContentTypeMap().put(theValueTableIndex, false);
                } else {
                    addressToContentTypeMap().put(theValueTableIndex, true);
                }
            }
        } catch (IndexOutOfBoundsException e) {

            // A table or name that ends partway through an entry makes the object file incorrectly formatted.

            setLastOperationCausedError(true);
        }
    }

    /**
     * Executes the instruction referenced by the machine's program counter. Sets the machine's (1) error
     * indicator if input for an input instruction ran out, (2) breakpoint indicator if the program counter
     * matches a breakpoint address (unless the breakpoint is to be ignored), or (3) halt indicator if the
     * execution halted the machine. The program counter is advanced past the executed instruction unless the
     * instruction changed the program counter itself, halted the machine, or caused an error.
     *
     * @param theKeyboardInputScanner Scanner supplying the values read by input instructions.
     * @param theOutputDestination    The PrintStream destination for output from this method.
     * @param theSuppressMessagesFlag True to suppress the stopped, breakpoint, and halt messages.
     */
    public void executeInstruction(final Scanner theKeyboardInputScanner,
                                   final PrintStream theOutputDestination,
                                   boolean theSuppressMessagesFlag) {

        // If program is halted, don't execute the instruction (because the machine "is off.")

        if (lastOperationCausedHalt()) {
            if (!theSuppressMessagesFlag) {
                theOutputDestination.println("Machine is stopped\n");
                theOutputDestination.flush();
            }
        } else if (!ignoreBreakpoint() && breakpointAtAddress(programCounter())) {

            // Breakpoint at this address? Don't do anything (other than signal caller that we are stopped).

            setLastInstructionExecutionHitBreakpoint(true);

            if (!theSuppressMessagesFlag) {
                theOutputDestination.println("Hit breakpoint at address " + programCounter() + "\n");
                theOutputDestination.flush();
            }
        } else {

            // Clear the ignore-breakpoint flag (for the next execution request) and read the instruction's
            // first byte from memory at the program counter's location.

            setIgnoreBreakpoint(false);
            byte theFirstByteValue = fetchMemoryByteValue(programCounter());
            int anOpcodeValue = ZalbeRen.instructionByte0ToOpcode(theFirstByteValue);

            // Pick up the operand value (not every instruction has an operand field).

            int theOperandValue = 0;
            if (ZalbeRen.opcodeRequiresOperand(anOpcodeValue)) {

                // Retrieve the second byte of the instruction. The second byte is assumed to immediately follow
                // the first byte of the instruction, but wraps around to the first address of memory if needed.

                byte theSecondByteValue = fetchMemoryByteValue((programCounter() + 1) % ZalbeRen.MEMORY_SIZE_IN_BYTES);
                theOperandValue = ZalbeRen.instructionBytesToOperand(theFirstByteValue,
                        theSecondByteValue);
            }

            // Set when the instruction changes the program counter itself or halts the machine, so that the
            // program counter is not advanced afterwards.

            boolean theInstructionExecutedBranchOrHaltInstruction = false;

            switch (anOpcodeValue) {

                case ZalbeRen.LOAD_OPCODE:

                    // Load the accumulator from memory.

                    setAccumulator(fetchMemoryDataValue(theOperandValue));
                    break;

                case ZalbeRen.STORE_OPCODE:

                    // Store the accumulator into memory.

                    storeMemoryDataValue(theOperandValue, accumulator());
                    break;

                case ZalbeRen.ADD_OPCODE: {

                    // Add a memory value to the accumulator.

                    short theOperandDataValue = fetchMemoryDataValue(theOperandValue);
                    // Addition wraps in 16 bits: 32767 + 1 gives -32768. No overflow indicator is
                    // set.
                    setAccumulator((short) (accumulator() + theOperandDataValue));
                    break;
                }

                case ZalbeRen.SUBTRACT_OPCODE: {

                    // Subtract a memory value from the accumulator.

                    short theOperandDataValue = fetchMemoryDataValue(theOperandValue);
                    // Subtraction wraps the same way: -32768 - 1 gives 32767.
                    setAccumulator((short) (accumulator() - theOperandDataValue));
                    break;
                }

                case ZalbeRen.JUMP_OPCODE:

                    // Unconditional branch.

                    storeIntoProgramCounter(theOperandValue);
                    theInstructionExecutedBranchOrHaltInstruction = true;
                    break;

                case ZalbeRen.JUMP_ON_ZERO_OPCODE:

                    // Branch if the accumulator is zero.

                    if (accumulator() == 0) {
                        storeIntoProgramCounter(theOperandValue);
                        theInstructionExecutedBranchOrHaltInstruction = true;
                    }
                    break;

                case ZalbeRen.JUMP_ON_POSITIVE_OPCODE:

                    // Branch if the accumulator is positive.

                    if (accumulator() > 0) {
                        storeIntoProgramCounter(theOperandValue);
                        theInstructionExecutedBranchOrHaltInstruction = true;
                    }
                    break;

                case ZalbeRen.SET_OPCODE:

                    // Place the operand value itself into the accumulator.

                    setAccumulator((short) theOperandValue);
                    break;

                case ZalbeRen.INPUT_OPCODE:

                    // **** Input an integer from the input scanner. ****

                    theOutputDestination.print("INPUT: ");
                    theOutputDestination.flush();
                    // Non-integer tokens are consumed and reported one at a time until an integer
                    // appears or the input ends; without the hasNext() guard, next() would throw
                    // NoSuchElementException at end of input.
                    while (theKeyboardInputScanner.hasNext() && !theKeyboardInputScanner.hasNextInt()) {
                        theKeyboardInputScanner.next();
                        theOutputDestination.println("INPUT: Bad integer value; try again");
                        theOutputDestination.flush();
                        theOutputDestination.print("INPUT: ");
                        theOutputDestination.flush();
                    }

                    // If the input ran out then signal an error, halt, and don't update the accumulator.
                    // Otherwise store the value in the accumulator.

                    setLastOperationCausedError(!theKeyboardInputScanner.hasNext());
                    if (lastOperationCausedError()) {
                        setLastOperationCausedHalt(true);
                    } else {
                        // nextInt() accepts any int, and the cast keeps only the low 16 bits, so
                        // 70000 is stored as 4464 (70000 - 65536).
                        setAccumulator((short) theKeyboardInputScanner.nextInt());
                    }
                    theOutputDestination.println();
                    theOutputDestination.flush();
                    break;

                case ZalbeRen.OUTPUT_OPCODE:

                    // **** Output accumulator value on the output stream. ****

                    theOutputDestination.println("OUTPUT: " + accumulator());
                    theOutputDestination.println();
                    theOutputDestination.flush();
                    break;

                case ZalbeRen.STOP_OPCODE:

                    // **** Halt the machine ****

                    setLastOperationCausedHalt(true);
                    theInstructionExecutedBranchOrHaltInstruction = true;
                    if (!theSuppressMessagesFlag) {
                        theOutputDestination.print("Machine stops\n");
                        theOutputDestination.println();
                        theOutputDestination.flush();
                    }
                    break;

                // Opcodes not handled here change no state; the program counter still advances by
                // the size ZalbeRen gives for the opcode.
                default:
                    break;
            }

            // No error and no branch or halt? Advance the program counter past the executed instruction.

            if (!lastOperationCausedError() & !theInstructionExecutedBranchOrHaltInstruction) {
                incrementProgramCounter(ZalbeRen.opcodeToInstructionSizeInBytes(anOpcodeValue));
            }
        }
    }
}
