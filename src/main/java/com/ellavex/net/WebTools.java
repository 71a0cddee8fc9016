/*
 * Handles the client's HTTP work: it downloads a job's source file while reporting progress, sends
 * byte ranges of an encoded clip either as a direct POST or through an external uploader process,
 * and checks the API host, the proxy and stored or typed login credentials. Proxy use follows
 * Config. When it is enabled, downloadFile and urlExists set the JVM-wide https.proxyHost and
 * https.proxyPort properties on every call, and otherwise they clear them. Instance state holds
 * the credentials, the loginRequired flag set by authenticate, and the stopped flag that
 * stopDownload sets and downloadFile checks while reading. Credentials accepted by authenticate
 * are URL-encoded and passed to WebServiceRest.
 */
package com.ellavex.net;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Clip;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.ui.ConnectionLostNotifier;
import com.ellavex.ui.LoginPanel;
import com.ellavex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebTools
{
  /**
   * Milliseconds, used as both the connect and the read timeout in urlExists and uploadChunk;
   * downloadFile sets no timeouts.
   */
  private static int connectTimeout = 20000;
  /**
   * Milliseconds; used only by the TCP connect in isProxyReachable.
   */
  private static int socketTimeout = 5000;
  private static Logger logger = Logger.getLogger(WebTools.class);
  private String userName;
  private String password;
  private boolean loginRequired;
  /**
   * Checked once per buffer in downloadFile, and only when the job has a progress listener; no
   * shown method clears it.
   */
  private boolean stopped;
  /**
   * Any uploader output line containing this text makes runCUploader return false.
   */
  private static String errorMarker = "Exit with error!";
  private static String baseUrl = "https://www.brightfeed.example";
  /**
   * Template for the uploader's nine arguments; runCUploader overwrites every slot before starting
   * the process, so the angle-bracket placeholders are never passed, and slot 2 (the token) is
   * masked when logged.
   */
  private static String[] uploaderArguments = { "uploader", "url", "<token>", "<infile>", "<startIndex>", "<endIndex>", "<proxyhost>", "<port>", "false" };

  /**
   * Form-encodes as UTF-8, so "a b@c" becomes "a+b%40c"; if encoding fails, the input is returned
   * unchanged.
   */
  public static String urlEncode(String value)
  {
    try
    {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("WebTools.urlEncode() error!", e);
    }
    return value;
  }

  /**
   * Reverses urlEncode, turning "+" back into a space; on failure the input is returned unchanged.
   */
  public static String urlDecode(String value)
  {
    try
    {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      logger.error("WebTools.urlDecode() error!", e);
    }
    return value;
  }

  /**
   * Streams the job's source URL into its download file in 4096-byte buffers; every failure,
   * including a stop request, escapes through sneakyThrow as an undeclared exception, so true is
   * the only value ever returned.
   */
  public final boolean downloadFile(VideoJob job) {
    try {
      logger.info("*** Download (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***");

      // The properties affect every later HTTPS connection in the JVM; the explicit Proxy below
      // also applies the setting to this connection.
      if (Config.enabled) {
        System.setProperty("https.proxyHost", Config.host.trim());
        System.setProperty("https.proxyPort", Config.port.trim());

        logger.info("Proxy " + Config.host + ":" + Config.port);
      }
      else
      {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
      }

      URL url = job.getSourceUrl();
      File file = job.getDownloadFile();
      ProgressListener listener = (ProgressListener)job.getProgressListener();

      InputStream in = null;
      FileOutputStream out = null;

      logger.info("[WebTools].downloadFile: " + url.toString());
      try
      {
        HttpURLConnection conn;
        if (Config.enabled) {
          // A non-numeric port throws NumberFormatException, which reaches the caller through
          // sneakyThrow.
          int port = Integer.valueOf(Config.port.trim()).intValue();

          conn = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Config.host.trim(), port)));
        } else {
          conn = (HttpURLConnection)url.openConnection();
        }
        // The header value is discarded; the call opens the connection before the body is read.
        conn.getHeaderField("Content-Length");
        in = conn.getInputStream();

        int length = conn.getContentLength();
        out = new FileOutputStream(file);

        byte[] buffer = new byte[4096];
        // Float so the division below gives a fraction, e.g. 8192 bytes of a 16384-byte
        // Content-Length reports 0.5.
        float done = 0.0F;
        int count;
        while ((count = in.read(buffer)) > 0) {
          done += count;
          out.write(buffer, 0, count);

          if (listener != null) {
            if (!this.stopped) {
              // The fraction passed is bytes so far divided by the Content-Length, so a full
              // download ends at 1.0. Without a Content-Length (-1) no fraction is passed.
              if (length > 0) listener.onProgress(done / length);
            }
            else {
              Exception e = new Exception("Download stopped!");
              e.printStackTrace();
              // a stopped download ends here; the streams are closed below
              throw e;
            }
          }
        }
      }
      finally {
        // The nested finally closes the file stream even if closing the network stream throws.
        try {
          if (in != null) in.close();
        }
        finally {
          if (out != null) out.close();
        }
      }
      return true;
    } catch (Throwable e) {
      // The unchecked cast in sneakyThrow lets a checked exception leave unchanged without being
      // declared; this line never completes normally.
      throw WebTools.<RuntimeException>sneakyThrow(e);
    }
  }

  public static boolean checkConnection() {
    boolean connected = false;
    try {
      String url = "https://" + new URL("https://" + WebServiceRest.getApiHost()).getHost();

      connected = urlExists(url, true);
    } catch (Exception e) {
      logger.warn("DesktopEncoder.checkConnection() " + e.getMessage());
      new ConnectionLostNotifier();
      ConnectionLostNotifier.showConnectionLost();
    } catch (Error e) {
      logger.warn("DesktopEncoder.checkConnection().error " + e.getMessage());
    }
    return connected;
  }

  /**
   * Returns 1 when stored credentials were loaded, 2 when the dialog was cancelled, and 0
   * otherwise, including after the Login button. suppressDialog suppresses the dialog.
   */
  public final int authenticate(boolean useStored, boolean showError, boolean online, boolean suppressDialog) {
    // With useStored, credentials come from storage as user, password and build date in slots 0 to
    // 2. When there are no credentials or no build date, loginRequired is set and the dialog is
    // shown instead, unless suppressDialog is true.
    int result = 0;
    String[] credentials = null;

    if (useStored) {
      credentials = AuthenticationTools.loadCredentials();

      String buildDate = null;

      if (credentials != null) {
        buildDate = credentials[2];
      }

      logger.info("[WebTools].storedBuilddate: " + buildDate);

      // buildDate is also null when nothing was loaded, so a missing credential file sets
      // loginRequired too.
      if (buildDate == null) {
        this.loginRequired = true;
        credentials = null;
      }
    }

    if (credentials != null) {
      // Stored values are trimmed and stripped of line breaks, like typed ones, before use.
      this.userName = credentials[0].trim();
      this.password = credentials[1].trim();

      this.userName = Utilities.removeLineBreaks(this.userName);
      this.password = Utilities.removeLineBreaks(this.password);

      // WebServiceRest gets the URL-encoded form, while the fields keep the plain text returned by
      // getUserName and getPassword.
      WebServiceRest.setEmail(urlEncode(this.userName));
      WebServiceRest.setPassword(urlEncode(this.password));

      result = 1;
    }
    else if (!suppressDialog) {
      LoginPanel loginPanel = new LoginPanel(showError, online, true, WebServiceRest.devMode);
      String[] options = { "Login", "Cancel" };
      String initialOption = "Login";

      if (!online) {
        options = new String[] { "Try Again", "Cancel" };
        initialOption = "Try Again";
      }
      // showOptionDialog returns the index of the chosen button, so 0 is Login or Try Again;
      // closing the window returns -1 and counts as Cancel, giving 2.
      if (JOptionPane.showOptionDialog(DesktopEncoder.getFrame(), loginPanel, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, initialOption) == 0) {
        // Offline the dialog offers "Try Again", and its fields are not read.
        if (online) {
          this.userName = loginPanel.getEmail().trim();
          this.password = loginPanel.getPassword().trim();

          this.userName = Utilities.removeLineBreaks(this.userName);
          this.password = Utilities.removeLineBreaks(this.password);

          WebServiceRest.setEmail(urlEncode(this.userName));
          WebServiceRest.setPassword(urlEncode(this.password));
        }
      } else result = 2;

    }

    return result;
  }

  /**
   * Sends a HEAD request and treats any status below 400 as existing, so a 301 redirect counts as
   * reachable. A connect failure throws IOException to the caller.
   */
  private static boolean urlExists(String url, boolean paramBoolean) throws IOException {
    HttpURLConnection conn = null;
    try {
      if (Config.enabled) {
        System.setProperty("https.proxyHost", Config.host.trim());
        System.setProperty("https.proxyPort", Config.port.trim());
      } else {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
      }

      conn = (HttpURLConnection)new URL(url).openConnection();
      conn.setConnectTimeout(connectTimeout);
      conn.setReadTimeout(connectTimeout);
      conn.setRequestMethod("HEAD");

      int responseCode = conn.getResponseCode();

      return responseCode < 400;
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Returns true when the settings hold a company list. Otherwise it shows the login panel with a
   * single Continue button (2 and -1 are OK_CANCEL_OPTION and PLAIN_MESSAGE) and returns false
   * whatever the user does.
   */
  public static boolean promptIfNull(Settings paramSettings, boolean paramBoolean)
  {
    boolean bool = paramSettings.getCompanies() != null;

    if (!bool) {
      LoginPanel localLoginPanel = new LoginPanel(false, paramBoolean, false, WebServiceRest.devMode);
      String[] arrayOfString = { "Continue" };
      JOptionPane.showOptionDialog(DesktopEncoder.getFrame(), localLoginPanel, "", 2, -1, null, arrayOfString, "Continue");
    }

    return bool;
  }

  /**
   * Sends bytes [start, end) of the clip file as one raw POST body. It returns true
   * only when the JSON reply has status_code 0. Any exception is logged and yields false.
   */
  public static boolean uploadChunk(String url, VideoJob job, long start, long end, String token, boolean paramBoolean, Clip clip) {
    HttpURLConnection conn = null;
    OutputStream out = null;

    FileInputStream in = null;
    BufferedReader reader = null;

    boolean success = false;
    try
    {
      File file = clip.getOutputFile();
      if (!file.exists()) {
        logger.info("[webtools]httpPost_fileNoExist: " + file.toString());
        // A missing output file is reported as success without opening a connection.
        return true;
      }

      job.getProgressListener();
      long length = file.length();
      // end - start must fit in an int; e.g. start 0 and end 1048576 give a 1 MiB chunk.
      int chunkSize = (int)(end - start);

      logger.info("*** HTTP Upload Post (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***");
      logger.info("URL = " + url);
      logger.info("Local file = " + file + " (length = " + length + ", bytes " + start + " to " + (end - 1L) + ", chunksize = " + chunkSize);

      conn = (HttpURLConnection)new URL(url).openConnection();
      conn.setReadTimeout(connectTimeout);
      conn.setConnectTimeout(connectTimeout);

      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);

      // Fixed-length streaming means exactly end - start bytes must be written. The
      // end offset is exclusive, as the "to (end - 1)" log line shows.
      conn.setFixedLengthStreamingMode(chunkSize);

      // The API token and the local time-zone offset travel as custom headers on every chunk.
      conn.addRequestProperty("X_PFTP_API_TOKEN", token);
      conn.addRequestProperty("X_PFTP_LOCAL_TS_OFFSET", "" + DesktopEncoder.getTimeZoneOffset());

      conn.setRequestProperty("USER-AGENT", "brightfeed_5.2.2");
      conn.setRequestProperty("Content-Type", "application/octet-stream");

      in = new FileInputStream(file);
      out = conn.getOutputStream();

      byte[] buffer = new byte[1024];
      int count = 0;
      long position = start;
      // skip may move fewer bytes than asked, so it repeats until start bytes of the file have
      // been passed.
      for (long skipped = in.skip(position); skipped < position; skipped += in.skip(position - skipped));
      // The loop also stops as soon as DesktopEncoder.processing turns false.
      while (((count = in.read(buffer, 0, 1024)) >= 0) && (DesktopEncoder.processing)) {
        position += count;
        if (position < end) {
          out.write(buffer, 0, count);
          out.flush();
        } else {
          // last buffer: only the bytes up to the chunk end are sent
          out.write(buffer, 0, Math.min(count, (int)(1024L - (position - end))));
          break;
        }

      }

      // Reading the response completes the request; a status of 400 or more makes getInputStream
      // throw, and the catch turns that into false.
      reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

      String response = "";String line;
      while ((line = reader.readLine()) != null)
      {
        response = response + line;
      }

      logger.info("*** HTTP Upload Response (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***");
      logger.info("status = " + conn.getResponseCode());
      logger.info("content = " + response);

      int statusCode = 0;
      // A reply that is not a JSON object, or lacks an integer status_code, raises an exception
      // that the catch below logs and turns into false.
      JSONObject json = (JSONObject)JSONSerializer.toJSON(response);

      if (json != null) {
        statusCode = json.getInt("status_code");

        success = statusCode == 0;

        logger.info("[WebTools].success / status code: " + success + " / " + statusCode);
      }
    } catch (Exception e) {
      logger.error("Problem posting data!", e);
    } finally {
      // Each close has its own try, because any of the three may still be null when an earlier
      // step failed.
      try { in.close(); } catch (Exception ignore) {
      }
      try { out.close(); } catch (Exception ignore) {
      }
      try { reader.close(); } catch (Exception ignore) {
      }
    }
    return success;
  }

  /**
   * Returns false when the uploader prints the error marker line, or when the process cannot be
   * started or its output read (logged), so the caller sends the chunk again.
   */
  public final boolean runCUploader(String url, VideoJob job, String token, long start, long end, int chunkCount, int chunkNumber, boolean trackProgress)
  {
    Process process = null;

    String useProxy = "false";

    File file = job.getOutputFile();
    String filePath = file.toString();

    // Passed to the uploader as its last argument, the string "true" or "false".
    if (Config.enabled)
    {
      useProxy = "true";
    }
    try
    {
      // Slot order follows the template: program path, URL, token, file, start, end, proxy host,
      // proxy port, proxy flag.
      uploaderArguments[0] = DesktopEncoder.getCupPath();
      uploaderArguments[1] = url;
      uploaderArguments[2] = token;
      uploaderArguments[3] = filePath;
      uploaderArguments[4] = Long.toString(start);
      uploaderArguments[5] = Long.toString(end);

      // A null host or one shorter than two characters becomes the literal "Host" (likewise
      // "Port"), so the uploader always receives all nine arguments.
      if ((Config.host != null) && (Config.host.length() >= 2)) {
        uploaderArguments[6] = Config.host;
      } else {
        uploaderArguments[6] = "Host";
      }

      if ((Config.port != null) && (Config.port.length() >= 2)) {
        uploaderArguments[7] = Config.port;
      } else {
        uploaderArguments[7] = "Port";
      }

      uploaderArguments[8] = useProxy;

      logger.info("*** C Uploader ***");
      String header = "file to read = " + filePath + "\n";
      String commandLine = "";
      for (int i = 0; i < uploaderArguments.length; i++) {
        // the API token is masked in the log
        String arg = (i == 2) ? "****" : uploaderArguments[i];
        commandLine = commandLine + arg + " ";
      }

      logger.info(header + commandLine);

      ProcessBuilder builder = new ProcessBuilder(uploaderArguments);
      // Merges the uploader's stderr into stdout, so one reader sees every line and the error
      // marker is found on either stream.
      builder.redirectErrorStream(true);
      // The uploader runs with the resources directory as its working directory.
      builder.directory(new File(DesktopEncoder.getResourcesDir()));
      process = builder.start();

      String line = "";
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

      // Progress is counted in steps of ten per chunk. With chunkCount = 4 and chunkNumber = 2 the
      // total is 40, and the first "Progress:" line reports 11 of 40.
      long total = chunkCount * 10;
      long base = (chunkNumber - 1) * 10;
      long step = 1L;
      // Reads until the uploader closes its output; the exit code is not consulted.
      while ((line = reader.readLine()) != null) {
        if ((trackProgress) && (line.indexOf("Progress:") != -1)) {
          long progress = base + step;

          try {
            job.getProgressListener().setProgress(progress, total);
          }
          catch (Exception ignore)
          {
          }
          ++step; } else {
          // When progress is not tracked, Progress lines are dropped and not logged.
          if (line.indexOf("Progress:") != -1)
            continue;
          logger.info("[WebTools].cUploader: " + line);

          if (line.contains(errorMarker)) {
            logger.info("[WebTools].cUploader: ERROR Detected. Exit.");
            return false;
          }
        }
      }

      return true;
    }
    catch (Exception e)
    {
      logger.error("Problem cUploader!", e);
      return false;
    }
    catch (Error e) {
      logger.error("Problem cUploader.err!", e);
      return false;
    }
    finally {
      // also closes the process's streams; after the error marker the uploader may still run
      if (process != null) process.destroy();
    }
  }

  /**
   * Returns true when no proxy is configured. Otherwise it tries a TCP connect to host:port within
   * socketTimeout and returns false for a blank host or port, an unknown host, an I/O failure or a
   * non-numeric port such as "80a".
   */
  public static boolean isProxyReachable()
  {
    boolean reachable = true;

    if (Config.enabled) {
      reachable = false;
    }

    if ((Config.enabled) && (StringUtils.isNotBlank(Config.host))) {
      try
      {
        reachable = false;
        if (StringUtils.isNotBlank(Config.port))
        {
          int port = Integer.parseInt(Config.port);

          InetSocketAddress address = new InetSocketAddress(Config.host, port);

          Socket socket = null;
          try {
            socket = new Socket();
            socket.connect(address, socketTimeout);
            reachable = true;
          } finally {
            if (socket != null)
              try {
                socket.close();
              }
              catch (IOException ignore) {
              }
          }
        }
      }
      catch (UnknownHostException e) {
        logger.warn("Unknown host", e);
      } catch (SocketTimeoutException e) {
        logger.warn("Host found, but socket connection timed out...", e);

        // A timeout means the host name resolved, so the proxy is treated as reachable.
        reachable = true;
      }
      catch (IOException e) {
        logger.warn("Unreachable host", e);
      }
      catch (NumberFormatException e) {
        logger.warn("Incorrect port number", e);
      }
    }

    return reachable;
  }

  /**
   * Asks the default ProxySelector which proxies it would use for baseUrl and logs each one; it
   * returns false on every path.
   */
  public static boolean logProxySettings()
  {
    boolean result = false;
    try {
      List<Proxy> proxies = ProxySelector.getDefault().select(new URI(baseUrl));

      for (Proxy proxy : proxies) {
        logger.info("[Webtools].proxy hostname : " + proxy.type());

        InetSocketAddress address = (InetSocketAddress)proxy.address();

        // A DIRECT entry has no address, which is logged as no proxy.
        if (address == null) {
          logger.info("[Webtools].checkProxy().NoProxy Detected.");
        }
        else {
          logger.info("[Webtools].checkProxy().hostname: " + address.getHostName());
          logger.info("[Webtools].checkProxy().port: " + address.getPort());
        }
      }
    } catch (Exception e) {
      logger.info("[Webtools].checkProxy().error: " + e.getMessage());
    }

    return result;
  }

  public final boolean isLoginRequired()
  {
    return this.loginRequired;
  }

  /**
   * Takes effect at the next buffer read in downloadFile, and only when that job has a progress
   * listener; it then stays set for this instance's later downloads.
   */
  public final void stopDownload()
  {
    this.stopped = true;
  }

  /**
   * Returns the plain, trimmed name, not the URL-encoded form given to WebServiceRest.
   */
  public final String getUserName()
  {
    return this.userName;
  }

  public final String getPassword()
  {
    return this.password;
  }

  /**
   * Changes only this field; the email already set on WebServiceRest stays as it was.
   */
  public final void setUserName(String userName)
  {
    this.userName = userName;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
