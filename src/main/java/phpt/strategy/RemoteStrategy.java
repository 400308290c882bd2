package phpt.strategy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Runs a PHPT against a remote JRE.
 */
public class RemoteStrategy extends TestStrategy {

  /** The username for the remote connection. */
  private static final String REMOTE_FTP_USERNAME = System.getProperty("REMOTE_FTP_USERNAME");

  /** The password for the remote connection. */
  private static final String REMOTE_FTP_PASSWORD = System.getProperty("REMOTE_FTP_PASSWORD");

  /** The remote server to connect to. */
  private static final String REMOTE_SERVER = System.getProperty("REMOTE_SERVER");

  /** The remote directory to FTP into. */
  private static final String REMOTE_FTP_DIRECTORY = System.getProperty("REMOTE_FTP_DIRECTORY");

  /** The remote HTTP port. */
  private static final String REMOTE_HTTP_PORT = System.getProperty("REMOTE_HTTP_PORT");

  /** The remote HTTP directory to connect against */
  private static final String REMOTE_HTTP_DIRECTORY = System.getProperty("REMOTE_HTTP_DIRECTORY");

  /** HTTP helper instance. */
  private HttpHelper httpHelper = new HttpHelper();

  /**
   * Creates the strategy for running against a remote servlet engine.
   *
   * @param testManager
   *          manager driving the tests.
   */
  public RemoteStrategy(TestManager testManager) {
    super(testManager);
    this.httpHelper.setDebug(testManager.isDebug());
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("resource")
  @Override
  public String[] runScript(PhptTest phptTest, String fileName, Charset charSet) throws StopBuildDisasterException {

    // Configuration check.
    if ((REMOTE_FTP_USERNAME == null) || (REMOTE_FTP_USERNAME.length() == 0)
        || (REMOTE_FTP_PASSWORD == null) || (REMOTE_FTP_PASSWORD.length() == 0)
        || (REMOTE_SERVER == null) || (REMOTE_SERVER.length() == 0)
        || (REMOTE_FTP_DIRECTORY == null) || (REMOTE_FTP_DIRECTORY.length() == 0)
        || (REMOTE_HTTP_PORT == null) || (REMOTE_HTTP_PORT.length() == 0)
        || (REMOTE_HTTP_DIRECTORY == null) || (REMOTE_HTTP_DIRECTORY.length() == 0)) {
      // The six properties are read once at class load; if any is missing or empty, every test
      // stops the build.
      throw new StopBuildDisasterException(
          "The remote test runner requires these system properties:" + "REMOTE_FTP_USERNAME, "
              + "REMOTE_FTP_PASSWORD, " + "REMOTE_SERVER, " + "REMOTE_FTP_DIRECTORY, "
              + "REMOTE_HTTP_PORT, " + "REMOTE_HTTP_DIRECTORY.");
    }

    // Strip off just the filename for uploading.
    String shortFileName = new File(fileName).getName();

    // Strip of just the FORCEURL.
    Map<String, String[]> sections = phptTest.getPhptFileSections();
    String virtualPath;
    // Without FORCEURL, the file's base name is served from the HTTP directory root where it was
    // uploaded; "/tmp/t/a.phpt" gives "/a.phpt".
    if (sections.containsKey("FORCEURL")) {
      virtualPath = sections.get("FORCEURL")[0];
    } else {
      virtualPath = "/" + shortFileName;
    }

    // The upload must finish before the request so the server runs this test's content; an upload
    // failure stops the build.
    try {

      // Upload the test case to the remote server.
      this.uploadTest(phptTest, shortFileName);

      // Connect to the remote system.
      String address = "http://" + REMOTE_SERVER + ":" + REMOTE_HTTP_PORT + REMOTE_HTTP_DIRECTORY + virtualPath;

      HttpURLConnection connection = this.httpHelper.prepareRequest(address, sections);
      InputStream inputStream = null;

      try {
        // A 404 or 500 is read through the error stream as test output; other statuses propagate
        // and stop the build.
        inputStream = connection.getInputStream();
      } catch (FileNotFoundException exception) {

        System.err.println("Warning: 404 on test [" + fileName + "] and URL [" + address + "]");
        inputStream = connection.getErrorStream();
      } catch (IOException e) {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR) {
          throw e;
        }
        System.err.println("Warning: 500 on test [" + fileName + "] and URL [" + address + "]");
        inputStream = connection.getErrorStream();
      }

      String results = this.httpHelper.decodeResponseBody(connection, inputStream);

      /*
       * If an EXPECTHEADERS section exists, check whats in the section against the headers returned
       * from the response. If they do not match, do a string concat to indicate that they don't match and to explain
       * whats wrong.
       */
      if (sections.containsKey("EXPECTHEADERS")) {
        String[] expectedHeaders = sections.get("EXPECTHEADERS");
        results = this.httpHelper.checkResponseHeaders(connection, results, expectedHeaders);
      }

      // The test manager expects results split by newline.
      return results.split("\n");

    } catch (Exception exception) {
      System.err.println("Exception processing test [" + fileName + "] " + exception);
      exception.printStackTrace();
      // Any failure, including the upload, stops the whole build.
      throw new StopBuildDisasterException(exception);
    }
  }

  /**
   * Uploads a test case to the remote PHP system.
   *
   * @param phptTest
   *          to upload.
   * @param shortFileName
   *          name of the file to upload.
   * @throws IOException
   *           if an exception occurs uploading the test case.
   */
  private void uploadTest(PhptTest phptTest, String shortFileName) throws IOException {

    // REMOTE_FTP_DIRECTORY must begin and end with "/", e.g. "/upload/" + "a.phpt".
    String remotePath = REMOTE_FTP_DIRECTORY + shortFileName;

    // ";type=i" asks for a binary transfer. Credentials go into the URL unescaped, so "@", ":" or
    // "/" in them would change its meaning.
    URL ftpURL =
        new URL("ftp://" + REMOTE_FTP_USERNAME + ":" + REMOTE_FTP_PASSWORD + "@" + REMOTE_SERVER
            + remotePath + ";type=i");

    // The password is masked in the log line.
    if (phptTest.getTestManager().isDebug()) {
      // Log the target without the credentials.
      System.out.println("FTPing to ftp://" + REMOTE_FTP_USERNAME + ":****@" + REMOTE_SERVER + remotePath
          + ";type=i");
    }

    URLConnection ftpConnection = ftpURL.openConnection();

    OutputStream os = ftpConnection.getOutputStream();
    try {
      // The FILE section must exist. Lines use the platform default charset and always end with
      // "\n", whatever the original line endings.
      for (String line : phptTest.getPhptFileSections().get("FILE")) {
        os.write(line.getBytes());
        os.write('\n');
      }
      os.flush();
    } finally {
      os.close();
    }
  }
}
