package phpt;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import phpt.config.Environment;

/**
 * Provides methods to write output to console and a log file.
 *
 */
public final class ConsoleUtility {

    /* utility class, not instantiable */
    private ConsoleUtility() {
    }

    /**
     * Method that writes both System.out and System.err to a common file as
     * well as sending data to console.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public static void configureConsole() throws StopBuildDisasterException {
        try {
            // Append mode keeps earlier runs' logs. The relative name resolves against the working
            // directory.
            FileOutputStream fileOutputStream =
                    new FileOutputStream(Environment.CONSOLE_OUTPUT_FILE, true);
            // System.out and System.err share one FileOutputStream, so their output interleaves in
            // a single log.
            System.setOut(new ConsoleFileOutputStream(System.out,
                    fileOutputStream));
            System.setErr(new ConsoleFileOutputStream(System.err,
                    fileOutputStream));
        } catch (FileNotFoundException exception) {
            // On failure the streams have not been replaced yet, so this goes only to the original
            // System.err.
            System.err.println("Exception creating output stream!");
            exception.printStackTrace();
            throw new StopBuildDisasterException(exception);
        }
    }
}
