/*
 * Turns command-line options into a configured TestManager, runs the tests it collects, and maps
 * the outcome to the process exit code: 0 when the manager still reports success, 1 when a test
 * failed or a StopBuildDisasterException ended the run, and 2 when the arguments are unusable,
 * after printing USAGE. createTestManager reads the arguments in a single pass. Flags stand alone,
 * while every other option consumes the argument after it as its value. Tests are added only after
 * the directories, flags and overrides are set on the manager.
 */
package phpt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the PHPT tests that its arguments name on the chosen build.
 *
 */
public final class RunTests {

    /**
     * The "..." after -ini means it may be repeated; each occurrence is collected into the
     * overrides list in order.
     */
    private static final String USAGE = "Usage: RunTests -phpt DIR -artifacts DIR"
            + " [-build NAME] [-suites LIST] [-threads N] [-output FILE]"
            + " [-config FILE] [-ini NAME=VALUE]... [-recurse] [-queued]"
            + " [-queuedonly] [-debug] [-ignoreexceptions]";

    /* not instantiable */
    private RunTests() {
    }

    /**
     * Runs all tests; the exit code is 0 only when all of them passed.
     *
     * @param arguments
     *            - command line arguments, see USAGE
     */
    public static void main(String[] arguments) {
        try {
            ConsoleUtility.configureConsole();
            TestManager testManager = createTestManager(arguments);
            // A null manager means a bad argument or a missing required directory; exit code 2
            // keeps this apart from a failed run, and since System.exit does not return,
            // runAllTests never sees null.
            if (testManager == null) {
                System.err.println(USAGE);
                System.exit(2);
            }
            testManager.runAllTests();
            // PhptTest.runTest clears the manager's success flag when a test fails without an
            // XFAIL section, which turns the exit code into 1.
            System.exit(testManager.isSuccess() ? 0 : 1);
        } catch (StopBuildDisasterException exception) {
            // A disaster thrown during setup or during the run also ends with exit code 1, after
            // its message on stderr.
            System.err.println("Build stopped: " + exception);
            System.exit(1);
        }
    }

    /**
     * Sets up a test manager from the command line.
     *
     * @param arguments
     *            - command line arguments
     * @return the test manager, or null if an argument is bad
     * @throws StopBuildDisasterException
     */
    private static TestManager createTestManager(String[] arguments)
            throws StopBuildDisasterException {
        String phptDirectory = null;
        String artifactsDirectory = null;
        String buildName = null;
        String suites = null;
        String output = null;
        String configurationFile = null;
        // Without -threads one worker is used, and each flag stays off unless given.
        int threadCount = 1;
        List<String> overrides = new ArrayList<String>();
        boolean recurse = false;
        boolean queued = false;
        boolean queuedOnly = false;
        boolean debug = false;
        boolean ignoreExceptions = false;

        for (int index = 0; index < arguments.length; index++) {
            String argument = arguments[index];
            if (argument.equals("-recurse")) {
                recurse = true;
            } else if (argument.equals("-queued")) {
                queued = true;
            } else if (argument.equals("-queuedonly")) {
                queuedOnly = true;
            } else if (argument.equals("-debug")) {
                debug = true;
            } else if (argument.equals("-ignoreexceptions")) {
                ignoreExceptions = true;
            } else if (++index >= arguments.length) {
                System.err.println("Missing value or unknown argument: " + argument);
                return null;
            } else if (argument.equals("-phpt")) {
                phptDirectory = arguments[index];
            } else if (argument.equals("-artifacts")) {
                artifactsDirectory = arguments[index];
            } else if (argument.equals("-build")) {
                buildName = arguments[index];
            } else if (argument.equals("-suites")) {
                suites = arguments[index];
            } else if (argument.equals("-output")) {
                output = arguments[index];
            } else if (argument.equals("-config")) {
                configurationFile = arguments[index];
            } else if (argument.equals("-ini")) {
                overrides.add(arguments[index]);
            } else if (argument.equals("-threads")) {
                // A value such as "2x" stops parsing with null; an integer is passed on without a
                // range check here.
                try {
                    threadCount = Integer.parseInt(arguments[index]);
                } catch (NumberFormatException exception) {
                    System.err.println("Not a number of threads: " + arguments[index]);
                    return null;
                }
            } else {
                // An unknown option that has a following argument ends here, having already
                // consumed that argument.
                System.err.println("Unknown argument: " + argument);
                return null;
            }
        }
        // Only -phpt and -artifacts are required; every other setting keeps its default.
        if (phptDirectory == null || artifactsDirectory == null) {
            System.err.println("-phpt and -artifacts are required");
            return null;
        }

        TestManager testManager = new TestManager();
        // The HTTP strategies read the debug flag when the build name makes them.
        testManager.setDebug(debug);
        if (buildName != null) {
            testManager.setBuildName(buildName);
        }
        testManager.setIgnoreExceptions(ignoreExceptions);
        testManager.setPhptDirectory(phptDirectory);
        testManager.setArtifactsDirectory(artifactsDirectory);
        testManager.setConfigurationFile(configurationFile);
        testManager.setRecurse(recurse);
        // -queued runs queued and mandatory tests, while -queuedonly runs the queued ones and
        // turns the mandatory ones off: with "-queuedonly", queued is true and mandatory is false.
        testManager.setRunQueuedTests(queued || queuedOnly);
        testManager.setRunMandatoryTests(!queuedOnly);
        testManager.getThreadTracker().setThreadCount(threadCount);
        // Overrides are handed over only when at least one -ini was given.
        if (!overrides.isEmpty()) {
            testManager.setConfigurationOverrides(overrides);
        }
        // With -suites only the named suites decide the tests; otherwise every test found under
        // the PHPT directory is added.
        if (suites != null) {
            testManager.addTestSuites(suites);
        } else {
            testManager.addTestsFromDirectory(new File(testManager.getPhptDirectory()));
        }
        if (output != null) {
            testManager.setOutputFileName(output);
        }
        return testManager;
    }
}
