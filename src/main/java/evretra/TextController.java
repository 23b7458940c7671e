/*
 * Runs an interactive text debugger over a RunnableVM252. Its run loop alternates between reading
 * commands at a prompt and executing one machine instruction per pass. readAndProcessCommand keeps
 * prompting and handles the inspection, alteration and breakpoint commands until n, r, q or end of
 * input ends its loop, and only n and r lead on to an instruction being executed. Three fields
 * carry state between the two methods: single-step mode decides whether run prompts before each
 * instruction, trace mode decides whether machine state is printed first, and the quit flag ends
 * both loops. Breakpoint, halt and error flags live on the VM; run reads them, and the commands
 * that move the program counter or clear breakpoints reset them.
 */
package evretra;

import java.io.PrintStream;
import java.util.Scanner;

import zalberen.ZalbeRen;

public class TextController
{

	/**
	 * Command words typed at the prompt. Each is matched exactly with String.equals, so case
	 * matters and a word must match in full, for example "am" matches none of them.
	 */
	private static final String alterAccumulator = "aa";
	private static final String alterMemoryByteHex = "amb";
	private static final String alterMemoryData = "amd";
	private static final String alterMemoryDataHex = "amdx";
	private static final String alterProgramCounter = "ap";
	private static final String clearBreakpoints = "cb";
	private static final String displayMachineState = "s";
	private static final String displayObjectCodeMemoryAsBytes = "ob";
	private static final String displayObjectCodeMemoryAsData = "od";
	private static final String displayObjectCodeMemoryAsInstructions = "oi";
	private static final String displayAllOfMemoryAsBytes = "mb";
	private static final String displayAllOfMemoryAsData = "md";
	private static final String displayAllOfMemoryAsInstructions = "mi";
	private static final String executeNextInstruction = "n";
	private static final String help = "h";
	private static final String quitDebugger = "q";
	private static final String runProgram = "r";
	private static final String setBreakpointAtAddress = "ba";
	private static final String setBreakpointAtSourceLine = "bl";
	private static final String toggleTraceMode = "t";
	private static final String zeroProgramCounter = "z";
	
	/**
	 * The VM being debugged; every command and every executed instruction goes through this one
	 * object.
	 */
	private RunnableVM252 mySubject;
	/**
	 * When true, run asks for commands before each instruction; when false, instructions run back
	 * to back until the VM reports an error, a halt or an ignored breakpoint.
	 */
	private boolean mySingleStepMode;
	/**
	 * Set by the t command; while true, run prints the machine state before each instruction it
	 * executes.
	 */
	private boolean myTraceMode;
	/**
	 * Set by q or by end of input, and tested by both loops so that one quit ends the whole
	 * session.
	 */
	private boolean myDebuggerQuit;
	
	/**
	 * Starts in single-step mode, so run shows the prompt before it executes the first
	 * instruction.
	 */
	public TextController(RunnableVM252 theVm252)
	{
		mySubject = theVm252;
		mySingleStepMode = true;
		myTraceMode = false;
		myDebuggerQuit = false;
	}
	
	/**
	 * Prints every command word in one bracketed line with no trailing newline.
	 */
	void displayPrompt (PrintStream theOutputStream)
	{
		theOutputStream.print ("[" + alterAccumulator + "," + alterMemoryByteHex + "," + alterMemoryData + "," + alterMemoryDataHex + "," + alterProgramCounter + "," + setBreakpointAtAddress + "," + setBreakpointAtSourceLine + "," + clearBreakpoints + "," + help + "," + displayAllOfMemoryAsBytes + "," + displayAllOfMemoryAsData + "," +  displayAllOfMemoryAsInstructions + "," + executeNextInstruction + "," + displayObjectCodeMemoryAsBytes + "," + displayObjectCodeMemoryAsData + "," + displayObjectCodeMemoryAsInstructions + "," + quitDebugger + "," + runProgram + "," + displayMachineState + "," + toggleTraceMode + "," + zeroProgramCounter + "] (h for help): ");
		// The prompt has no newline, so the flush makes it appear before the Scanner waits for
		// input.
		theOutputStream.flush();
	}
	
