import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one of the toolchain's programs as a user would, in a JVM of its own: the assembler keeps
 * its state in statics that are never reset, so each assembly needs a fresh JVM.
 */
final class ProgramRunner {
    /** The README's example: reads two numbers and prints their sum. */
    static final String SUM_SOURCE =
        "        INPUT\n" +
        "        STORE x\n" +
        "        INPUT\n" +
        "        ADD x\n" +
        "        OUTPUT\n" +
        "        STOP\n" +
        "x:      DATA 0\n";

    private ProgramRunner() {
    }

    /** Runs mainClass in directory with the given standard input; returns stdout and stderr together. */
    static String run(Path directory, String input, String mainClass, String... arguments)
            throws IOException, InterruptedException {
        // The test JVM's own java binary and class path, so the toolchain classes under test are
        // the ones run.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(arguments));
        // Running in directory makes relative file names resolve there; stderr is merged so error
        // messages are returned too.
        Process process = new ProcessBuilder(command).directory(directory.toFile())
            .redirectErrorStream(true).start();
        // Closing stdin gives the program end of input, so one that reads past the given lines
        // does not wait forever.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // At most a mebibyte is read, so a program that prints without end fails its test.
        String output = new String(process.getInputStream().readNBytes(1 << 20), StandardCharsets.UTF_8);
        // readNBytes returns at end of output or at the cap; a program still running after the cap
        // is killed here so waitFor returns.
        process.destroyForcibly();
        process.waitFor();
        return output;
    }

    /** Writes source to directory/name and assembles it; returns what the assembler printed. */
    static String assemble(Path directory, String name, String source)
            throws IOException, InterruptedException {
        Files.writeString(directory.resolve(name), source);
        return run(directory, "", "VM252asm", name);
    }
}
