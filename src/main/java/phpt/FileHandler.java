package phpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * FileHandler performs various file read/write operations.
 *
 */
public final class FileHandler {

    /* utility class, not instantiable */
    private FileHandler() {
    }

    /**
     * Reads the contents of a single file and forms a String array.
     * Windows newlines are normalized to Unix newlines before splitting.
     *
     * @param fileName Name of the file to read.
     * @return String[] of file contents.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public static String[] readFile(String fileName)
            throws StopBuildDisasterException {
        // Checked only when assertions are enabled.
        assert fileName != null;
        Charset charSet = determineCharset(fileName);
        return readFile(fileName, charSet);
    }

    /**
     * Reads the contents of a single file with the specified charset and forms a String array.
     * Windows newlines are normalized to Unix newlines before splitting.
     *
     * @param fileName Name of the file to read.
     * @param charSet Character set to be used to read the file.
     * @return String[] of file contents.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public static String[] readFile(String fileName, Charset charSet)
            throws StopBuildDisasterException {
        try {
            File inputFile = new File(fileName);
            // The file size is cast to int and read with a single read call.
            int inputFileLength = (int) inputFile.length();
            byte[] fileContents = new byte[inputFileLength];
            String characterSetName = charSet.name();
            FileInputStream fileInputStream = new FileInputStream(fileName);
            fileInputStream.read(fileContents, 0, inputFileLength);
            String contents = new String(fileContents, characterSetName);
            fileInputStream.close();
            // Only CRLF is normalized, so a lone CR stays in the line. split drops trailing empty
            // strings, so trailing blank lines vanish. An empty file gives [""].
            return contents.replace("\r\n", "\n").split("\n");
        } catch (IOException exception) {
            System.err.println("Unable to read from file: " + fileName);
            exception.printStackTrace();
            throw new StopBuildDisasterException(exception);
        }
    }

    /**
     * Writes the contents of a String array to a file.
     *
     * @param fileName Name of file to write to.
     * @param contents Contents to write to the file.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public static void writeFile(String fileName, String[] contents)
            throws StopBuildDisasterException {
        assert fileName != null;
        Charset charSet = determineCharset(fileName);
        writeFile(fileName, contents, charSet);
    }

    /**
     * Writes the contents of a String array to a file using the specified character set.
     *
     * @param fileName Name of file to write to.
     * @param contents Contents to write to the file.
     * @param charSet Character set to use when writing to disk.
     * @exception StopBuildDisasterException if exception occurs.
     */
    public static void writeFile(String fileName, String[] contents,
            Charset charSet)
            throws StopBuildDisasterException {
        try {
            File directory = new File(fileName).getParentFile();
            // Missing parent directories are created. If that fails, the error shows up when the
            // file is opened.
            if ((directory != null) && !directory.isDirectory()) {
                directory.mkdirs();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(fileName);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, charSet);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            for (int index = 0; index < contents.length; index++) {
                bufferedWriter.write(contents[index]);
                // Every line, including the last, ends with '\n'. Reading it back with readFile
                // returns the same lines, minus any trailing empty ones.
                bufferedWriter.write('\n');
            }
            bufferedWriter.close();
        } catch (IOException exception) {
            System.err.println("Unable to write to file: " + fileName);
            exception.printStackTrace();
            throw new StopBuildDisasterException(exception);
        }
    }

    /**
     * Method to determine what character set to use when handling the specified file.
     * Currently hard-coded.
     *
     * @param fileName Name of file to read character set of
     * @return Charset object that identifies the character set.
     */
    public static Charset determineCharset(String fileName) {
        // Every file uses ISO-8859-1 whatever its name. Each byte maps to one character, so any
        // byte sequence decodes without error.
        return Charset.forName("ISO-8859-1");
    }

    /**
     * Trims a string array by converting it to a newline-delimted string and calling trim.
     *
     * @param array Array of strings to be trimmed.
     * @return Trimmed strings.
     */
    public static String[] arrayTrim(String[] array) {
        // Trimming applies to the joined text, so only leading and trailing whitespace of the
        // whole block goes, including blank lines. Inner lines keep their spaces, and all-blank
        // input gives [""].
        return CompareOutput.arrayToString(array).trim().split("\n");
    }
}
