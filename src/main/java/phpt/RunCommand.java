package phpt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Runs a script with a command, such as the php build under test.
 *
 */
public final class RunCommand {

    /** The size of the read block */
    private static final int READ_BLOCK_SIZE = 1024;

    private String command;

    /**
     * @param command
     *            - the command that runs a script, such as php
     */
    public RunCommand(String command) {
        this.command = command;
    }

    /**
     * Runs "command fileName".
     *
     * @param fileName
     *            - the script to run
     * @param charSet
     *            - character set of the output
     * @return output lines, stdout and stderr together
     * @throws StopBuildDisasterException
     *             if the command cannot be run
     */
    public String[] run(String fileName, Charset charSet)
            throws StopBuildDisasterException {
        try {
            Process process = new ProcessBuilder(command, fileName)
                    .redirectErrorStream(true).start();
            return readOutput(process, charSet);
        } catch (IOException exception) {
            System.err.println("Exception running command [" + command + " "
                    + fileName + "] " + exception);
            throw new StopBuildDisasterException(exception);
        }
    }

    /**
     * Reads the output of a process to its end.
     *
     * @param process
     *            - process with stderr redirected into stdout
     * @param charSet
     *            - character set of the output
     * @return output lines, newlines normalized and the whole trimmed
     * @throws IOException
     */
    static String[] readOutput(Process process, Charset charSet)
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = process.getInputStream();
        byte[] buffer = new byte[READ_BLOCK_SIZE];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        inputStream.close();
        String output = new String(outputStream.toByteArray(), charSet);
        return output.replace("\r\n", "\n").trim().split("\n");
    }
}
