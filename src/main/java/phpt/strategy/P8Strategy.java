package phpt.strategy;

import java.nio.charset.Charset;

import phpt.BuildType;
import phpt.ExecutorFactory;
import phpt.PhptTest;
import phpt.ScriptExecutor;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Strategy for running against P8 from inside the JVM.
 *
 */
public class P8Strategy extends TestStrategy {

  /**
   * Creates the strategy for running against 1P8.
   *
   * @param testManager
   *          manager driving the tests.
   */
  public P8Strategy(TestManager testManager) {
    super(testManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] runScript(PhptTest phptTest, String fileName, Charset charSet) throws StopBuildDisasterException {

    TestManager testManager = this.getTestManager();
    boolean isDebug = testManager.isDebug();

    // Look up the runtime instance.
    ScriptExecutor scriptExecutor = null;

    ExecutorFactory executorFactory = testManager.getExecutorFactory();

    // If running an embedded OneP8 build, use an existing runtime,
    // otherwise create a new runtime for this test and dispose of it afterwards.
    if (testManager.getBuildType() == BuildType.OneP8) {
      scriptExecutor = executorFactory.getRuntimeInstance();
      return scriptExecutor.run(isDebug, fileName, phptTest);
    } else {
      try {
        scriptExecutor = executorFactory.createRuntimeInstance();
        // Checked only when assertions are enabled.
        assert scriptExecutor.getRuntimeManager() != null;
        return scriptExecutor.run(isDebug, fileName, phptTest);
      } finally  {
        // The null check covers createRuntimeInstance throwing; dispose runs even when run throws.
        if (scriptExecutor != null) {
          scriptExecutor.dispose();
        }
      }
    }
  }
}