	/**
	 * The uppercase tokens in the text name the arguments a command reads: IV and SD are decimal
	 * integers, MA is a decimal address, HB and HD are hex values, and L is a source-line number.
	 */
	void displayHelp(PrintStream theOutputStream)
	{
		theOutputStream.print ("    " + alterAccumulator + " IV = Alter contents of accumulator to IV\n"
		                        + "    " + alterProgramCounter + " MA = Alter contents of program counter to MA\n"
                                        + "    " + alterMemoryByteHex + " MA HB = Alter contents of the byte at MA to unsigned hex value HB\n"
                                        + "    " + alterMemoryData + " MA SD = Alter contents of the two-byte pair at MA to signed integer value SD\n"
                                        + "    " + alterMemoryDataHex + " MA HD = Alter contents of the two-byte pair at MA to unsigned hex value HD\n"
                                        + "    " + setBreakpointAtAddress + " MA = Set a breakpoint at address MA\n"
                                        + "    " + setBreakpointAtSourceLine + " L = Set a breakpoint at source-line L\n"
                                        + "    " + clearBreakpoints + " = Clear all breakpoints\n"
		                        + "    " + help + " = Print this help message\n"
                                        + "    " + displayAllOfMemoryAsBytes + " = Display all of machine memory as bytes in hex\n"
                                        + "    " + displayAllOfMemoryAsData + " = Display all of machine memory as 2-byte data in hex\n"
		                        + "    " + displayAllOfMemoryAsInstructions + " = Display all of machine memory as instructions, data, and labels\n"
		                        + "    " + executeNextInstruction + " = Execute next machine instruction\n"
                                        + "    " + displayObjectCodeMemoryAsBytes + " = Display the portion of machine memory holding object code as bytes in hex\n"
                                        + "    " + displayObjectCodeMemoryAsData + " = Display the portion of machine memory holding object code as 2-byte data in hex\n"
                                        + "    " + displayObjectCodeMemoryAsInstructions + " = Display the portion of machine memory holding object code as instructions, data, and labels\n"
		                        + "    " + quitDebugger + " = Quit\n"
		                        + "    " + runProgram + " = Run machine until error occurs or stop instruction is executed\n"
                                        + "    " + displayMachineState + " = Display machine state (accumulator, program counter, etc.)\n"
                                        + "    " + toggleTraceMode + " = Toggle instruction tracing\n"
                                        + "    " + zeroProgramCounter + " = Reinitialize program counter to zero\n"
                                        + "\n");
		theOutputStream.flush();
	}
	
	public void run(Scanner theInputStream, PrintStream theOutputStream)
	{
		// Each pass handles at most one instruction. In single-step mode commands are read first;
		// otherwise the loop goes straight to execution.
		do
		{
			if (mySingleStepMode)
			{
				readAndProcessCommand (theInputStream, theOutputStream);
			}
			// After q, or once input runs out, no further instruction is executed and the loop
			// ends.
			if (!myDebuggerQuit)
			{
				// State is printed before the instruction runs, so a trace shows what it is about
				// to act on. Nothing is printed while ignoreBreakpoint is set.
				if(myTraceMode && !mySubject.ignoreBreakpoint())
				{
					mySubject.displayState(theOutputStream);
				}
				mySubject.executeInstruction(theInputStream, theOutputStream, false);
                            // A breakpoint hit is turned at once into the ignore flag. The hit
                            // flag is cleared and ignoreBreakpoint is set, which the single-step
                            // test below then sees, so free running stops and the prompt returns.
                            if (mySubject.lastInstructionExecutionHitBreakpoint())
                            {
                                mySubject.setLastInstructionExecutionHitBreakpoint (false);
                                mySubject.setIgnoreBreakpoint (true);
                            }
			}
			// Once on, single-step mode stays on; only the r command turns it off. After r, it
			// comes back on when the VM reports an error, a halt or a set ignore flag. Example:
			// during r, a STOP instruction makes lastOperationCausedHalt true, so the next pass
			// prompts instead of executing.
			mySingleStepMode = mySingleStepMode || mySubject.lastOperationCausedError() || mySubject.lastOperationCausedHalt() || mySubject.ignoreBreakpoint();
		} while (!myDebuggerQuit);
	}
	
