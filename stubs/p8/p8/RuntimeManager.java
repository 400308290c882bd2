/*
 * Stand-in for the P8 engine's runtime manager: the engine that runs PHP inside
 * the JVM cannot be had, so each script is run by Debian's php (php-cli) with
 * the runtime's options. It keeps no cookies.
 */
package p8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A runtime, made with its engine options such as "-d", "name=value". */
public class RuntimeManager {

    private final List<String> options;

    public RuntimeManager(List<String> options) {
        this.options = options;
    }

    /**
     * Starts the script, its stderr merged into its stdout.
     *
     * @param fileName the script to run
     * @param configurationFile php.ini to use, or null for php's own
     * @return the running process
     * @throws IOException if php cannot be started
     */
    public Process run(String fileName, String configurationFile) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add("php");
        if (configurationFile != null) {
            command.add("-c");
            command.add(configurationFile);
        }
        command.addAll(options);
        command.add(fileName);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** No cookies are kept, so there are none to clear. */
    public void clearCookies() {
    }
}
