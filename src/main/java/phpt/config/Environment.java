/*
 * Holds runtime settings such as the runtime name, log file, sleep interval, server port with its
 * config key, and path keys.
 */
package phpt.config;

/** System interfaces. */
public final class Environment {

  /** Prevent instantiation. */
  private Environment() {
    // Nothing to do.
  }

  public static final String RUNTIME_NAME = "p8";

  public static final String CONSOLE_OUTPUT_FILE = "RunTests.log";

  public static final int THREAD_SLEEP_TIME = 100;

  public static final String ZERO_APPLICATION_SERVER_PORT_NAME = "/config/http/port";

  /**
   * ZeroStrategy builds its localhost URL on this port.
   */
  public static final int ZERO_APPLICATION_SERVER_PORT = 8888;

  public static final String DEFAULT_PATH_ENVIRONMENT_KEY = "PATH";

  public static final String ALTERNATIVE_PATH_ENVIRONMENT_KEY = "Path";
}