	void readAndProcessCommand(Scanner theInputStream, PrintStream theOutputStream)
	{
		// lCommand stays null if input ends before any command is read. The loop condition tests
		// the quit flag first, so that null is never dereferenced.
		String lCommand = null;
		do
		{
			displayPrompt (theOutputStream);
			// hasNext returns false only when the input is exhausted, which is treated as a quit.
			if (theInputStream.hasNext())
			{
				lCommand = theInputStream.next();
                // Starts the command's output on a fresh line after the echoed input.
                theOutputStream.println();
				if (lCommand.equals (alterAccumulator))
                                {
                                    // Each argument is checked with hasNext, then hasNextInt,
                                    // before it is read. A bad token is consumed by next() inside
                                    // the message, so it is not taken as the next command word.
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read new accumulator contents\n");
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid integer - " + theInputStream.next() + "\n");
                                    }
                                    else
                                    {
                                        int lValue = theInputStream.nextInt();
                                        // Out-of-range values only print a warning; the value is
                                        // still stored after masking.
                                        if (lValue < -32768 || lValue > 32767)
                                        {
                                            theOutputStream.println (lValue + " - will be truncated to a 16-bit signed integer\n");
                                            theOutputStream.flush();
                                        }
                                        // Keeps the low 16 bits as a two's-complement short.
                                        // Example: 40000 is 0x9C40 and becomes -25536; -40000
                                        // becomes 25536.
                                        mySubject.setAccumulator ((short)(lValue & 0xFFFF));
                                    }
                                }
				else if (lCommand.equals (alterMemoryByteHex))
                                {
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read memory address\n");
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid memory address - " + theInputStream.next() + "\n");
                                    }
                                    else
                                    {
                                        int lAddr = theInputStream.nextInt();
                                        // Addresses run from 0 to MEMORY_SIZE_IN_BYTES - 1, which
                                        // is 0 to 8191. An address outside that range prints a
                                        // message, and the value token after it is left unread.
                                        if (!((lAddr >= 0) && (lAddr < ZalbeRen.MEMORY_SIZE_IN_BYTES)))
                                        {
                                            theOutputStream.println("Not a valid memory address - " + lAddr + "\n");
                                            theOutputStream.flush();
                                        }
                                        else if (!theInputStream.hasNext())
                                        {
                                            theOutputStream.println ("Unable to read new memory contents\n");
                                        }
                                        else if (!theInputStream.hasNextInt (16))
                                        {
                                            theOutputStream.println ("Not a valid hex value - " + theInputStream.next() + "\n");
                                        }
                                        else
                                        {
                                            int lValue = theInputStream.nextInt(16);
                                            // Example: "1ff" is 511, which warns and is stored as
                                            // 511 & 0xFF = 255. "-1" also warns and becomes 255.
                                            if (lValue < 0 || lValue > 255)
                                            {
                                                theOutputStream.println (lValue + " - will be truncated to a 8-bit unsigned integer\n");
                                                theOutputStream.flush();
                                            }
                                            // The cast makes values from 128 to 255 negative
                                            // bytes, for example 255 becomes -1, but the bit
                                            // pattern is what is stored.
                                            mySubject.setMemoryByteValue (lAddr, (byte)(lValue & 0xFF));
                                        }
                                    }
                                }
				else if (lCommand.equals (alterMemoryData))
                                {
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read memory address\n");
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid memory address - " + theInputStream.next() + "\n");
                                    }
                                    else
                                    {
                                        int lAddr = theInputStream.nextInt();
                                        // Only the starting address is range-checked here; the
                                        // two-byte pair that begins at it is written by
                                        // setMemoryDataValue.
                                        if (!((lAddr >= 0) && (lAddr < ZalbeRen.MEMORY_SIZE_IN_BYTES)))
                                        {
                                            theOutputStream.println("Not a valid memory address - " + lAddr + "\n");
                                            theOutputStream.flush();
                                        }
                                        else if (!theInputStream.hasNext())
                                        {
                                            theOutputStream.println ("Unable to read new memory contents\n");
                                        }
                                        else if (!theInputStream.hasNextInt())
                                        {
                                            theOutputStream.println ("Not a valid integer - " + theInputStream.next() + "\n");
                                        }
                                        else
                                        {
                                            // The decimal value is taken as signed. As with the
                                            // accumulator, values outside -32768 to 32767 warn and
                                            // keep their low 16 bits.
                                            int lValue = theInputStream.nextInt();
                                            if (lValue < -32768 || lValue > 32767)
                                            {
                                                theOutputStream.println (lValue + " - will be truncated to a 16-bit signed integer\n");
                                                theOutputStream.flush();
                                            }
                                            mySubject.setMemoryDataValue (lAddr, (short)(lValue & 0xFFFF));
                                        }
                                    }
                                }
				else if (lCommand.equals (alterMemoryDataHex))
                                {
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read memory address\n");
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid memory address - " + theInputStream.next() + "\n");
                                    }
                                    else
                                    {
                                        int lAddr = theInputStream.nextInt();
                                        if (!((lAddr >= 0) && (lAddr < ZalbeRen.MEMORY_SIZE_IN_BYTES)))
                                        {
                                            theOutputStream.println("Not a valid memory address - " + lAddr + "\n");
                                            theOutputStream.flush();
                                        }
                                        else if (!theInputStream.hasNext())
                                        {
                                            theOutputStream.println ("Unable to read new memory contents\n");
                                        }
                                        else if (!theInputStream.hasNextInt (16))
                                        {
                                            theOutputStream.println ("Not a valid hex value - " + theInputStream.next() + "\n");
                                        }
                                        else
                                        {
                                            // The hex value is taken as unsigned and stored
                                            // through the same short as the signed form. Example:
                                            // "FFFF" is 65535, which is stored as -1; "10000" is
                                            // 65536, which warns and stores 0.
                                            int lValue = theInputStream.nextInt(16);
                                            if (lValue < 0 || lValue > 65535)
                                            {
                                                theOutputStream.println (lValue + " - will be truncated to a 16-bit unsigned integer\n");
                                                theOutputStream.flush();
                                            }
                                            mySubject.setMemoryDataValue (lAddr, (short)(lValue & 0xFFFF));
                                        }
                                    }
                                }
				else if (lCommand.equals (alterProgramCounter))
                                {
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read new program counter contents\n");
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid memory address - " + theInputStream.next() + "\n");
                                    }
                                    else
                                    {
                                        // The new program counter must be a valid byte address; it
                                        // is not checked to point at the start of an instruction.
                                        int lAddr = theInputStream.nextInt();
                                        if (!((lAddr >= 0) && (lAddr < ZalbeRen.MEMORY_SIZE_IN_BYTES)))
                                        {
                                            theOutputStream.println("Not a valid memory address - " + lAddr + "\n");
                                            theOutputStream.flush();
                                        }
                                        else
                                        {
                                            // Moving the program counter clears the halt,
                                            // breakpoint-hit and ignore flags. Without this, a
                                            // leftover halt or ignore flag would make run force
                                            // single-step mode again right after the next
                                            // instruction.
                                            mySubject.setProgramCounter (lAddr);
                                            mySubject.setLastOperationCausedHalt (false);
                                            mySubject.setLastInstructionExecutionHitBreakpoint (false);
                                            mySubject.setIgnoreBreakpoint (false);
                                        }
                                    }
                                }
				else if (lCommand.equals (displayMachineState))
				{
					mySubject.displayState(theOutputStream);
				}
				else if (lCommand.equals (displayObjectCodeMemoryAsBytes))
				{
					mySubject.displayObjectCodeMemoryAsHexBytes (theOutputStream);
				}
                                else if (lCommand.equals (displayObjectCodeMemoryAsData))
                                {
                                        mySubject.displayObjectCodeMemoryAsHexData (theOutputStream);
                                }
				else if (lCommand.equals (displayObjectCodeMemoryAsInstructions))
				{
					mySubject.displayObjectCodeMemoryAsInstructionsDataAndLabels (theOutputStream);
				}
				else if (lCommand.equals (displayAllOfMemoryAsBytes))
				{
					mySubject.displayAllOfMemoryAsHexBytes (theOutputStream);
				}
                                else if (lCommand.equals (displayAllOfMemoryAsData))
                                {
                                        mySubject.displayAllOfMemoryAsHexData (theOutputStream);
                                }
                                else if (lCommand.equals (displayAllOfMemoryAsInstructions))
                                {
                                        mySubject.displayAllOfMemoryAsInstructionsDataAndLabels (theOutputStream);
                                }
				else if (lCommand.equals (executeNextInstruction))
				{
                                    // n executes nothing itself: it only ends the command loop so
                                    // that run executes one instruction. If a breakpoint hit is
                                    // still flagged, it is turned into the ignore flag first.
                                    if (mySubject.lastInstructionExecutionHitBreakpoint())
                                    {
                                        mySubject.setLastInstructionExecutionHitBreakpoint (false);
                                        mySubject.setIgnoreBreakpoint (true);
                                    }
				}
				else if (lCommand.equals (quitDebugger))
				{
					// Ends this loop and run's loop, and run skips execution for this pass.
					myDebuggerQuit = true;
				}
				else if (lCommand.equals (runProgram))
				{
					
					// Clears single-step mode so run executes instructions without prompting until
					// its own test turns the mode back on. Ending the command loop also starts
					// execution immediately.
					mySingleStepMode = false;
				}
				else if (lCommand.equals (toggleTraceMode))
                                {
                                    // A toggle, so t twice returns to the earlier setting; it does
                                    // not end the command loop.
                                    myTraceMode = !myTraceMode;
                                }
                                else if (lCommand.equals (zeroProgramCounter))
                                {
                                    // Same flag reset as the ap command, so execution resumes from
                                    // address 0 without a stale halt or breakpoint stopping it.
                                    mySubject.zeroProgramCounter();
                                    mySubject.setLastOperationCausedHalt (false);
                                    mySubject.setLastInstructionExecutionHitBreakpoint (false);
                                    mySubject.setIgnoreBreakpoint (false);
                                }
				else if (lCommand.equals(help))
                                {
                                    displayHelp (theOutputStream);
                                }
                                else if (lCommand.equals (clearBreakpoints))
                                {
                                    // With no breakpoints left, the hit and ignore flags are
                                    // cleared too, so neither can stop a later run.
                                    mySubject.clearBreakpoints();
                                    mySubject.setLastInstructionExecutionHitBreakpoint (false);
                                    mySubject.setIgnoreBreakpoint (false);
                                }
                                else if (lCommand.equals (setBreakpointAtAddress))
                                {
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read address for breakpoint\n");
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid memory address - " + theInputStream.next() + "\n");
                                    }
                                    else
                                    {
                                        // The address is range-checked here; whether an
                                        // instruction starts there is left to the VM.
                                        int lAddr = theInputStream.nextInt();
                                        if (!((lAddr >= 0) && (lAddr < ZalbeRen.MEMORY_SIZE_IN_BYTES)))
                                        {
                                            theOutputStream.println("Not a valid memory address - " + lAddr + "\n");
                                            theOutputStream.flush();
                                        }
                                        else
                                        {
                                            mySubject.setBreakpointAtAddress (lAddr);
                                        }
                                    }
                                }
                                else if (lCommand.equals (setBreakpointAtSourceLine))
                                {
                                    if (!theInputStream.hasNext())
                                    {
                                        theOutputStream.println ("Unable to read source-line number for breakpoint\n");
                                        theOutputStream.flush();
                                    }
                                    else if (!theInputStream.hasNextInt())
                                    {
                                        theOutputStream.println("Not a valid source-line number - " + theInputStream.next() + "\n");
                                        theOutputStream.flush();
                                    }
                                    else
                                    {
                                        int lSourceLine = theInputStream.nextInt();
                                        // Only negative numbers are rejected here; zero and
                                        // numbers past the end of the source go to the VM.
                                        if (lSourceLine < 0)
                                        {
                                            theOutputStream.println("Not a valid source-line number - " + lSourceLine + "\n");
                                            theOutputStream.flush();
                                        }
                                        else if (!mySubject.sourceLineNumberInformationAvailable())
                                        {
                                            theOutputStream.println("Can't set breakpoint - no source-line information available\n");
                                            theOutputStream.flush();
                                        }
                                        else
                                        {
                                            // setBreakpointAtSourceLine returns false when no
                                            // instruction was produced from that line, and nothing
                                            // else is reported to the user.
                                            if(!mySubject.setBreakpointAtSourceLine (lSourceLine))
                                            {
                                                theOutputStream.println ("No executable code for source line " + lSourceLine + "\n");
                                                theOutputStream.flush();
                                            }
                                        }
                                    }
                                }
				else
				{
					// Unknown words do not end the command loop; the prompt is shown again.
					theOutputStream.println ("No such command as " + lCommand + "\n");
					theOutputStream.flush();
					// The rest of the input line, if any, is thrown away so arguments typed after
					// an unknown command are not read as further commands.
					if (theInputStream.hasNextLine())
					{
						theInputStream.nextLine();
					}
				}
			}
			else
			{
				// End of input acts like q, so a script that runs out of commands ends the session
				// instead of looping on the prompt.
				myDebuggerQuit = true;
			}
		} while (!myDebuggerQuit && !lCommand.equals(executeNextInstruction) && !lCommand.equals (runProgram));
	}
}
