package phpt.strategy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import phpt.CompareOutput;
import phpt.StopBuildDisasterException;

/**
 * Provides a number of useful HTTP request processing functions.
 *
 */
public class HttpHelper {

  /** The size of the download block. */
  private static final int DOWNLOAD_BLOCK_SIZE = 1024;

  /** Whether the build is running in debug mode or not, controls output. */
  private boolean isDebug;

  /**
   * Configures the instance to be in debug mode or not.
   *
   * @param isDebug
   *          true for debug mode, false otherwise.
   */
  public void setDebug(boolean isDebug) {
    this.isDebug = isDebug;
  }

  /**
   * Prepares an HTTP request against the given URL as described by the parameters.
   *
   * @param url
   *          base url for the request.
   * @param sections
   *          the set of pairs that defines the HTTP request.
   * @return a configured URL connection for the request.
   * @throws IOException
   *           if an error occurs creating or configuring the connection.
   * @throws StopBuildDisasterException
   *           if a custom request header is malformed.
   */
  @SuppressWarnings("resource")
  public HttpURLConnection prepareRequest(String url, Map<String, String[]> sections) throws IOException, StopBuildDisasterException {

    // Add in the get parameters before making the URL
    if (sections.containsKey("GET")) {
      // The GET section's first string is appended as is, so it must already be URL-encoded.
      url += "?" + sections.get("GET")[0];
    }

    /*
     * Open a connection and configure various bits prior to the processing done in this strategy. Redirects are
     * never followed.
     */
    HttpURLConnection.setFollowRedirects(false);
    // The redirect setting above is JVM-wide, so 3xx responses come back unfollowed for every
    // connection.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Caching is off so each test reaches the server.
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);

    /*
     * If a COOKIE section exists in the PHPT file, set the appropriate HTTP header
     */
    if (sections.containsKey("COOKIE")) {
      connection.setRequestProperty("Cookie", sections.get("COOKIE")[0]);
    }

    if (sections.containsKey("REQUESTHEADERS")) {
      for (String requestHeader : sections.get("REQUESTHEADERS")) {
        if (requestHeader.contains(":")) {
          // Split only at the first colon; "Host: a:80" gives "Host" and " a:80", value keeping
          // its leading space. A REQUESTHEADERS entry can replace the COOKIE header.
          String[] nvp = requestHeader.split(":", 2);
          connection.setRequestProperty(nvp[0], nvp[1]);
        } else {
          throw new StopBuildDisasterException("Custom request headers must be like <name>:<value>.");
        }
      }
    }

    String postDataEncoding;

    /*
     * If a POST section exists, set up a post request. Make sure to set the content
     * type if it wasn't set in the configuration steps above.
     */
    if (sections.containsKey("POST")) {
      // POST wins over PUT and DELETE if several sections are present.
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);

      String postData = sections.get("POST")[0];

      // A content-type from REQUESTHEADERS is kept; the default only fills a gap.
      if (connection.getRequestProperty("content-type") == null) {
        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
      }

      if (connection.getRequestProperty("content-length") == null) {
        // The length is the char count of postData; "a=1&b=2" gives 7.
        connection.setRequestProperty("content-length", String.valueOf(postData.length()));
      }

      // The form default has no charset, so ISO-8859-1 is used for it.
      postDataEncoding = this.getCharSetFromContentType(connection.getRequestProperty("content-type"));

