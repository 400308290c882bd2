package phpt;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the start in its own JVM, as a user runs the jar, and starts the
 * servers that stand in for the hosts.
 */
final class Launcher {

    /** Exit code, stdout and stderr of a run */
    static final class Result {
        int exitCode;
        String out;
        String err;
    }

    private Launcher() {
    }

    /** Writes a file of lines, making its directory */
    static File write(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Runs phpt.RunTests in workingDirectory.
     *
     * @param systemProperties -D options for the JVM
     */
    static Result run(File workingDirectory, List<String> systemProperties, String... arguments)
            throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(systemProperties);
        command.add("-cp");
        command.add(new File(RunTests.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getPath());
        command.add("phpt.RunTests");
        command.addAll(Arrays.asList(arguments));
        File out = new File(workingDirectory, "stdout.txt");
        File err = new File(workingDirectory, "stderr.txt");
        Process process = new ProcessBuilder(command).directory(workingDirectory)
                .redirectOutput(out).redirectError(err).start();
        Result result = new Result();
        result.exitCode = process.waitFor();
        result.out = read(out);
        result.err = read(err);
        return result;
    }

    /** Starts a server and waits until it accepts connections on 127.0.0.1:port */
    static Process startServer(int port, Map<String, String> environment, File log, String... command)
            throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
        builder.environment().putAll(environment);
        Process server = builder.start();
        for (int tries = 0; tries < 100; tries++) {
            try {
                new Socket("127.0.0.1", port).close();
                return server;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new IOException("Server did not start: " + Arrays.toString(command));
    }

    static void stop(Process server) throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }
}
