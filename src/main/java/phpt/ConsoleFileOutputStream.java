package phpt;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Class that allows output to both console and file at the same time.
 *
 */
public class ConsoleFileOutputStream extends PrintStream {

    private PrintStream fileOutputStream = null;

    /**
     * Extends existing PrintStream with effect of writing to an additional file.
     *
     * @param originalPrintStream The original stream to write to.
     * @param fileOutputStream File to write to.
     */
    public ConsoleFileOutputStream(PrintStream originalPrintStream,
            FileOutputStream fileOutputStream) {
        // The console stream keeps receiving everything.
        super(originalPrintStream);
        // The same bytes also go to the file, in the same order, after the console gets them.
        this.fileOutputStream = new PrintStream(fileOutputStream);
    }

    /* override superclass method */
    public void close() {
        // Both targets are closed. When two wrappers share one file stream, closing either one
        // closes the file for both.
        super.close();
        fileOutputStream.close();
    }

    /* override superclass method */
    public void flush() {
        super.flush();
        fileOutputStream.flush();
    }

    /* override superclass method */
    public void write(byte[] buffer, int offset, int length) {
        super.write(buffer, offset, length);
        fileOutputStream.write(buffer, offset, length);
    }

    /* override superclass method */
    public void write(int data) {
        super.write(data);
        fileOutputStream.write(data);
    }
}
