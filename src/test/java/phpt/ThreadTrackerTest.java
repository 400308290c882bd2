/*
 * Drives a TestManager's ThreadTracker from several threads. Plain tests may run together, a
 * synchronised test waits until every running test has ended, and stopping the build makes a
 * waiting start return false.
 */
package phpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A synchronised test runs alone, and a stopped build starts no test. */
public class ThreadTrackerTest {

    private FutureTask<Boolean> startInThread(final ThreadTracker tracker, final boolean synchronised) {
        // onStartTest may block, so it runs in its own thread and its result is read through the
        // FutureTask.
        FutureTask<Boolean> start = new FutureTask<Boolean>(() -> tracker.onStartTest(synchronised));
        new Thread(start).start();
        return start;
    }

    @Test
    public void synchronisedTestRunsAlone() throws Exception {
        TestManager testManager = new TestManager();
        ThreadTracker tracker = testManager.getThreadTracker();
        assertTrue(tracker.onStartTest(false));
        assertTrue(tracker.onStartTest(false));

        FutureTask<Boolean> synchronised = startInThread(tracker, true);
        tracker.onEndTest();
        // One of the two plain tests is still running, so the synchronised start must still be
        // waiting.
        Thread.sleep(300);
        assertFalse(synchronised.isDone());
        tracker.onEndTest();
        assertTrue(synchronised.get(2, TimeUnit.SECONDS));

        // The synchronised test never ends, so this plain start blocks until stopBuild releases it
        // with false.
        FutureTask<Boolean> plain = startInThread(tracker, false);
        Thread.sleep(300);
        assertFalse(plain.isDone());
        testManager.stopBuild();
        assertFalse(plain.get(2, TimeUnit.SECONDS));
    }
}
