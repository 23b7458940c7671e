import melbetix.CodeGeneration;

import seltavan.ParseInformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The <tt>VM252asm</tt> program takes a source file name as its only
 * command-line argument.  If the referenced file contains no assembler syntax
 * errors and no undefined symbol references then it generates a VM252
 * executable object file, named after the source file, stored on disk.
 * Otherwise it prints one or more error
 * messages on standard error and does not generate an object file.
 */
public class VM252asm {
    /**
     * Assigns and parses the given command-line argument and,
     * if then appropriate, executes an assembler pass to generate a
     * VM252 executable object file.
     * @param arg The command-line argument.
     *
     */
    public static void main(String[] arg) {
        /* Ensure that an assembly source-file name is given on the
         * command line.
         */
        if (arg.length!=1) {
            // Any argument count other than exactly one, including none, prints usage and produces
            // no object file.
            System.err.println("Usage:  java -cp VM252.jar VM252asm source_file_name");
        } else {
            // Save the source file name.
            String sourceFileName = arg[0];

            // Set source filename for the code-generation module.
            CodeGeneration.setSourceFileName(sourceFileName);
        
            // Parse phase 01 of the assembler on the source file.
            try (
                java.io.InputStreamReader phase01Source =
                    new java.io.InputStreamReader(
                        new java.io.FileInputStream(
                            new java.io.File(sourceFileName)
                        )
                    )
                ) {
                // Phase 01 reads the whole source file once; phases 02 and 03 each reopen it, so
                // the file must still be readable after this pass ends.
                Phase01AssemblerParser myAssemblerParser =
                    new Phase01AssemblerParser(
                        new Phase01AssemblerLexicalAnalyzer(phase01Source)
                    );
                    // Level 0 is passed before parsing so that this first pass runs with that
                    // debug setting.
                    myAssemblerParser.setDebugLevel(0);
                    
                    // Check for syntax errors and parse phase 02.
                    try {
                        // Phase 02 runs only if the parse returns true and phase 01 recorded no
                        // error; a clean parse result alone is not enough.
                        if (myAssemblerParser.parse() &&
                            !ParseInformation.phase01ErrorOccurred()) {

                            // Parse phase 02 of the assembler on the source file.
                            try (
                                java.io.InputStreamReader phase02Source =
                                    new java.io.InputStreamReader(
                                        new java.io.FileInputStream(
                                            new java.io.File(sourceFileName)
                                        )
                                    )
                                ) {
                                new Phase02AssemblerParser(
                                    new Phase02AssemblerLexicalAnalyzer(phase02Source)
                                ).parse();
                            }

                            // Generate the object file or an appropriate error message.
                            if (!ParseInformation.phase02ErrorOccurred()) {
                                /* Since the translation succeeded, try to open the
                                 * object file.
                                 */
                                int lastDotIndex =
                                    sourceFileName.lastIndexOf('.');
                                // The slash index guards against a dot in a directory name. For
                                // "dir.v/prog", the dot at 3 is before the slash at 5, so
                                // ".vm252obj" is appended to the whole name.
                                int lastSlashIndex =
                                    sourceFileName.lastIndexOf('/');
                                String objectFileName;
                                // With no dot at all, lastIndexOf returns -1 and the full name is
                                // kept as the stem.
                                if (lastDotIndex==-1 ||
                                    lastDotIndex<lastSlashIndex) {
                                    objectFileName = sourceFileName+".vm252obj";
                                } else {
                                    // The text from the last dot onward is replaced. For
                                    // "prog.vm252" the result is "prog.vm252obj".
                                    objectFileName = sourceFileName.substring(0,lastDotIndex)+".vm252obj";
                                }
                                // The object file is created only after phases 01 and 02 succeed,
                                // so a failed assembly never leaves an object file behind.
                                // try-with-resources closes the file and the third pass's source
                                // even if phase 03 throws.
                                try (
                                    FileOutputStream objectFile = new FileOutputStream(new File(objectFileName));
                                    java.io.InputStreamReader phase03Source =
                                        new java.io.InputStreamReader(
                                            new java.io.FileInputStream(
                                                new java.io.File(sourceFileName)
                                            )
                                        )
                                    ) {
                                        // Generate the object-code file in binary format.
                                        CodeGeneration.setObjectFile(objectFile);
                                        // Phase 03 writes its bytes through the stream that
                                        // setObjectFile was given just above, so that call must
                                        // come first.
                                        Phase03AssemblerParser myPhase03AssemblerParser = 
                                            new Phase03AssemblerParser(
                                                new Phase03AssemblerLexicalAnalyzer(phase03Source)
                                            );
                                        // The line counter is reset to 1 before the third pass so
                                        // that the line numbers recorded during code generation
                                        // match the source again.
                                        ParseInformation.setSourceLineNumber(1);
                                        myPhase03AssemblerParser.parse();
                                } catch (FileNotFoundException e) {                                    
                                    // An object file that cannot be created is reported here; this
                                    // is not treated as a source-file error.
                                    System.err.println("Couldn't open object code file "+objectFileName);
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Read failures during phase 01, 02 or 03 are all caught here, because
                        // this catch encloses every pass.
                        System.err.println("Lexical analyzer couldn't read from source file");
                    }
            } catch (FileNotFoundException e) {
                // Only a failure to open the source for phase 01 reaches here. A
                // FileNotFoundException in a later pass is an IOException and is caught by the
                // inner handler first.
                System.err.println("Couldn't open source file");
            } catch (IOException e) {
                // Only closing the first pass's source can fail here.
                System.err.println("Lexical analyzer couldn't read from source file");
            }
        }
    }
}
