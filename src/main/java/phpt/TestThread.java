/*
 * Worker thread that repeatedly takes one suite out of the manager's shared pending-suites map and
 * runs it for the current configuration, until the map is empty or the build is stopped. Each
 * suite is read and removed under the map's lock, so only one thread gets it. When the loop ends,
 * the thread's runtime instance is disposed.
 */
package phpt;

import java.util.Iterator;
import java.util.Map;

public final class TestThread extends Thread {
    private TestManager testManager;

    public TestThread(final TestManager testManager) {
        // create the thread object
        this.testManager = testManager;
    }

    @Override
    public void run() {
        Thread currentThread = Thread.currentThread();
        long threadId = currentThread.getId();

        ExecutorFactory executorFactory = testManager.getExecutorFactory();

        Map<String, TestSuite> pendingSuites = testManager.getPendingSuites();

        // Read once, so every suite this thread runs uses the same configuration.
        String configuration = testManager.getCurrentConfiguration();

        // run all pending test suites
        if (testManager.isDebug()) {
            System.out.println("Thread starting [" + threadId + "]");
        }

        TestSuite testSuite = null;

        while (true) {
            // Checked before each suite, so a suite already running finishes first.
            if (testManager.getStopBuild()) {
                System.out.println("[" + threadId + "] Thread exiting as build stopped!");
                break;
            }

            // get the next pending suite
            synchronized (pendingSuites) {
                String suiteName = null;

                // Takes whichever key the map's iterator yields first.
                Iterator<String> suiteIterator = pendingSuites.keySet().iterator();

                if (suiteIterator.hasNext()) {
                    suiteName = suiteIterator.next();
                }

                if (suiteName == null) {
                    break;
                }

                assert suiteName.length() > 0;

                // remove the suite
                testSuite = pendingSuites.get(suiteName);
                pendingSuites.remove(suiteName);
            }

            try {
                assert testSuite != null : "No test suite for thread..?";

                // A suite with no tests for this configuration is dropped without running it and
                // without a runtime reset.
                if (testSuite.getNumberOfAvailableTests(configuration) > 0) {
                    System.out.println("====================");
                    System.out.println("[" + threadId + "] Running suite: "
                        + testSuite.getFileName());
                    System.out.println("====================");

                    try {
                        // run the test suite
                        testSuite.runSuite(configuration);
                    } finally {
                        // The reset happens even when runSuite throws.
                        if (testSuite.getResetInstanceAfterwards()) {
                            executorFactory.resetRuntimeInstance();
                        }
                    }
                }
            } catch (StopBuildDisasterException exception) {
                System.err.println("Thread exception [" + threadId + "] " + exception);
                exception.printStackTrace();

                // A failing suite stops the whole build, so this and every other thread exit at
                // their next check.
                testManager.stopBuild();
            }
        }

        // Runs once, however the loop ended.
        try {
            // dispose of the runtime environment
            executorFactory.disposeRuntimeInstance();
        } catch (StopBuildDisasterException exception) {
            System.err.println("Exception disposing runtime [" + threadId + "] " + exception);
            exception.printStackTrace();

            testManager.stopBuild();
        }

        if (testManager.isDebug()) {
            System.out.println("Thread finished [" + threadId + "]");
        }

        System.out.flush();
    }
}
