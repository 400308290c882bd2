/*
 * Holds the launcher names for the zero and ant command lines, one per platform, and the argument
 * arrays passed after the launcher, plus an environment variable name and a Java option value.
 */
package phpt.config;

/** System interfaces. */
public final class Commands {

  /** Prevent instantiation. */
  private Commands() {
    // Nothing to do.
  }
  public static final String ZERO_WINDOWS_LAUNCH_COMMAND = "zero.bat";

  public static final String ZERO_LINUX_LAUNCH_COMMAND = "zero";

  public static final String ANT_WINDOWS_LAUNCH_COMMAND = "ant.bat";

  public static final String ANT_LINUX_LAUNCH_COMMAND = "ant";

  /**
   * The second argument matches the zero.php.test/ prefix of the application paths in
   * FileDirectory.
   */
  public static final String[] ZERO_CREATE_APPLICATION = {"create", "zero.php.test"};

  public static final String[] ZERO_RESOLVE_APPLICATION = {"resolve"};

  public static final String[] ZERO_START_SERVER = {"start"};

  public static final String[] ZERO_STOP_SERVER = {"stop"};

  public static final String[] ZERO_EXPORT_PACKAGE = {"package"};

  public static final String[] ZERO_PUBLISH_TO_REPOSITORY = {"publish"};

  public static final String JAVA_OPTIONS_VARIABLE = "IBM_JAVA_OPTIONS";

  public static final String ZERO_JAVA_OPTIONS = "-Dsun.io.useCanonCaches=false";
}
