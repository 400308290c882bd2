package phpt.strategy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;
import phpt.config.Environment;
import phpt.zero.StreamUtility;

/**
 * Strategy which runs the PHPT against the Zero server.
 */
public class ZeroStrategy extends TestStrategy {

  /** The size of the download block. */
  private static final int DOWNLOAD_BLOCK_SIZE = 1024;

  /**
   * Creates a new test strategy.
   *
   * @param testManager
   *          manager driving the tests.
   */
  public ZeroStrategy(TestManager testManager) {
    super(testManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] runScript(PhptTest phptTest, String fileName, Charset charSet) throws StopBuildDisasterException {

    InputStream inputStream = null;
    // fileName must contain "PHPT"; the path from its first occurrence is served, e.g.
    // "C:\x\PHPT\a\t.phpt" gives "PHPT\a\t.phpt".
    int position = fileName.indexOf("PHPT");
    URLConnection connection = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    String virtualPath = fileName.substring(position);
    String address = "http://localhost:" + Environment.ZERO_APPLICATION_SERVER_PORT + "/" + virtualPath;
    byte[] buffer = new byte[DOWNLOAD_BLOCK_SIZE];
    
    try {

      // Backslashes from Windows paths become URL slashes.
      address = address.replace("\\", "/");

      URL url = new URL(address);
      connection = url.openConnection();


      // Build a greedy, blocking copy loop.
      int bytesRead = 0;
      // A non-2xx status throws here and stops the build; no error body is read.
      inputStream = connection.getInputStream();
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }

      // Decoded with the test file's charset, not any response header.
      String results = outputStream.toString(charSet.name());

      // Normalize the newlines to the Java style (all UNIX), trim the result.
      return results.replaceAll("\r\n", "\n").trim().split("\n");

    } catch (Exception exception) {
      System.err.println("Exception receiving reply [" + address + "] " + exception);
      exception.printStackTrace();
      throw new StopBuildDisasterException(exception);

    } finally {
     // Runs on every path, closing both streams.
     StreamUtility.closeStreams(inputStream, outputStream);
    }
  }
}
