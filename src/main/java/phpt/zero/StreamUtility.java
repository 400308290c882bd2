/*
 * Closes an input and an output stream independently: a null stream is skipped, and an IOException
 * from closing one is printed to stderr and swallowed.
 */
package phpt.zero;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 *
 */
public final class StreamUtility {

    /* utility class, not instantiable */
    private StreamUtility() {
    }

    /**
     * Closes each stream that is not null.
     *
     * @param inputStream
     * @param outputStream
     */
    public static void closeStreams(InputStream inputStream,
            OutputStream outputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException exception) {
            System.err.println("Exception closing input stream " + exception);
        }
        // This is a separate try block, so a failure closing the input stream cannot leave the
        // output stream open.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException exception) {
            System.err.println("Exception closing output stream " + exception);
        }
    }
}