      // Opening the output stream connects, so every request property must be set before this
      // line.
      connection.getOutputStream().write(postData.getBytes(postDataEncoding));
    } else if (sections.containsKey("PUT")) {
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);

      String putData = sections.get("PUT")[0];

      if (connection.getRequestProperty("content-type") == null) {
        // The default PUT type carries the JVM file.encoding, which then encodes the body.
        connection.setRequestProperty("content-type", "application/text; charset=" + System.getProperty("file.encoding"));
      }

      if (connection.getRequestProperty("content-length") == null) {
        connection.setRequestProperty("content-length", String.valueOf(putData.length()));
      }

      postDataEncoding = this.getCharSetFromContentType(connection.getRequestProperty("content-type"));

      connection.getOutputStream().write(putData.getBytes(postDataEncoding));
    } else if (sections.containsKey("DELETE")) {
      // DELETE sends no body.
      connection.setRequestMethod("DELETE");
    }

    if (this.isDebug) {
      System.out.println("Issuing request to:" + url);
      System.out.println(" with content-type:" + connection.getRequestProperty("content-type"));
    }

    return connection;
  }

  /**
   * Decodes the HTTP response from the given connection, reading as necessary.
   *
   * @param connection
   *          connection to read from.
   * @param inputStream
   *          input stream for the connection.
   * @return string containing the decoded data from the response.
   * @throws IOException
   *           if an error occurs reading the data.
   */
  public String decodeResponseBody(HttpURLConnection connection, InputStream inputStream) throws IOException {

    // A missing body yields an empty result rather than an exception.
    if (inputStream == null) {
      System.err.println("Warning: null input stream from URL [" + connection.getURL() + "]");
      return "";
    }

    int bytesRead = 0;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    // Build a greedy, blocking copy loop.
    byte[] buffer = new byte[DOWNLOAD_BLOCK_SIZE];
    // Reads to end of stream, holding the whole body in memory.
    while ((bytesRead = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, bytesRead);
    }
    byte[] rawBytes = outputStream.toByteArray();

    // Convert the downloaded buffer to a string, using the content type's charset if set.
    String responseEncoding = connection.getContentType();
    if (responseEncoding == null || !responseEncoding.toLowerCase().contains("charset=")) {
      responseEncoding = "UTF-8";
    } else {
      responseEncoding = this.getCharSetFromContentType(responseEncoding);
    }

    if (this.isDebug) {
      System.out.println("Response encoding:" + responseEncoding);
    }

    // An unknown charset name throws UnsupportedEncodingException, an IOException. Only CRLF pairs
    // are converted, and trim drops leading and trailing blank lines.
    String results = new String(rawBytes, responseEncoding);

    // Normalize the newlines to the Java style (all UNIX), trim the result.
    return results.replaceAll("\r\n", "\n").trim();
  }

  /**
   * Checks the response headers matches what is expected.
   *
   * @param connection
   *          read from.
   * @param results
   *          from the HTTP response.
   * @param expectedHeaders
   *          that should be on the response.
   * @return the response results with any error messages appended.
   */
  public String checkResponseHeaders(HttpURLConnection connection, String results, String[] expectedHeaders) {

    // Extract the headers from the response into a normalized array.
    // Include the status header in the list of headers, should the test expect it.
    Map<String, List<String>> headers = connection.getHeaderFields();

    // The null key is the status line, listed as e.g. "Status: HTTP/1.1 200 OK".
    List<String> actualHeaders = new ArrayList<String>(headers.size());
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {

      // Name for the header, default the status code to "Status" if no name is present.
      String headerName = header.getKey() != null ? header.getKey() : "Status";

      // Format each name/value pair, a single name can be repeated in order to
      // set multiple cookies.
      for (String headerValue : header.getValue()) {
        // Each value gets its own line, so repeated Set-Cookie headers are each matched.
        actualHeaders.add(headerName + ": " + headerValue);
      }
    }

    // Sort the expected headers so the comparison does not depend on their order.
    Arrays.sort(expectedHeaders);

    // The sort above reorders the caller's EXPECTHEADERS array in place.
    String[] actualHeadersArray = actualHeaders.toArray(new String[] {});

    // Normalize the result headers.
    Arrays.sort(actualHeadersArray);

    // Compare expect headers with the normalized response.
    String[] headerDifferences = CompareOutput.doExpectF(actualHeadersArray, expectedHeaders);

    // A null result means the headers matched.
    if (headerDifferences != null) {

      results += "\n---> Bad response headers!";

      for (String diffLine : headerDifferences) {

        // Each line needs at least three leading characters, then a "+" or "-" marker, with header
        // text two characters after it; other lines add nothing.
        diffLine = diffLine.substring(3);

        if (diffLine.startsWith("+")) {
          results += "\n---> This header was not expected: " + diffLine.substring(2);
        } else if (diffLine.startsWith("-")) {
          results += "\n---> This header was expected but not in the response: " + diffLine.substring(2);
        }
      }
    }

    return results;
  }

  /**
   * Parses the encoding from the given content type.
   *
   * @param contentType
   *          to parse encoding from.
   * @return encoding as defined by the content type, or a default if none set.
   */
  String getCharSetFromContentType(String contentType) {

    String charSet = null;
    // contentType must not be null. The charset= match ignores case and the last one wins;
    // "text/html; charset=UTF-8" gives "UTF-8", and none or an empty value gives ISO-8859-1.
    for (String element : contentType.split(";")) {
      element = element.trim();
      if (element.toLowerCase().startsWith("charset=")) {
        charSet = element.substring("charset=".length());
      }
    }
    if ((charSet == null) || (charSet.length() == 0)) {
      charSet = "ISO-8859-1";
    }

    return charSet;
  }
}
