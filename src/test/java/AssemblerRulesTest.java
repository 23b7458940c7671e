/*
 * Checks the VM252asm assembler as a separate process. Each test writes a source file into a fresh
 * temporary directory and assembles it through ProgramRunner. It then checks the printed errors or
 * warnings and, where assembly succeeds, the VM252dmp listing of the object file. Failed
 * assemblies must leave no .vm252obj file behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The assembly language's rules and the assembler's error paths. */
class AssemblerRulesTest {
    @TempDir
    Path dir;

    @Test
    void everyLineWithASyntaxErrorIsReportedAndNoObjectFileIsWritten() throws Exception {
        String output = ProgramRunner.assemble(dir, "bad.vm252", "INPUT\nLOAD 5\nSTOP\nSTORE\nOUTPUT 1");
        String[] lines = output.split("\n");
        // Exactly three errors come out, so the assembler keeps going past the first bad line
        // instead of stopping there.
        assertEquals(3, lines.length, output);
        assertTrue(lines[0].startsWith("Error line 2 column 6: "), output);
        assertTrue(lines[1].startsWith("Error line 4 column 6: "), output);
        assertTrue(lines[2].startsWith("Error line 5 column 8: "), output);
        assertFalse(Files.exists(dir.resolve("bad.vm252obj")));
    }

    @Test
    void anUndefinedLabelIsReportedWithItsLineAndNoObjectFileIsWritten() throws Exception {
        String output = ProgramRunner.assemble(dir, "undefined.vm252", "INPUT\n\nJUMP nowhere\nSTOP\n");
        assertTrue(output.startsWith("Error line 3: "), output);
        assertTrue(output.contains("nowhere"), output);
        assertFalse(Files.exists(dir.resolve("undefined.vm252obj")));
    }

    @Test
    void withoutASourceFileTheUsageIsPrinted() throws Exception {
        assertEquals("Usage:  java -cp VM252.jar VM252asm source_file_name\n",
            ProgramRunner.run(dir, "", "VM252asm"));
    }

    @Test
    void operandsOutOfRangeAreTruncatedWithOneWarningEach() throws Exception {
        // SET operands wrap modulo 4096 and DATA values modulo 65536: 3000 - 4096 = -1096 and
        // 70000 - 65536 = 4464, while -2048 and -32768 are the lowest in-range values and draw no
        // warning.
        String output = ProgramRunner.assemble(dir, "wide.vm252", "SET 3000\nSET -2048\nDATA 70000\nDATA -32768\n");
        String[] lines = output.split("\n");
        assertEquals(2, lines.length, output);
        assertTrue(lines[0].startsWith("Warning line 1: "), output);
        assertTrue(lines[1].startsWith("Warning line 3: "), output);
        String dump = ProgramRunner.run(dir, "", "VM252dmp", "wide.vm252obj");
        assertTrue(dump.contains("address 0: SET -1096\naddress 2: SET -2048\n"
            + "address 4: DATA 4464\naddress 6: DATA -32768\n"), dump);
    }

    @Test
    void labelsMnemonicsAndLinesFollowTheLanguageRules() throws Exception {
        // Lower-case mnemonics, a forward reference, blank and label-only lines, a label defined
        // twice (its later address wins), tabs, and a last line without its newline.
        String source = "start:\n\tjump end\nx: data -2\n\nx:\nend: Set -5\n\tstop";
        assertEquals("", ProgramRunner.assemble(dir, "rules.vm252", source));
        String dump = ProgramRunner.run(dir, "", "VM252dmp", "rules.vm252obj");
        for (String expected : new String[] {
                "address 0: JUMP 4\naddress 2: DATA -2\naddress 4: SET -5\naddress 6: STOP\n",
                "line 2: address 0\nline 6: address 4\nline 7: address 6\n\n",
                "start: address 0\nx: address 4\nx: address 4\nend: address 4\n"}) {
            assertTrue(dump.contains(expected), expected + " missing from\n" + dump);
        }
    }
}
