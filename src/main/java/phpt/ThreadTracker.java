package phpt;

import phpt.config.Environment;

/**
 * Tracks the worker threads of a run and the tests they are running. A
 * synchronised test runs alone: it waits until no other test runs, and no
 * other test starts until it has ended.
 *
 */
public final class ThreadTracker {

    private TestManager testManager;

    /** Number of worker threads for a run */
    private int threadCount = 1;

    /** Number of tests running now */
    private int runningTests = 0;

    /** True while a synchronised test runs */
    private boolean synchronisedRunning = false;

    public ThreadTracker(TestManager testManager) {
        this.testManager = testManager;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Waits until the test may start.
     *
     * @param synchronised
     *            true if the test must run alone
     * @return true when the test may start, false once the build is stopped
     */
    public boolean onStartTest(boolean synchronised) {
        while (!testManager.getStopBuild()) {
            synchronized (this) {
                if (!synchronisedRunning && (!synchronised || runningTests == 0)) {
                    runningTests++;
                    synchronisedRunning = synchronised;
                    return true;
                }
            }
            try {
                Thread.sleep(Environment.THREAD_SLEEP_TIME);
            } catch (InterruptedException exception) {
                return false;
            }
        }
        return false;
    }

    /** Called when a test that was allowed to start has ended */
    public synchronized void onEndTest() {
        runningTests--;
        synchronisedRunning = false;
    }
}
