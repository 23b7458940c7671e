/*
 * Drives VM252dbg on the assembled sum example by feeding a whole command script to standard input
 * and matching fragments of the combined output in order. Each test starts from a fresh directory
 * in which the example has been assembled first.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VM252dbg on the README's example. */
class DebuggerTest {
    @TempDir
    Path dir;

    @BeforeEach
    void assembleTheExample() throws Exception {
        ProgramRunner.assemble(dir, "sum.vm252", ProgramRunner.SUM_SOURCE);
    }

    private String debug(String commands) throws Exception {
        return ProgramRunner.run(dir, commands, "VM252dbg", "sum.vm252obj");
    }

    /**
     * Each fragment is searched for only after the end of the previous match, so fragments must
     * appear in the given order without overlapping.
     */
    private static void assertInOrder(String output, String... expected) {
        int from = 0;
        for (String text : expected) {
            int at = output.indexOf(text, from);
            assertTrue(at >= 0, text + " missing after offset " + from + " of\n" + output);
            from = at + text.length();
        }
    }

    @Test
    void aSessionStopsAtASourceLineAltersTheAccumulatorAndSteps() throws Exception {
        String output = debug("oi\nbl 4\nr\n3\n4\ns\naa 10\nn\ns\nq\n");
        assertInOrder(output,
            "[Addr    1] STORE x\n", "[Addr    8] x: 0\n",
            "Hit breakpoint at address 4",
            "ACC = 4\n    PC = 4\n    Next instruction - ADD x\n",
            "ACC = 13\n    PC = 6\n    Next instruction - OUTPUT\n");
    }

    @Test
    void objectCodeLargerThanMemoryIsDisplayedToTheEndOfMemory() throws Exception {
        // 4097 two-byte words make 8194 bytes, more than the addresses up to 8191 that the three
        // displays may show.
        ProgramRunner.assemble(dir, "big.vm252", "DATA 0\n".repeat(4097));
        String output = ProgramRunner.run(dir, "ob\nod\noi\nq\n", "VM252dbg", "big.vm252obj");
        assertInOrder(output, "[Addr 8180] 00 ", "[Addr 8180] 0000 ", "[Addr 8190] 0\n", "(h for help): ");
        assertFalse(output.contains("[Addr 8192]"), output);
    }

    @Test
    void wrongArgumentsAndUnknownCommandsAreReported() throws Exception {
        // The final step must still show PC = 0, so none of the rejected commands moved the
        // program.
        String output = debug("ap 9000\naa foo\nbl 99\nxyz 1 2\ns\n");
        assertInOrder(output,
            "Not a valid memory address - 9000\n",
            "Not a valid integer - foo\n",
            "No executable code for source line 99\n",
            "No such command as xyz\n",
            "PC = 0\n");
    }
}
