package phpt;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import phpt.cics.CicsServerController;
import phpt.strategy.CicsBuildStrategy;
import phpt.strategy.P8Strategy;
import phpt.strategy.PhpStrategy;
import phpt.strategy.RemoteStrategy;
import phpt.strategy.TestStrategy;
import phpt.strategy.ZeroStrategy;

/**
 * Manage running PHP tests as "units" (PHPUnit files are not phpt files!).
 *
 */

final public class TestManager {

    /** Current configuration */

    private String currentConfiguration = new String();

    /** Factory that spawn ScriptExecutors */
    private ExecutorFactory executorFactory = new ExecutorFactory();

    /**
     * Location of all artifacts created during the build (logs, patches,
     * results etc)
     */
    private String artifactsDirectory = null;

    /** Set to true to continue when an exception occurs */
    private boolean ignoreExceptions = false;

    /** Location of all the tests */
    private String phptDirectory = null;

    /** Type of test strategy we are using */
    private BuildType buildType = BuildType.OneP8;

    /** Name of build type we are testing */
    private String buildName = null;

    /** Name of configuration file - normally php.ini */
    private String configurationFile;

    /** True if debugging */
    private boolean debug = false;

    /** Executors that are currently running */
    private HashMap<Long, ScriptExecutor> runtimeInstances;

    /** Set to false if the build has not been a success */
    private volatile boolean success = true;

    /** Set to true to recurse directories when scanning for tests */
    private boolean recurse = false;

    /** Set to true to stop the build when it next gets the opportunity */
    private volatile boolean stopBuild = false;

    /** Optional - used to start and stop external servers */
    private ServerController serverController = null;

    /**
     * A search path that can be used to locate include files, scripts and so
     * forth
     */
    private SearchPath searchPath = new SearchPath(this);
    private ThreadTracker threadTracker = new ThreadTracker(this);
    private TestStrategy testStrategy = null;
    private boolean runMandatoryTests = true;
    private boolean runQueuedTests = false;
    private List<String> configurationOverrides = null;
    private static final String DEFAULT_TESTSUITE = "default";
    private static final String DEFAULT_RELATIVE_PATH = new String();
    /**
     * The default configuration key; test configuration keys must differ from it.
     */
    private static final String DEFAULT_CONFIGURATION_KEY = new String();

    /** Map of all test suites by file name */
    private Map<String, TestSuite> testSuites = new LinkedHashMap<String, TestSuite>();

    /** Map of all tests by their file name */
    private Map<String, PhptTest> tests = new LinkedHashMap<String, PhptTest>();

    /** Map of all pending modules to run keyed by their file name */
    private Map<String, TestSuite> pendingTestSuites = new LinkedHashMap<String, TestSuite>();

    /** Sets up the strategy for the default build type */
    public TestManager() {
        // Ensures a strategy exists for the default OneP8 build before any setter is called.
        setBuildName(buildType.toString());
        runtimeInstances = new HashMap<Long, ScriptExecutor>();
    }

    /** @return the currentConfiguration */
    public String getCurrentConfiguration() {
        return currentConfiguration;
    }

    /**
     * @param currentConfiguration
     *            the currentConfiguration to set
     */
    public void setCurrentConfiguration(String currentConfiguration) {
        this.currentConfiguration = currentConfiguration;
    }

    /**
     * @return the serverController
     */
    public ServerController getServerController() {
        return serverController;
    }

    /**
     * @param serverController
     *            the serverController to set
     */
    public void setServerController(ServerController serverController) {
        this.serverController = serverController;
    }

    public ThreadTracker getThreadTracker() {
        return threadTracker;
    }

    public boolean getStopBuild() {
        return stopBuild;
    }

    public void stopBuild() {
        // Success is cleared before the stop flag. Both fields are volatile, so a thread that sees
        // stopBuild set also sees the failure.
        setSuccess(false);
        stopBuild = true;
    }

    public Map<String, TestSuite> getSuites() {
        return testSuites;
    }

