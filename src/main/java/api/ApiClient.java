/*
 * Sends form POST and icon requests to the server address stored in ReaderPrefs, and turns replies
 * into plain Java objects. Every request gets the same three headers: "Connection: close", a
 * User-Agent from buildUserAgent and the interface language code. postForm is the usual entry
 * point. It opens the connection through openPostConnection, turns bad-URL and certificate
 * failures into IOExceptions with readable messages, reads the whole reply into an ApiResponse and
 * then always disconnects. openIconConnection instead hands an open connection to the caller, who
 * reads it and must disconnect it.
 */
package api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import app.reader.ReaderPrefs;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.hackneyvs.R;

public final class ApiClient {

  static {
    // This runs once when the class loads and sets a process-wide property, so keep-alive pooling
    // is off for every HttpURLConnection in the app, not only these requests.
    System.setProperty("http.keepAlive", "false");
  }

  /**
   * The URL is the endpoint, then "download-publication-icon/", then each segment followed by "/".
   * For example, segments "ABC" and "3" give endpoint + "download-publication-icon/ABC/3/". The
   * stored endpoint must therefore end with "/", and segments are appended without URL-escaping.
   */
  public static HttpURLConnection openIconConnection(String... pathSegments)
      throws IOException {
    final Context ctx = BearApplication.instance;

    StringBuilder url = new StringBuilder();
    url.append(ReaderPrefs.getMobapiEndpoint(ctx));
    url.append("download-publication-icon");
    url.append("/");

    for (String s : pathSegments) {
      url.append(s);
      url.append("/");
    }

    // Connects, so an unreachable server fails here; the caller reads the reply and must disconnect.
    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();

    connection.setRequestProperty("Connection", "close");
    connection.setRequestProperty("User-Agent", buildUserAgent(ctx));
    connection.setRequestProperty("X-Bear-Interface-Language",
        ctx.getString(R.string.interface_language_code));
    connection.connect();

    return connection;
  }

  /**
   * Returns only the host of the stored endpoint, for use in the certificate error messages; a
   * setting that is not a URL throws MalformedURLException.
   */
  public static String getApiHost() throws MalformedURLException {
    final Context ctx = BearApplication.instance;
    URL url = new URL(ReaderPrefs.getMobapiEndpoint(ctx));

    return url.getHost();
  }

  /**
   * The target is the stored endpoint + endpoint + "/"; for example "get-badge-url" becomes
   * endpoint + "get-badge-url/". setDoOutput makes the request a POST with the encoded fields as
   * its body. If any step here fails, the connection is disconnected before rethrowing, so the
   * caller owns a connection only on success. The reply is not read here.
   */
  public static HttpURLConnection openPostConnection(String endpoint,
                                                     List<Pair<String,String>> fields)
      throws IOException {
    final Context ctx = BearApplication.instance;

    HttpURLConnection connection =
        (HttpURLConnection) new URL(ReaderPrefs.getMobapiEndpoint(ctx) + endpoint + "/")
            .openConnection();
    try {
      connection.setRequestProperty("Connection", "close");
      connection.setRequestProperty("User-Agent", buildUserAgent(ctx));
      connection.setRequestProperty("X-Bear-Interface-Language",
          ctx.getString(R.string.interface_language_code));

      connection.setDoOutput(true);

      String encodedParams = encodeParams(fields);
      // The character count equals the byte count because encodeParams emits only ASCII, which is
      // why the writer uses the "ascii" charset. A mismatch between the declared and written
      // length would make the request fail.
      connection.setFixedLengthStreamingMode(encodedParams.length());

      OutputStream ostream = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostream, "ascii"));

