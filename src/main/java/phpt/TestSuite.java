/*
 * Loads a suite file that lists test file names, registers each with the TestManager and keeps the
 * resulting PhptTest, then runs the tests that match a configuration and tallies their results.
 * Blank lines and lines starting with "#" are ignored. Lines starting with "-" are queued tests
 * and load only when the manager runs queued tests; other lines load only when it runs mandatory
 * tests. A trailing parenthesised, comma-separated modifier list sets skip flags, synchronisation
 * or an iteration count on a test. runSuite sorts each result string by its PASS, FAIL or SKIP
 * prefix and rewrites the summary file after every test.
 */
package phpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TestSuite {
    /**
     * The prefix is stripped before the line reaches addTest, so any modifiers on a queued line
     * are still parsed.
     */
    private static final String QUEUED_TEST_SPECIFIER = "-";
    private static final String COMMENT_SPECIFIER = "#";

    private String fileName = null;
    /**
     * Holds every result string in run order, including tests that already had a result; it is
     * written out whole after each test.
     */
    private List<String> summaryList = new ArrayList<String>();
    /**
     * The totals count only tests whose result was null when run, while the lists below receive
     * every result.
     */
    private int totalRun = 0;
    private int totalPassed = 0;
    private int totalFailed = 0;
    private int totalExpectedFail = 0;
    private int totalSkipped = 0;
    private List<String> failList = new ArrayList<String>();
    private List<String> expectedFailList = new ArrayList<String>();
    private TestManager testManager = null;
    private List<String> skipList = new ArrayList<String>();
    private String outputFileName = null;
    private List<String> passList = new ArrayList<String>();
    /**
     * Read by TestThread after runSuite to decide whether to reset the runtime instance.
     */
    private boolean resetInstanceAfterwards = true;

    /**
     * An empty modifier string splits into one empty item, which addTest ignores.
     */
    private static final String DEFAULT_MODIFIERS = "";

    private static final String SKIP_ON_CICS = "NotCics";
    private static final String SKIP_ON_ZERO = "NotZero";
    private static final String SKIP_ON_P8 = "NotP8";
    private static final String SKIP_ON_PHP = "NotPHP";
    private static final String SYNCHRONISED = "Sync";
    private static final String SKIP_PREFIX = "Not";

    /**
     * Set once in the static initializer, for example "NotLinux64", and compared against "Not..."
     * modifiers.
     */
    private static String skipPlatformName = null;

    private List<PhptTest> tests = new ArrayList<PhptTest>();

    /** Load a test suite file, and create tests for all listed tests */
    public TestSuite(final String fileName,
        final TestManager testManager)
        throws StopBuildDisasterException {

        this.testManager = testManager;
        this.fileName = fileName;
        // For example "basic.suite" writes results to "basic.suite.out".
        outputFileName = fileName + ".out";

        // create the list of runtime tests
        try {
            String[] suiteContent = FileHandler.readFile(this.fileName);

            for (int index = 0; index < suiteContent.length; index++) {
                // Trimming lets indented comments, indented queued markers and surrounding
                // whitespace be handled like unindented lines.
                String currentLine = suiteContent[index].trim();

                if (currentLine.length() > 0 && !currentLine.startsWith(COMMENT_SPECIFIER)) {
                    if (currentLine.startsWith(QUEUED_TEST_SPECIFIER)) {
                        if (testManager.isRunQueuedTests()) {
                            // For example "-foo.phpt(2)" becomes "foo.phpt(2)".
                            addTest(currentLine.substring(QUEUED_TEST_SPECIFIER.length()));
                        }
                    } else {
                        if (testManager.isRunMandatoryTests()) { // a mandatory test
                            addTest(currentLine);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            System.err.println("Exception reading suite file: " + fileName);
            exception.printStackTrace();
            // Any failure, including an invalid modifier rejected by addTest, is wrapped and stops
            // the build.
            throw new StopBuildDisasterException(exception);
        }
    }

    /** Create a test suite with no file content */
    public TestSuite(final TestManager testManager) {
        // outputFileName stays null here, so runSuite writes no summary unless setOutputFileName
        // is called.
        fileName = null;
        this.testManager = testManager;
    }

    /** Return all tests loaded in this suite */
    public List<PhptTest> getTests() {
        // A read-only view; it still reflects tests added later.
        return Collections.unmodifiableList(tests);
    }

    public void setResetInstanceAfterwards(final boolean resetInstance) {
        resetInstanceAfterwards = resetInstance;
    }

    public boolean getResetInstanceAfterwards() {
        return resetInstanceAfterwards;
    }

    /** Add a test to this suite */
    public void addTest(final String phptFileName)
        throws StopBuildDisasterException {
        String phptTestFileName = phptFileName;
        String modifiers = DEFAULT_MODIFIERS;

        // check for modifiers
        int startIndex = phptFileName.lastIndexOf("(");
        // Both brackets are found with lastIndexOf, so "a(b).phpt(NotZero, 3)" gives the name
        // "a(b).phpt" and the modifiers "NotZero, 3". A "(" at position 0, a missing ")" or a ")"
        // before the "(" leaves the whole string as the file name.
        if (startIndex > 0) {
            int endIndex = phptFileName.lastIndexOf(")");
            if (endIndex > startIndex) {
                modifiers = phptFileName.substring(startIndex + 1, endIndex);
                phptTestFileName = phptTestFileName.substring(0, startIndex).trim();

                System.out.println("Found modifiers [" + modifiers + "] for " + phptTestFileName);
            }
        }

        // The test is registered with the manager before its modifiers are checked, but joins this
        // suite's list only if every modifier is accepted.
        PhptTest instance = testManager.addTest(phptTestFileName);

        // check the modifiers
        String[] modifierItems = modifiers.split(",");

        for (int index = 0; index < modifierItems.length; index++) {
            String currentModifier = modifierItems[index].trim();

            if (currentModifier.length() > 0) {
                char firstLetter = currentModifier.charAt(0);

                // check for the keywords
                if (currentModifier.equalsIgnoreCase(SKIP_ON_ZERO)) {
                    instance.setSkipOnZero(true);
                } else if (currentModifier.equalsIgnoreCase(SKIP_ON_CICS)) {
                    instance.setSkipOnCics(true);
                } else if (currentModifier.equalsIgnoreCase(SKIP_ON_P8)) {
                    instance.setSkipOnP8(true);
                } else if (currentModifier.equalsIgnoreCase(SKIP_ON_PHP)) {
                    instance.setSkipOnPhp(true);
                } else if (currentModifier.equalsIgnoreCase(SYNCHRONISED)) {
                    instance.setSynchronised(true);
                } else {
                    // check for platform skips
                    String lowerCurrentModifier = currentModifier.toLowerCase();

                    if (lowerCurrentModifier.startsWith(SKIP_PREFIX.toLowerCase())) {
                        // The modifier must be a prefix of the platform name: "NotLinux" matches
                        // both "NotLinux" and "NotLinux64", while "NotLinux64" does not match
                        // "NotLinux". A non-matching "Not..." modifier is accepted silently.
                        if (skipPlatformName.toLowerCase().startsWith(lowerCurrentModifier)) {
                            instance.setSkipOnPlatform(true);
                        }
                    } else {
                        try {
                            // check if the modifier is a number
                            if (!Character.isDigit(firstLetter)) {
                                System.err.println("Unknown test modifier: " + currentModifier);
                                throw new StopBuildDisasterException();
                            } else {
                                // "3" gives three iterations; "3x" or a value too large for an int
                                // starts with a digit but throws NumberFormatException here.
                                int iterations = Integer.parseInt(currentModifier);

                                // Reached by "0", which parses but is rejected.
                                if (iterations <= 0) {
                                    System.err.println("Test iterations must be positive: "
                                        + currentModifier);
                                    throw new StopBuildDisasterException();
                                } else {
                                    instance.setIterations(iterations);
                                }
                            }
                        } catch (NumberFormatException exception) {
                            System.err.println("Test iterations not valid: " + currentModifier);
                            exception.printStackTrace();
                            throw new StopBuildDisasterException(exception);
                        }
                    }
                }
            }
        }

        tests.add(instance);
    }

    /** Add a test to this suite */
    public void addTest(PhptTest test)
        throws StopBuildDisasterException {
        // Registers the file name with the manager but stores the given instance, and parses no
        // modifiers.
        testManager.addTest(test.getFileName());
        tests.add(test);
    }

    public int getTotalRun() {
        return totalRun;
    }

    public int getTotalPassed() {
        return totalPassed;
    }

    public int getTotalFailed() {
        return totalFailed;
    }

    public int getTotalExpectedFail() {
        return totalExpectedFail;
    }

    public int getTotalSkipped() {
        return totalSkipped;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getFailList() {
        return failList;
    }

    public List<String> getExpectedFailList() {
        return expectedFailList;
    }

    public List<String> getSkipList() {
        return skipList;
    }

    public List<String> getPassList() {
        return passList;
    }

    public List<String> getSummaryList() {
        return summaryList;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public TestManager getTestManager() {
        return testManager;
    }

    public int getNumberOfTests() {
        return tests.size();
    }

    /** Return the number of runnable tests for a specified configuration */
    public int getNumberOfAvailableTests(final String configuration) {
        int availableTests = 0;

        for (PhptTest currentTest : tests) {
            String configurationKey = currentTest.getConfigurationKey();

            // Requires every test to have a non-null configuration key.
            if (configurationKey.equals(configuration)) {
                ++availableTests;
            }
        }

        return availableTests;
    }

    /** Run all tests in this test suite */
    public void runSuite(final String configuration)
        throws StopBuildDisasterException {
        Thread currentThread = Thread.currentThread();
        long threadId = currentThread.getId();
        ThreadTracker threadTracker = testManager.getThreadTracker();

        for (PhptTest currentTest : tests) {
            String configurationKey = currentTest.getConfigurationKey();

            // run any matching tests for the same configuration
            if (!configurationKey.equals(configuration)) {
                continue;
            }

            // Concurrent runSuite calls holding the same PhptTest run it one at a time.
            synchronized (currentTest) {
                String result = new String();
                boolean addTestResults = false;

                String fileName = currentTest.getFileName();

                // only count tests without an earlier result
                if (currentTest.getResult() == null) {
                    ++totalRun;
                    addTestResults = true;
                }

                boolean synchroniseThreads = false;

                // Tests whose path contains "php.net", or marked with the Sync modifier, ask the
                // tracker for synchronised execution.
                if (fileName.indexOf("php.net") >= 0 || currentTest.getSynchronised()) {
                    synchroniseThreads = true;
                }

                // If the tracker refuses to start a test, the loop ends and the rest of this suite
                // is not run.
                boolean testStarted = threadTracker.onStartTest(synchroniseThreads);
                if (testStarted) {
                    try {
                        // If runTest throws, result stays empty; the finally block still ends
                        // tracking and records the empty string before the exception propagates.
                        result = currentTest.runTest();
                    } finally {
                        threadTracker.onEndTest();

                        System.out.println("[" + threadId + "] " + result);

                        summaryList.add(result);

                        // matches checks the whole string, so "FAIL.*" means the result starts
                        // with FAIL; failExpected decides which list and total it goes to.
                        if (result.matches("FAIL.*")) { // a failed test, expected to fail or not
                            if (currentTest.failExpected()) {
                                expectedFailList.add(result);

                                if (addTestResults) {
                                    ++totalExpectedFail;
                                }
                            } else {
                                failList.add(result);

                                if (addTestResults) {
                                    ++totalFailed;
                                }
                            }
                        }

                        // A result with none of the three prefixes appears only in the summary
                        // list.
                        if (result.matches("SKIP.*")) {
                            skipList.add(result);

                            if (addTestResults) {
                                ++totalSkipped;
                            }
                        }

                        if (result.matches("PASS.*")) {
                            passList.add(result);

                            if (addTestResults) {
                                ++totalPassed;
                            }
                        }

                        // save the test summary
                        String[] summary = summaryList.toArray(new String[0]);

                        if (outputFileName != null && summary.length > 0) {
                            FileHandler.writeFile(outputFileName, summary);
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    static {
        // Keeps the first word of os.name, for example "Mac OS X" gives "Mac".
        String[] platformNames = System.getProperty("os.name").split(" ");

        if (platformNames[0].startsWith("Linux")) {
            String arch = System.getProperty("os.arch");

            // Linux on s390 becomes "zLinux", on amd64 "Linux64", and otherwise stays "Linux".
            if (arch.equals("s390")) {
                platformNames[0] = "zLinux";
            } else if (arch.equals("amd64")) {
                platformNames[0] = "Linux64";
            }
        }

        skipPlatformName = SKIP_PREFIX + platformNames[0];

        // Only the first slash is removed, for example "NotOS/400" becomes "NotOS400".
        if (skipPlatformName.indexOf("/") >= 0) {
            StringBuffer temp = new StringBuffer(skipPlatformName);
            int slashIndex = temp.indexOf("/");
            temp.deleteCharAt(slashIndex);
            skipPlatformName = temp.toString();
        }
    }
}
