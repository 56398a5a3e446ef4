/*
 * Makes one HTTP request per call for the reader page. The connection comes from the activity's
 * connect, with the WebView cookie for that URL attached. The reply is a JSObject holding the
 * status, the connection's URL, the body text and the activity's login state. fetch builds and
 * sends the request, and read drains whichever stream holds the body. Any exception rejects the
 * call instead of resolving it. The connection is disconnected in finally on every path once it
 * exists.
 */
package cn.evbefen.wenku;

import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the site's pages for the reader page, which is served from https://localhost and cannot
 * read them across origins. The request carries the WebView's site cookies, so it is made as the
 * signed-in user.
 */
@CapacitorPlugin(name = "SiteFetch")
public class SiteFetchPlugin extends Plugin {

  @PluginMethod
  public void fetch(PluginCall call) {
    String url = call.getString("url");
    String body = call.getString("body");
    MainActivity shell = (MainActivity) getActivity();
    HttpURLConnection http = null;
    try {
      http = shell.connect(url, CookieManager.getInstance().getCookie(url));
      // An explicit "method" option wins. Otherwise a body means POST and no body means GET; for
      // example {"url":u,"body":"a=1"} is sent as POST.
      http.setRequestMethod(call.getString("method", body == null ? "GET" : "POST"));
      if (body != null) {
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = http.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = http.getResponseCode();
      JSObject result = new JSObject();
      result.put("status", status);
      // This is the connection's URL, which can differ from the requested one after a followed
      // redirect.
      result.put("url", http.getURL().toString());
      // Statuses of 400 and above carry their body on the error stream, and getInputStream would
      // throw for them.
      result.put("body", read(status >= 400 ? http.getErrorStream() : http.getInputStream()));
      result.put("loggedIn", shell.loggedIn());
      call.resolve(result);
    } catch (Exception ex) {
      // String.valueOf turns a null exception message into the text "null", so reject always gets
      // a string.
      call.reject(String.valueOf(ex.getMessage()), ex);
    } finally {
      if (http != null) http.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    // getErrorStream can return null when there is no error body; that case yields an empty body
    // string.
    if (in == null) return "";
    try (InputStream stream = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int n; (n = stream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
      // The bytes are always decoded as UTF-8, whatever charset the response declares.
      return bytes.toString(StandardCharsets.UTF_8.name());
    }
  }
}