    public Map<String, TestSuite> getPendingSuites() {
        return pendingTestSuites;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isIgnoreExceptions() {
        return ignoreExceptions;
    }

    public void setIgnoreExceptions(boolean ignoreExceptions) {
        this.ignoreExceptions = ignoreExceptions;
    }

    public ExecutorFactory getExecutorFactory() {
        return executorFactory;
    }

    /**
     * Name of configuration file
     * 
     * @return Configuration file name
     */
    public String getConfigurationFile() {
        return configurationFile;
    }

    /**
     * Set configuration file - note most current build environments only
     * support one configuration file, the php.ini file.
     * 
     * @param name
     */
    public void setConfigurationFile(String name) {
        configurationFile = name;
    }

    /** Name of build we are testing (SAPI) */
    public String getBuildName() {
        return buildName;
    }

    /**
     * Specify the build type we are testing
     * 
     * @param buildName
     *            - name of the build type, selects the test strategy
     */
    public void setBuildName(String buildName) {
        this.buildName = buildName;
        // If the name matches none of the listed types, the previous strategy stays in place. Only
        // Cics replaces the server controller; other types keep whatever controller was already
        // set.
        buildType = BuildType.getBuildType(buildName);
        if (buildType == BuildType.PHP) {
            testStrategy = new PhpStrategy(this);
        } else if (buildType == BuildType.Zero) {
            testStrategy = new ZeroStrategy(this);
        } else if (buildType == BuildType.Remote) {
            testStrategy = new RemoteStrategy(this);
        } else if (buildType == BuildType.Cics) {
            testStrategy = new CicsBuildStrategy(this);
            serverController = new CicsServerController();
        } else if (buildType == BuildType.P8) {
            testStrategy = new P8Strategy(this);
        } else if (buildType == BuildType.OneP8) {
            testStrategy = new P8Strategy(this);
        }
    }

    /**
     * TestStrategy defines how the individual tests are run, which SAPI to run,
     * which environment variables and so forth
     * 
     * @return TestStrategy
     */
    public TestStrategy getTestStrategy() {
        return testStrategy;
    }

    public BuildType getBuildType() {
        return buildType;
    }

    /**
     * True if running in debug mode
     * 
     * @return debug mode
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Set true to run in debug mode
     * 
     * @param debug
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Name of the output file of the default test suite */
    public String getOutputFileName() {
        return getDefaultTestSuite().getOutputFileName();
    }

    /**
     * Set list of configuration overrides that are appended to the
     * configuration options `-ddisplay_errors=1` etc and so forth
     */
    public void setConfigurationOverrides(List<String> overrides) {
        this.configurationOverrides = overrides;
    }

    public void setOutputFileName(String output) {
        getDefaultTestSuite().setOutputFileName(output);
    }

    /** Lookup a specific test by its file name */

    public PhptTest getTest(String nameofTest) {
        return tests.get(nameofTest);
    }

    /** Directory holding all the PHPT tests */
    public String getPhptDirectory() {
        return phptDirectory;
    }

    /**
     * Used to specify the name of the directory holding all the PHPT tests.
     * 
     * @param phptDirectory
     * @throws StopBuildDisasterException
     */

    public void setPhptDirectory(String phptDirectory)
            throws StopBuildDisasterException {

        File dir = null;
        try {
            dir = new File(phptDirectory);
            if (!dir.isDirectory()) {
                System.err.println("Path is not a valid directory: "
                        + phptDirectory);
                throw new StopBuildDisasterException(phptDirectory);
            }
            // Stored canonical with a trailing separator so relative test names can be appended
            // directly. On failure the field keeps its previous value and the search path is not
            // updated.
            this.phptDirectory = dir.getCanonicalPath() + File.separator;
        } catch (IOException error) {
            System.err.println("Exception setting PHPT directory ["
                    + phptDirectory + "] " + error);
            error.printStackTrace();
            throw new StopBuildDisasterException(error);
        }
        searchPath.setTestDirectory(this.phptDirectory);
    }

    /**
     * @return the searchPath
     */
    public SearchPath getSearchPath() {
        return searchPath;
    }

    /**
     * @param searchPath
     *            the searchPath to set
     */
    public void setSearchPath(SearchPath searchPath) {
        this.searchPath = searchPath;
    }

    /** Directory holding all the artifacts produced from running tests */
    public String getArtifactsDirectory() {
        return artifactsDirectory;
    }

    /**
     * Used to specify the name of the directory holding all the artifacts
     * produced from running tests. That can be log files, patches, XML files
     * and so forth.
     * 
     * @param artifactsDirectory
     *            - build directory
     * @throws StopBuildDisasterException
     *             Cannot continue - directory does not exist
     */
    public void setArtifactsDirectory(String artifactsDirectory)
            throws StopBuildDisasterException {
        File dir = null;
        try {
            dir = new File(artifactsDirectory);
            if (!dir.isDirectory()) {
                System.err.println("Path is not a valid directory: "
                        + artifactsDirectory);
                throw new StopBuildDisasterException(artifactsDirectory);
            }
            // Canonical with a trailing separator so artifact file names can be appended directly;
            // on failure the previous value is kept.
            this.artifactsDirectory = dir.getCanonicalPath() + File.separator;
        } catch (IOException error) {
            System.err.println("Exception setting artifacts directory ["
                    + artifactsDirectory + "] " + error);
            error.printStackTrace();
            throw new StopBuildDisasterException(error);
        }
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public Map<String, PhptTest> getTests() {
        return tests;
    }

    public void addTestToDefault(String test) throws StopBuildDisasterException {
        getDefaultTestSuite().addTest(test);
    }

    public void addTestToDefault(PhptTest test)
            throws StopBuildDisasterException {
        getDefaultTestSuite().addTest(test);
    }

    /**
     * Adds a PHPT file name to the map of all tests, unless it is already
     * there
     * 
     * @param test
     *            - PHPT test file name
     * @return reference to the test
     */

    public PhptTest addTest(String test) throws StopBuildDisasterException {
        // Duplicate names return the existing instance, so there is at most one PhptTest per file
        // name.
        if (!tests.containsKey(test)) {
            tests.put(test, new PhptTest(test, this));
        }
        return tests.get(test);
    }

    /**
     * Add all test suites - which can use a path separated list
     * 
     * @param suites
     *            - suite file name or directory containing all suites
     * @throws StopBuildDisasterException
     */
    public void addTestSuites(String suites) throws StopBuildDisasterException {
        String suite[] = suites.split(File.pathSeparator);
        for (String current : suite) {
            File file = new File(current);
            if (file.isDirectory()) {
                addSuitesFromDirectory(file);
            } else {
                // Non-directory entries are treated as suite files as given. A repeated name
                // replaces the earlier suite but keeps its position in the map.
                testSuites.put(current, new TestSuite(current, this));
            }
        }
    }

    /**
     * Scan directory and add all .SUITE files to the list
     * 
     * @param dir
     *            Directory with module files in it
     * @throws StopBuildDisasterException
     */

    public void addSuitesFromDirectory(File dir)
            throws StopBuildDisasterException {

        // Only matching suite files in this directory are added here; subdirectories are scanned
        // only when recurse is set.
        String fileNameList[] = dir.list(new FileFilter(".+?\\.suite"));
        for (int index = 0; fileNameList != null && index < fileNameList.length; index++) {

            /* Create the suite */
            String fileName = dir.getPath() + File.separator
                    + fileNameList[index];
            // Keyed by directory path plus file name, so equal names in different directories stay
            // separate.
            testSuites.put(fileName, new TestSuite(fileName, this));
        }
        if (recurse) {
            File fileList[] = dir.listFiles();
            for (int index = 0; fileList != null && index < fileList.length; index++) {
                if (fileList[index].isDirectory()) {
                    addSuitesFromDirectory(fileList[index]);
                }
            }
        }
    }

    /**
     * Scan directory and add all .PHPT files to the list
     * 
     * @param dir
     *            Directory with test files in it
     * @param relativePath
     *            - what to prefix the phpt file with to reflect alternate
     *            subdirs and the phpt directory top level
     * @throws StopBuildDisasterException
     */

    private void addTestsFromDirectory(File dir, String relativePath)
            throws StopBuildDisasterException {

        // A separator is appended only to a non-empty prefix, so top-level tests keep their bare
        // names. For example "a.phpt" stays "a.phpt", and in subdirectory "ext" it becomes "ext" +
        // separator + "b.phpt".
        if (relativePath.length() > 0) {
            if (!relativePath.endsWith(File.separator)) {
                relativePath += File.separator;
            }
        }
        String fileNameList[] = listAllTestsInDirectory(dir);
        // File.list returns null when the directory cannot be read; in that case no tests are
        // added, and no subdirectories are found to recurse into.
        if (fileNameList != null) {
            for (int index = 0; index < fileNameList.length; index++) {
                addTestToDefault(relativePath + fileNameList[index]);
            }
        }
        if (recurse) {
            File fileList[] = dir.listFiles();
            for (int index = 0; fileList != null && index < fileList.length; index++) {
                if (fileList[index].isDirectory()) {
                    String currentFileName = fileList[index].getName();
                    // The separator is not added here; the recursive call appends it because the
                    // path is then non-empty.
                    addTestsFromDirectory(fileList[index], relativePath
                            + currentFileName);
                }
            }
        }
    }

    /**
     * Scan directory and add all .PHPT files to the default test suite
     * 
     * @param dir
     *            Directory with test files in it
     * @throws StopBuildDisasterException
     */
    public void addTestsFromDirectory(File dir) throws StopBuildDisasterException {
        addTestsFromDirectory(dir, DEFAULT_RELATIVE_PATH);
    }

    /**
     * Run all the test suites once for each configuration found in the tests
     * 
     * @throws StopBuildDisasterException
     */

    public void runAllTests() throws StopBuildDisasterException {

        int configurationIndex = 0;

        // Reset per run so an earlier stop or failure does not carry into this one.
        pendingTestSuites.clear();
        success = true;
        stopBuild = false;
        int threadCount = threadTracker.getThreadCount();
        long runStart = System.currentTimeMillis();

        System.out.println("Running tests with " + threadCount + " thread(s)");
        // Threads are created once per configuration, so a non-positive count would run nothing
        // and is treated as fatal.
        if (threadCount <= 0) {
            System.err.println("Invalid number of threads: " + threadCount);
            throw new StopBuildDisasterException();
        }

        /* Work out configurations */

        ArrayList<String> configList = new ArrayList<String>();
        // The default configuration is always run first with no options, even when no test uses
        // it, and it is included in the reported count.
        configList.add(DEFAULT_CONFIGURATION_KEY);
        Map<String, String[]> testConfigurations = new HashMap<String, String[]>();
        testConfigurations.put(DEFAULT_CONFIGURATION_KEY, new String[0]);

        // The first test seen with a given configuration key supplies the options for that key;
        // later tests with the same key do not change them. Because tests keeps insertion order,
        // configurations run default first, then in order of first appearance.
        for (PhptTest current : tests.values()) {
            String key = current.getConfigurationKey();
            if (!testConfigurations.containsKey(key)) {

                /*
                 * The empty configuration key is reserved for the default
                 * configuration
                 */
                assert (key.length() > 0);
                configList.add(key);
                String options[] = current.getConfigurationOptions();
                testConfigurations.put(key, options);
            }
        }

        System.out.println("Scan located " + testConfigurations.size()
                + " configuration(s)");
        for (String current : configList) {

            String options[] = null;

            /* Change the configuration */

            setCurrentConfiguration(current);
            options = testConfigurations.get(currentConfiguration);

            /* Override any options using configurationOverrides */

            if (configurationOverrides != null) {
                List<String> mergeArrayList = new ArrayList<String>(
                        Arrays.asList(options));
                mergeArrayList.addAll(configurationOverrides);
                // When overrides were added the list is longer than options, so toArray allocates
                // a new array; with an empty override list the original options array is refilled
                // and returned.
                options = mergeArrayList.toArray(options);
            }
            executorFactory.setConfigurationOptions(options);

            /* Make sure we have valid options */

            assert (options != null) : "Configuration missing..?";
            // Checked after the options are applied but before the server starts, so a stop
            // request skips every remaining configuration without starting a server for it.
            if (stopBuild) {
                break;
            }

            /* Display current status */

            configurationIndex++;
            // Produces for example "(2/3) [key]"; the total counts the default configuration too.
            String status = "(" + configurationIndex + "/"
                    + testConfigurations.size() + ") [" + currentConfiguration
                    + "]";
            System.out.println("====================");
            System.out.println("Testing configuration " + status);
            System.out.println("====================");

            /* If we're using a remote server start it */

            if (serverController != null) {
                serverController.startServer(options);
            }

            /*
             * Clone the list of modules from the main list - working copy is a
             * shallow copy
             */

            for (String moduleName : testSuites.keySet()) {
                // Pending suites are the same TestSuite objects as in testSuites, so results from
                // every configuration accumulate on the one suite per file. The map is refilled
                // for each configuration; reusing keys keeps the original order.
                pendingTestSuites.put(moduleName, testSuites.get(moduleName));
            }

            /* Create an array of threads, and start each one running */

            Thread[] threads = new Thread[threadCount];
            for (int index = 0; index < threadCount; index++) {
                threads[index] = new TestThread(this);
                if (threads[index] != null) {
                    threads[index].start();
                }
            }

            /* Wait for all of the tests to complete */

            try {
                for (int index = 0; index < threadCount; index++) {
                    threads[index].join();
                }
                // Every executor is expected to have left runtimeInstances once all threads have
                // joined.
                assert (runtimeInstances.size() == 0);
                if (serverController != null) {
                    serverController.stopServer();
                }
            } catch (InterruptedException error) {
                System.err.println("Thread was interrupted..?");
                error.printStackTrace();
                throw new StopBuildDisasterException(error);
            }

        }

        /* If there is a controller its still running */

        if (serverController != null) {
            serverController.stopServer();
            // Dropping the controller means a later runAllTests starts no server unless
            // setServerController or a Cics build name provides one again.
            serverController = null;
        }

        assert (pendingTestSuites != null);
        assert (threadCount > 0);
        assert (runtimeInstances != null);

        /* Display final status */

        long elapsed = System.currentTimeMillis() - runStart;
        // Progress goes to stdout and the summary to stderr, so stdout is flushed first to keep it
        // ahead of the summary.
        System.out.flush();
        displayTestResults(elapsed);
        return;
    }

    /** Display test results */

    public void displayTestResults(long elapsed) {

        int totalRun = 0;
        int totalPassed = 0;
        int totalFailed = 0;
        int totalExpectedFail = 0;
        int totalSkipped = 0;

        /* Loop through looking for suites with skipped tests */

        for (TestSuite current : testSuites.values()) {
            List<String> skippedList = current.getSkipList();
            if (skippedList.size() > 0) {
                System.out.println("====================");
                System.out.println("WARNING: " + skippedList.size()
                        + " test(s) skipped from: " + current.getFileName());
                System.out.println("====================");
                for (String skipped : skippedList) {
                    System.out.println("  " + skipped);
                }
            }
        }

        System.out.flush();

        /* Add up the total for all test suites */

        for (TestSuite current : testSuites.values()) {
            totalRun += current.getTotalRun();
            totalPassed += current.getTotalPassed();
            totalFailed += current.getTotalFailed();
            totalExpectedFail += current.getTotalExpectedFail();
            totalSkipped += current.getTotalSkipped();
        }

        /* Display failures */

        if (!success) {
            System.err.println("====================");
            System.err.println("Failed tests summary");
            System.err.println("====================");
            for (TestSuite current : testSuites.values()) {
                if (current.getFailList().size() > 0) {
                    if (current.getFileName() != null) {
                        System.err.println("Suite: " + current.getFileName());
                    } else if (testSuites.size() > 1) {
                        System.err.println("Tests not in a suite! ");
                    }
                    for (String failed : current.getFailList()) {
                        System.err.println(failed);
                    }
                }
            }
        }
        System.err.flush();
        System.err.println("====================");
        System.err.println("Expected Fail tests summary");
        System.err.println("====================");
        for (TestSuite current : testSuites.values()) {
            if (current.getExpectedFailList().size() > 0) {
                if (current.getFileName() != null) {
                    System.err.println("Suite: " + current.getFileName());
                } else if (testSuites.size() > 1) {
                    System.err.println("Tests not in a suite! ");
                }
                for (String expectedFail : current.getExpectedFailList()) {
                    System.err.println(expectedFail);
                }
            }
        }

        System.err.flush();

        /* Display summary */

        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        final int processors = Runtime.getRuntime().availableProcessors();
        double seconds = elapsed / 1000.0;
        // Runs shorter than a second count as one second. For example 250 ms becomes 1.0, which
        // keeps the division below from using a tiny or zero divisor.
        seconds = Math.max(seconds, 1.0);
        Date date = new Date();

        int threadCount = threadTracker.getThreadCount();
        double rate = (totalRun / threadCount) / seconds;
        System.err.println("====================");
        System.err.println("SUMMARY: " + format.format(date));
        System.err.println("PASS: " + totalPassed);
        System.err.println("FAIL: " + totalFailed);
        System.err.println("EXPECTED FAIL: " + totalExpectedFail);
        System.err.println("SKIP: " + totalSkipped);
        System.err.println("TOTAL: " + totalRun);
        System.err.println("ELAPSED: " + (int) seconds + " secs");
        System.err.println("THREADS: " + threadCount);
        System.err.println("PROCESSORS: " + processors);
        System.err.println("SPEED: " + (int) rate + " tests/sec/thread");
        System.err.println("RESULT: " + (success ? "PUKKA" : "BAD JUJU"));
        if (stopBuild) {
            System.err.println("STOP: Tests stopped due to fatal exception");
        }
        System.err.println("====================");
        System.err.flush();
        return;
    }

    /**
     * The default test suite for this run, created on first use - it holds
     * the individual tests that are not from a suite file.
     * 
     * @return the default test suite
     */
    public TestSuite getDefaultTestSuite() {

        // Shares the map with suite file names under a fixed key. It is created lazily, so it sits
        // wherever in iteration order it was first requested.
        TestSuite suite = testSuites.get(DEFAULT_TESTSUITE);
        if (suite == null) {
            suite = new TestSuite(this);
            testSuites.put(DEFAULT_TESTSUITE, suite);
        }
        return suite;
    }

    boolean isRunMandatoryTests() {
        return runMandatoryTests;
    }

    void setRunMandatoryTests(boolean runMandatoryTests) {
        this.runMandatoryTests = runMandatoryTests;
    }

    boolean isRunQueuedTests() {
        return runQueuedTests;
    }

    void setRunQueuedTests(boolean runQueuedTests) {
        this.runQueuedTests = runQueuedTests;
    }

    /**
     * List all PHPT tests in the current file directory
     * 
     * @param directory
     *            - directory to look for PHPT files
     * @return List of PHPT test file names
     */

    static public String[] listAllTestsInDirectory(File directory) {

        // Returns null rather than an empty array when the directory cannot be listed, so callers
        // must check.
        String[] fileNameList = directory.list(new FileFilter(".+?\\.phpt"));
        return fileNameList;
    }
}
