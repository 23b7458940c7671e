import java.util.Scanner;

import evretra.RunnableVM252;

/**
 * The <tt>VM252run</tt> program takes a VM252 object file
 * name as its only
 * command-line argument.  If the referenced file exists, is accessible,
 * and is correctly formatted, it "simulates" execution of the object
 * code contained therein.  This ends when execution halts or when an
 * execution error occurs.
 */
public class VM252run {
    /**
     * Assigns and parses the given command-line argument and,
     * if then appropriate, initializes the VM252's memory contents
     * and simulates execution until halting or an execution error occurring.
     * @param arg The command-line argument.
     *
     */
    public static void main(String[] arg) {
        /* Ensure that an assembly object-file name is given on the
         * command line.
         */
        if (arg.length!=1) {
            // Any argument count other than exactly one prints usage and runs nothing.
            System.err.println("Usage:  java -cp VM252.jar VM252run vm252ObjectFileName");
        } else {
            String fileName = arg[0];
            
            // Try opening the object file.
            try (java.io.FileInputStream in =
                    new java.io.FileInputStream(
                        new java.io.File(fileName)
                    )) {

                // Load a RunnableVM252 instance with the object file's contents.
                RunnableVM252 myVM252 = new RunnableVM252();
                // Load errors set a flag rather than throwing, so the flag is checked before
                // execution starts.
                myVM252.loadFromObjectFile(in);
                if (myVM252.lastOperationCausedError()) {
                    System.err.println("VM252run:  Incorrectly-formatted object file "+fileName);
                } else {
                    // Get ready to read from standard input.
                    Scanner keyboardInputScanner = new Scanner(System.in);

                    // Execute until execution error or halt instruction.
                    do {
                        // At least one instruction runs. The loop stops on the first instruction
                        // that sets either the error flag or the halt flag. Input is read from one
                        // shared Scanner so that buffered input is not lost between instructions.
                        myVM252.executeInstruction(keyboardInputScanner, System.out, true);
                    } while (!myVM252.lastOperationCausedError() &&
                             !myVM252.lastOperationCausedHalt());
                }
                
            } catch (java.io.FileNotFoundException e) {
                System.err.println("VM252run:  Can't open object file "+fileName);
            } catch (java.io.IOException e) {
                System.err.println("VM252run:  Can't close object file "+fileName);
            }
        }
    }
}