      writer.write(encodedParams);
      writer.flush();
      // Closing the writer completes the fixed-length body; the reply can only be read after the
      // whole body is sent.
      writer.close();
      ostream.close();
    } catch (IOException ioe) {
      connection.disconnect();
      throw ioe;
    }

    return connection;
  }

  /**
   * Callers get a fully read reply and never hold a connection. IOExceptions other than the cases
   * below propagate unchanged.
   */
  public static ApiResponse postForm(String endpoint, List<Pair<String,String>> fields)
      throws IOException {
    HttpURLConnection connection;
    try {
      connection = openPostConnection(endpoint, fields);
    } catch (MalformedURLException murle) {
      final Context ctx = BearApplication.instance;
      String message =
          String.format(ctx.getString(R.string.error_invalid_mobapi_setting_fmt),
              ReaderPrefs.getMobapiEndpoint(ctx));
      throw new IOException(message, murle);
    } catch (SSLHandshakeException shex) {
      // An untrusted certificate is recognised only by this message text and is reported with the
      // API host.
      if (shex.getMessage().contains("Trust anchor for certification path not found")) {
        String host = getApiHost();
        final Context ctx = BearApplication.instance;
        String message =
            String.format(ctx.getString(R.string.error_invalid_certificate_fmt), host);
        throw new IOException(message, shex);
      } else {
        // Walk the cause chain looking for a certificate validity problem
        Throwable shcause = shex;
        // Not-yet-valid is searched before expired, so a chain holding both is reported as a
        // future start date. The search starts with the handshake exception itself.
        do {
          if (CertificateNotYetValidException.class.isInstance(shcause)) {
            break;
          }
          shcause = shcause.getCause();
        } while (shcause != null);

        if (shcause != null) {
          final Context ctx = BearApplication.instance;
          String message =
              String.format(ctx.getString(R.string.error_certificate_future_start_fmt),
                  getApiHost());
          throw new IOException(message, shex);
        } else {
          // Start again from the top of the chain for the second search.
          shcause = shex;

          do {
            if (CertificateExpiredException.class.isInstance(shcause)) {
              break;
            }
            shcause = shcause.getCause();
          } while (shcause != null);

          if (shcause != null) {
            final Context ctx = BearApplication.instance;
            String message =
                String.format(ctx.getString(R.string.error_certificate_expired_fmt),
                    getApiHost());
            throw new IOException(message, shex);
          } else {
            // Any other handshake failure is rethrown as it is.
            throw shex;
          }
        }
      }
    }

    try {
      return new ApiResponse(connection);
    } finally {
      // This runs whether the ApiResponse constructor returns or throws, including on its 4xx/5xx
      // exception.
      connection.disconnect();
    }
  }

  /**
   * A snapshot of a reply; the constructor reads the status, headers and the whole body at once.
   */
  public static final class ApiResponse {
    public int responseCode;
    public String responseMessage;
    public String contentType;
    public String firstLine;
    public String body;

    public ApiResponse(HttpURLConnection connection) throws IOException {
      try {
        // The server's reply is first awaited here, so a connection the server closes early shows
        // up as an EOFException.
        responseCode = connection.getResponseCode();
      } catch (EOFException eofe) {
        if (eofe.getMessage() == null) {
          //Re-throw an exception that isn't uninformative
          throw new IOException("The remote server disconnected", eofe);
        } else {
          throw eofe;
        }
      }

      responseMessage = connection.getResponseMessage();
      contentType = connection.getContentType();

      // Codes 400 to 599 throw instead of building a response. Any other code, 3xx included, falls
      // through and its body is read.
      if (responseCode >= 400 && responseCode < 600) {
        String.valueOf(connection.getURL());

        throw new IOException("The server responded with error code " +
            responseCode + " " + responseMessage);
      }

      // No charset is given, so the body is decoded with the platform default.
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder message = new StringBuilder();
      String temp;

      // firstLine keeps the first line, and body joins every line, first included, with
      // line.separator, without a trailing one. For example "TOKEN:x\nfoo\n" gives firstLine
      // "TOKEN:x" and body "TOKEN:x" + separator + "foo". An empty body leaves firstLine null and
      // body "".
      while ((temp = reader.readLine()) != null) {
        if (firstLine == null) {
          firstLine = temp;
        } else {
          message.append(System.getProperty("line.separator"));
        }

        message.append(temp);
      }

      reader.close();

      body = message.toString();
    }
  }

  /**
   * The error reply of a GET (status other than 200): the first line of its body is the error
   * code, e.g. "NOTFOUND"; null when there is no body.
   */
  public static final class ErrorResponse {
    public int responseCode;
    public String errorCode;

    /**
     * Only the first line of the error stream is read, trimmed, so " NOTFOUND " becomes
     * "NOTFOUND". errorCode stays null when getErrorStream returns null.
     */
    public ErrorResponse(HttpURLConnection connection) throws IOException {
      responseCode = connection.getResponseCode();
      java.io.InputStream in = connection.getErrorStream();
      if (in == null) {
        return;
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
      try {
        String line = reader.readLine();
        errorCode = line == null ? null : line.trim();
      } finally {
        reader.close();
      }
    }
  }

  /**
   * Joins key=value pairs with "&", URL-encoding both parts as UTF-8. For example ("token","a b")
   * and ("platform","a") give "token=a+b&platform=a". An empty list gives "", and keys and values
   * must be non-null.
   */
  public static String encodeParams(List<Pair<String,String>> fields)
      throws UnsupportedEncodingException {
    StringBuilder encodedDocument = new StringBuilder();
    boolean first = true;

    for (Pair<String,String> field : fields) {
      if (first) {
        first = false;
      } else {
        encodedDocument.append("&");
      }
      encodedDocument.append(URLEncoder.encode(field.first, "utf-8"));
      encodedDocument.append("=");
      encodedDocument.append(URLEncoder.encode(field.second, "utf-8"));
    }
    return encodedDocument.toString();
  }

  /**
   * Builds "<package>/<versionName> (vc: <versionCode>) HttpURLConnection Android/<release>
   * (codename: <c>; inc: <i>; sdk:<n>)". If the package lookup fails, "UNAVAILABLE" replaces the
   * version part.
   */
  public static String buildUserAgent(Context context) {
    StringBuilder rv = new StringBuilder();
    rv.append(context.getPackageName());
    rv.append("/");

    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      rv.append(pi.versionName);
      rv.append(" (vc: ");
      rv.append(pi.versionCode);
      rv.append(")");
    } catch (PackageManager.NameNotFoundException nnfe) {
      rv.append("UNAVAILABLE");
    }

    rv.append(" HttpURLConnection Android/");
    rv.append(Build.VERSION.RELEASE);
    rv.append(" (codename: ");
    rv.append(Build.VERSION.CODENAME);
    rv.append("; inc: ");
    rv.append(Build.VERSION.INCREMENTAL);
    rv.append("; sdk:");
    rv.append(Build.VERSION.SDK_INT);
    rv.append(")");

    return rv.toString();
  }

}
