package phpt;

/**
 * Starts and stops an external server around each configuration of a run.
 *
 */
public interface ServerController {

    /**
     * Starts the server with the options of the configuration about to run.
     *
     * @param configurationOptions
     *            name=value options of the configuration
     * @throws StopBuildDisasterException
     */
    void startServer(String[] configurationOptions)
            throws StopBuildDisasterException;

    /**
     * Stops the server once the configuration has run.
     *
     * @throws StopBuildDisasterException
     */
    void stopServer() throws StopBuildDisasterException;
}
