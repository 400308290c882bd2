package phpt.config;

/** System interfaces. */
public final class Publication {

  /** Prevent instantiation. */
  private Publication() {
    // Nothing to do.
  }

  /**
   * Starts with the application name from Commands.ZERO_CREATE_APPLICATION.
   */
  public static final String ZERO_PUBLICATION_ARTIFACT_NAME = "zero.php.test-1.0.0.zip";
}
