package phpt.strategy;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Provides a strategy to run a test for a model (CRFS, CICS, Tomcat, embedded, etc).
 *
 */
public abstract class TestStrategy {

  /** The test manager driving the test. */
  private TestManager testManager = null;

  /** The maximum number of nested exceptions to log on an exception. */
  private static final int MAX_EXCEPTION_NESTING = 5;

  /**
   * Creates the strategy for running the given test manager.
   *
   * @param testManager
   *          the test.
   */
  public TestStrategy(TestManager testManager) {
    this.testManager = testManager;
  }

  /**
   * @return the testManager.
   */
  public TestManager getTestManager() {
    return this.testManager;
  }

  /**
   * Runs the given script.
   *
   * @param phptTest
   *          to run.
   * @param fileName
   *          to be fully qualified and loaded.
   * @param charSet
   *          Charset for the file.
   * @return the normalized lines of the output, in the same order as received from the raw results. If a URL
   *         connection ended up being made, then the results may contain header check messages, depending upon
   *         whether the test was configured to check headers or not.
   * @throws StopBuildDisasterException
   *           if execution of tests should stop, instead of waiting for watchdog timeouts.
   */
  public abstract String[] runScript(PhptTest phptTest, String fileName, Charset charSet)
      throws StopBuildDisasterException;

  /**
   * Invoked when an exception occurs while executing tests.
   *
   * @param exception
   *          that occured.
   * @return the logged lines describing the exception and its causes.
   * @throws StopBuildDisasterException
   *           if the exception should be re-thrown.
   */
  public String[] onException(StopBuildDisasterException exception) throws StopBuildDisasterException {

    // Unless exceptions are ignored, the same exception is rethrown and stops the run.
    if (!this.testManager.isIgnoreExceptions()) {
      throw exception;
    }

    // Log the exception and its stack trace lines.
    List<String> results = new ArrayList<String>();

    Throwable currentException = exception;

    // Add the stack elements for this exception and build the caused by chain.
    for (int count = 0; count < MAX_EXCEPTION_NESTING; count++) {

      // Add the message for the exception.
      results.add((count > 0 ? "  Caused by: " : new String()) + currentException);

      // Convert the elements into a list for iteration.
      List<StackTraceElement> traceElements = Arrays.asList(currentException.getStackTrace());

      // Append the stack trace elements.
      for (StackTraceElement element : traceElements) {
        results.add(element.toString());
      }

      // Advance onto the parent exception.
      currentException = currentException.getCause();
      // Stop once the chain ends so no "..." is added.
      if (currentException == null) {
        break;
      }
    }

    // There are more exceptions then to be logged, note this situation in the chain.
    if (currentException != null) {
      // Added only when causes remain beyond the fifth level.
      results.add("...");
    }

    // Ensure that the results are logged.
    for (int index = 0; index < results.size(); index++) {
      // Lines go to stderr as well as being returned as the test's output.
      System.err.println(results.get(index));
    }

    return results.toArray(new String[] {});
  }
}
