package phpt;

import java.io.IOException;
import java.util.Arrays;

import p8.RuntimeManager;

/**
 * Runs scripts in a P8 engine runtime created with the configuration's "-d"
 * options.
 *
 */
public final class ScriptExecutor {

    private RuntimeManager runtimeManager;

    /**
     * Creates the engine runtime.
     *
     * @param commandLine
     *            - engine options, such as "-d", "name=value"
     */
    public ScriptExecutor(String[] commandLine) {
        runtimeManager = new RuntimeManager(Arrays.asList(commandLine));
    }

    /**
     * Runs a script in the runtime.
     *
     * @param isDebug
     *            - true to log the script being run
     * @param fileName
     *            - the script to run
     * @param phptTest
     *            - the test the script belongs to
     * @return output lines, as RunCommand returns them
     * @throws StopBuildDisasterException
     */
    public String[] run(boolean isDebug, String fileName, PhptTest phptTest)
            throws StopBuildDisasterException {
        if (isDebug) {
            System.out.println("Running script [" + fileName + "]");
        }
        try {
            Process process = runtimeManager.run(fileName, phptTest
                    .getTestManager().getConfigurationFile());
            return RunCommand.readOutput(process, FileHandler
                    .determineCharset(fileName));
        } catch (IOException exception) {
            System.err.println("Exception running script [" + fileName + "] "
                    + exception);
            throw new StopBuildDisasterException(exception);
        }
    }

    /** Clears the cookies of the runtime's session */
    public void clearCookies() {
        runtimeManager.clearCookies();
    }

    /** Releases the runtime */
    public void dispose() {
        runtimeManager = null;
    }

    public RuntimeManager getRuntimeManager() {
        return runtimeManager;
    }
}
