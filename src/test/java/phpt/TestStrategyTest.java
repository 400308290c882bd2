/*
 * Checks that a TestManager's strategy rethrows a StopBuildDisasterException by default. Once
 * exceptions are ignored, it returns the exception as text lines with its cause chain, ending in
 * ... when the chain is deep.
 */
package phpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import phpt.strategy.TestStrategy;

/** A runtime failure stops the build unless exceptions are ignored. */
public class TestStrategyTest {

    @Test
    public void onExceptionRethrowsUnlessIgnored() throws Exception {
        TestManager testManager = new TestManager();
        TestStrategy testStrategy = testManager.getTestStrategy();
        StopBuildDisasterException exception = new StopBuildDisasterException(new IOException("disk"));
        try {
            testStrategy.onException(exception);
            fail();
        } catch (StopBuildDisasterException thrown) {
            assertSame(exception, thrown);
        }
        // The flag is set on the manager, and the strategy obtained earlier sees it.
        testManager.setIgnoreExceptions(true);
        List<String> lines = Arrays.asList(testStrategy.onException(exception));
        assertEquals("phpt.StopBuildDisasterException: java.io.IOException: disk", lines.get(0));
        assertTrue(lines.contains("  Caused by: java.io.IOException: disk"));

        Throwable deep = new IOException("root");
        for (int level = 0; level < 5; level++) {
            // Five wraps over the root give six IOExceptions below the StopBuildDisasterException,
            // deep enough for the listing to end in an ellipsis line.
            deep = new IOException(deep);
        }
        lines = Arrays.asList(testStrategy.onException(new StopBuildDisasterException(deep)));
        assertEquals("...", lines.get(lines.size() - 1));
    }
}
