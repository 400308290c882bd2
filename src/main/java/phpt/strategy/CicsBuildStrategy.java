package phpt.strategy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Map;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Runs a PHPT against CICS over HTTP.
 *
 */
public class CicsBuildStrategy extends TestStrategy {

  /** The base URL for the service. */
  private static final String BASE_URL = System.getProperty("TEST_BASE_URL");

  /** HTTP helper instance. */
  private HttpHelper httpHelper = new HttpHelper();

  /**
   * Creates a new test strategy.
   *
   * @param testManager
   *          manager driving the test.
   */
  public CicsBuildStrategy(TestManager testManager) {
    super(testManager);
    this.httpHelper.setDebug(testManager.isDebug());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] runScript(PhptTest phptTest, String fileName, Charset charSet) throws StopBuildDisasterException {

    /*
     * For each PHPT test, if a FORCEURL section exists, use the first string in the array for the URL
     * instead of the normal artifacts directory followed by the test file name.
     */
    Map<String, String[]> sections = phptTest.getPhptFileSections();
    String virtualPath;
    if (sections.containsKey("FORCEURL")) {

      // Create the URL from the FORCEURL section.
      virtualPath = sections.get("FORCEURL")[0];

    } else {

      // Strip off whats not relevant from the file name.
      String pathPrefix = phptTest.getTestManager().getArtifactsDirectory();
      // fileName must start with the artifacts directory; e.g. "/a/art" and "/a/art/x/t.phpt" give
      // "/x/t.phpt".
      virtualPath = fileName.substring(pathPrefix.length());
    }

    // Check for the existance of file separators.
    if (BASE_URL.endsWith("/") && virtualPath.startsWith("/")) {
      virtualPath = virtualPath.substring(1);
    } else if (!BASE_URL.endsWith("/") && !virtualPath.startsWith("/")) {
      virtualPath = "/" + virtualPath;
    }

    // Build the full URL for the request.
    String address = BASE_URL + virtualPath;

    try {

      // Prepare the request.
      HttpURLConnection connection = this.httpHelper.prepareRequest(address, sections);

      String results = "";
      try {

        // Set a read timeout.
        // By default, the timeout is 0, which makes us wait forever ...
        connection.setReadTimeout(60000);

        /* Read the response. */
        InputStream inputStream = null;
        try {
          // getInputStream throws FileNotFoundException on a 404; the error body is still read so
          // the page becomes test output.
          inputStream = connection.getInputStream();
        } catch (FileNotFoundException exception) {

          System.err.println("Warning: 404 on test [" + fileName + "] and URL [" + address + "]");
          inputStream = connection.getErrorStream();
        } catch (IOException e) {
          // Only a 500 is tolerated; any other status propagates and stops the build.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw e;
          }
          System.err.println("Warning: 500 on test [" + fileName + "] and URL [" + address + "]");
          inputStream = connection.getErrorStream();
        }

        // The error stream can be null; decodeResponseBody then returns "".
        results = this.httpHelper.decodeResponseBody(connection, inputStream);

      } catch (SocketTimeoutException e) {
        // We reached the read timeout - report as fail.  Let the test manager deal with the logging and
        // results summary.
        return new String[] {"FAIL: Timeout!"};
      }
      /*
       * If an EXPECTHEADERS section exists, check whats in the section against the headers returned
       * from the response. If they do not match, do a string concat to indicate that they don't match and to explain
       * whats wrong.
       */
      if (sections.containsKey("EXPECTHEADERS")) {
        String[] expectedHeaders = sections.get("EXPECTHEADERS");
        // Runs after the body is read, and any mismatch text is appended to the output being
        // compared.
        results = this.httpHelper.checkResponseHeaders(connection, results, expectedHeaders);
      }

      // The test manager expects results split by newline.
      return results.split("\n");

    } catch (Exception exception) {
      System.err.println("Exception processing test [" + fileName + "] " + exception);
      exception.printStackTrace();
      // Every other failure, including a malformed request header, stops the whole build.
      throw new StopBuildDisasterException(exception);
    }
  }
}
