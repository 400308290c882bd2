/*
 * Holds installation directory names, a download page, the names of the test and sample library
 * jars, and the build archive extension for each platform.
 */
package phpt.config;

/** System interfaces. */
public final class Installation {

  /** Prevent instantiation. */
  private Installation() {
    // Nothing to do.
  }

  public static final String ZERO_HOME_DIRECTORY = "zero";

  public static final String ZERO_INSTALLATION_DIRECTORY = "zero";

  public static final String ZERO_DOWNLOADS_PAGE = "http://downloads.example/zero/sebring/latest/cli/";

  public static final String[] APPLICATION_LIBRARIES = {"p8.engine-tests.jar", "p8.library-tests.jar", "p8.samples.jar"};

  public static final String ZERO_WINDOWS_BUILD_EXTENSION = "zip";

  /**
   * Linux uses the same zip extension as Windows.
   */
  public static final String ZERO_LINUX_BUILD_EXTENSION = "zip";
}
