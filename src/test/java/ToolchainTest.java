/*
 * Runs the whole toolchain on the sum example. Each test gets a fresh directory where the example
 * has just been assembled, then runs, dumps or strips the resulting object file and checks the
 * printed output or the file's bytes. The runner's inputs 3 and 4 must come out as the sum 7,
 * whether the file is stripped or not.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Assembling, running, dumping and stripping the README's example. */
class ToolchainTest {
    @TempDir
    Path dir;

    private String assemblerOutput;

    @BeforeEach
    void assembleTheExample() throws Exception {
        assemblerOutput = ProgramRunner.assemble(dir, "sum.vm252", ProgramRunner.SUM_SOURCE);
    }

    @Test
    void assemblingWritesTheObjectCodeSilently() throws Exception {
        // A valid source makes the assembler print nothing at all.
        assertEquals("", assemblerOutput);
        byte[] object = Files.readAllBytes(dir.resolve("sum.vm252obj"));
        // After the 20-byte header: INPUT, STORE 8, INPUT, ADD 8, OUTPUT, STOP, DATA 0.
        assertArrayEquals(
            new byte[] {(byte) 0xf0, 0x20, 0x08, (byte) 0xf0, 0x40, 0x08, (byte) 0xf4, (byte) 0xfc, 0, 0},
            Arrays.copyOfRange(object, 20, 30));
    }

    @Test
    void runningPrintsTheSumOfTheInputs() throws Exception {
        String output = ProgramRunner.run(dir, "3\n4\n", "VM252run", "sum.vm252obj");
        assertTrue(output.contains("OUTPUT: 7"), output);
    }

    @Test
    void dumpingShowsCodeLineMapLabelsAndContentMap() throws Exception {
        String output = ProgramRunner.run(dir, "", "VM252dmp", "sum.vm252obj");
        // One-byte INPUT, OUTPUT and STOP and two-byte STORE and ADD put STOP at 7 and x at 8, and
        // DATA fills both bytes 8 and 9.
        for (String expected : new String[] {
                "address 1: STORE 8", "address 7: STOP", "address 8: DATA 0", "name: sum.vm252",
                "line 1: address 0", "line 6: address 7", "x: address 8",
                "address 7: code", "address 8: data", "address 9: data"}) {
            assertTrue(output.contains(expected + "\n"), expected + " missing from\n" + output);
        }
    }

    @Test
    void aStrippedFileEndingInHalfAnInstructionIsDumpedToTheEnd() throws Exception {
        // DATA -3840 is f1 00: read as instructions, an INPUT and then a LOAD without its second byte.
        ProgramRunner.assemble(dir, "half.vm252", "STOP\nDATA -3840\n");
        // With the content map gone, the dump decodes every byte as an instruction and prints an
        // empty entry for the cut-off LOAD at address 2.
        ProgramRunner.run(dir, "", "VM252strip", "half.vm252obj");
        String dump = ProgramRunner.run(dir, "", "VM252dmp", "half.vm252obj");
        assertTrue(dump.contains("address 1: INPUT\naddress 2: \n"), dump);
        assertTrue(dump.endsWith("Byte-content map:\nnone\n"), dump);
    }

    @Test
    void strippingLeavesARunnableStrippedFile() throws Exception {
        // Stripping works silently, and the symbolic information it removes is not needed to run
        // the program.
        assertEquals("", ProgramRunner.run(dir, "", "VM252strip", "sum.vm252obj"));
        String dump = ProgramRunner.run(dir, "", "VM252dmp", "sum.vm252obj");
        assertTrue(dump.contains("this object file is stripped"), dump);
        assertTrue(dump.contains("Symbolic address information:\nnone"), dump);
        String output = ProgramRunner.run(dir, "3\n4\n", "VM252run", "sum.vm252obj");
        assertTrue(output.contains("OUTPUT: 7"), output);
    }
}
