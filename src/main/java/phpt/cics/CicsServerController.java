package phpt.cics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import phpt.ServerController;
import phpt.StopBuildDisasterException;
import phpt.zero.ConfigurationUtility;

/** Interface to the CICS server */
public class CicsServerController implements ServerController {
    private static final String RESTART_CICS_JVM_URL =
        "http://cics-host.example:65392/jvmreset";
    /**
     * Read once when the class loads. The value is passed as-is to ConfigurationUtility.
     */
    private static final String CICS_BUILD_PHP_INI = System.getProperty("CICS_BUILD_PHP_INI");

    private ConfigurationUtility configurationUtility;

    public CicsServerController() {
        try {
            configurationUtility = new ConfigurationUtility(CICS_BUILD_PHP_INI);
        } catch (StopBuildDisasterException e) {
            // The checked failure is rethrown unchecked, so construction fails with a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public void startServer(String[] configurationOptions) throws StopBuildDisasterException {
        // configure the options
        System.out.println("Starting server with INI settings: ");

        for (String option : configurationOptions) {
            System.out.println(option);
        }

        // The INI options are written before the reset request is sent.
        configurationUtility.updateOptions(configurationOptions);

        // reset the runtime on CICS
        HttpURLConnection.setFollowRedirects(false);

        try {
            URL url = new URL(RESTART_CICS_JVM_URL);
            // Opening the stream sends the request. The body is not read, and the stream is closed.
            // An HTTP error status surfaces as an IOException and stops the build.
            url.openConnection().getInputStream().close();

        } catch (IOException e) {
            throw new StopBuildDisasterException(e);
        }
    }

    public void stopServer() throws StopBuildDisasterException {
    }
}
