/*
 * Holds file names and application-relative directory paths, then joins them into full relative
 * paths by plain string concatenation. Each directory constant ends with a slash, so a file name
 * can be appended without a separator.
 */
package phpt.config;

/** System interfaces. */
public final class FileDirectory {

  /** Prevent instantiation. */
  private FileDirectory() {
    // Nothing to do.
  }

  public static final String SEARCH_PATH_FILE = "search.path";

  public static final String CONFIGURATION_FILE = "zero.config";

  public static final String PHP_CONFIGURATION_FILE = "php.ini";

  public static final String TRACE_CONFIGURATION_FILE = "p8logging.properties";

  public static final String IVY_CONFIGURATION_FILE = "ivy.xml";

  public static final String VERSION_FILE = "version.id";

  public static final String PROCESS_FILE = "zso.pid";

  public static final String ZERO_PROPERTIES_FILE = ".zeroresolved.properties";

  public static final String ZERO_CONFIGURATION_DIRECTORY = "zero.php.test/config/";

  public static final String ZERO_CLASSES_DIRECTORY = "zero.php.test/classes/";

  public static final String ZERO_PHPT_DIRECTORY = "zero.php.test/public/PHPT/";

  public static final String ZERO_LIBRARY_DIRECTORY = "zero.php.test/lib/";

  public static final String ZERO_LOGS_DIRECTORY = "zero.php.test/logs/";

  public static final String ZERO_APPLICATION_DIRECTORY = "zero.php.test/";

  public static final String ZERO_EXPORT_DIRECTORY = "zero.php.test/export/";

  /**
   * A bare PHPT/ name without the application prefix, where ZERO_PHPT_DIRECTORY is the same folder
   * under zero.php.test/public/.
   */
  public static final String PHPT_DIRECTORY = "PHPT/";

  public static final String QUEUED_DIRECTORY = "suites/queued/";

  /**
   * These joins are constant expressions, so the compiler folds them; this one gives
   * zero.php.test/logs/zso.pid.
   */
  public static final String ZERO_PROCESS_FILE = ZERO_LOGS_DIRECTORY + PROCESS_FILE;

  /**
   * Gives zero.php.test/.zeroresolved.properties at the application root, not under config/.
   */
  public static final String ZERO_RESOLVED_LIBRARIES = ZERO_APPLICATION_DIRECTORY + ZERO_PROPERTIES_FILE;

  public static final String ZERO_PHP_CONFIGURATION_FILE = ZERO_CONFIGURATION_DIRECTORY + PHP_CONFIGURATION_FILE;

  public static final String ZERO_CONFIGURATION_FILE = ZERO_CONFIGURATION_DIRECTORY + CONFIGURATION_FILE;

  /**
   * Trace settings sit under classes/, not config/, giving
   * zero.php.test/classes/p8logging.properties.
   */
  public static final String ZERO_TRACE_CONFIGURATION_FILE = ZERO_CLASSES_DIRECTORY + TRACE_CONFIGURATION_FILE;

  public static final String ZERO_IVY_CONFIGURATION_FILE = ZERO_CONFIGURATION_DIRECTORY + IVY_CONFIGURATION_FILE;
}
