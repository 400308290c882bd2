package phpt;

/**
 * Thrown when the build cannot continue; the run stops at its next opportunity.
 *
 */
public class StopBuildDisasterException extends Exception {

    private static final long serialVersionUID = 1L;

    public StopBuildDisasterException() {
        super();
    }

    public StopBuildDisasterException(String message) {
        super(message);
    }

    public StopBuildDisasterException(Throwable cause) {
        super(cause);
    }
}
