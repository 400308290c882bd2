package phpt.strategy;

import java.nio.charset.Charset;

import phpt.FileHandler;
import phpt.PhptTest;
import phpt.RunCommand;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Runs a PHPT through the command of the current build.
 *
 */
public class PhpStrategy extends TestStrategy {

  /**
   * Creates the strategy for running against PHP.
   *
   * @param testManager
   *          manager driving the tests.
   */
  public PhpStrategy(TestManager testManager) {
    super(testManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] runScript(PhptTest phptTest, String fileName, Charset charSet) throws StopBuildDisasterException {

    RunCommand runCommand = new RunCommand(this.getTestManager().getBuildName());

    // The charset comes from the file itself, not from the charSet argument; a new RunCommand is
    // made per test.
    return runCommand.run(fileName, FileHandler.determineCharset(fileName));
  }
}
