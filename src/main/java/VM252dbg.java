import java.util.Scanner;

import evretra.RunnableVM252;
import evretra.TextController;

/**
 * The <tt>VM252dbg</tt> program takes a VM252 object file
 * name as its only
 * command-line argument.  If the referenced file exists, is accessible,
 * and is correctly formatted, it presents a simple text-based user
 * interface that enables a user to interactively inspect, simulate the
 * execution of, and edit the VM252's memory contents.  See the
 * {@link evretra.TextController} class for what basic commands
 * are available.
 */
public class VM252dbg {
    /**
     * Assigns and parses the given command-line argument and,
     * if then appropriate, initializes the VM252's memory contents
     * and executes the text-based user interface.
     * @param arg The command-line argument.
     *
     */
    public static void main(String[] arg) {
        /* Ensure that a object file name is given on the
         * command line.
         */
        if (arg.length!=1) {
            // Any argument count other than exactly one prints usage and starts nothing.
            System.err.println("Usage:  java -cp VM252.jar VM252dbg vm252ObjectFileName");
        } else {
            String fileName = arg[0];
            
            // Try opening the object file.
            try (java.io.FileInputStream in =
                    new java.io.FileInputStream(
                        new java.io.File(fileName)
                    )) {

                // Load a RunnableVM252 instance with the object file's contents.
                RunnableVM252 myVM252 = new RunnableVM252();
                // Format errors are not thrown as exceptions; the machine records them, so the
                // check just below is required before running.
                myVM252.loadFromObjectFile(in);
                // The interactive controller is never started on a memory image that failed to
                // load.
                if (myVM252.lastOperationCausedError()) {
                    System.err.println("VM252dbg:  Incorrectly-formatted object file "+fileName);
                } else {
                    // Instantiate a TextController.
                    TextController textController = new TextController(myVM252);
                    // Present the text-based user interface.
                    textController.run(
                        new Scanner(System.in),
                        System.out
                    );
                }
                
            } catch (java.io.FileNotFoundException e) {
                // This catch covers only the failure to open the file; a malformed file is
                // reported through the error flag instead.
                System.err.println("VM252dbg:  Can't open object file "+fileName);
            } catch (java.io.IOException e) {
                System.err.println("VM252dbg:  Can't close object file "+fileName);
            }
        }
    }
}
