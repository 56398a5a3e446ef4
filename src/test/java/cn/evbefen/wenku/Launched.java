/*
 * Base class for the Robolectric tests. launch starts MainActivity through Device and keeps both
 * the controller and the activity, and every other helper acts on that activity. Main-looper posts
 * run only when idle or later is called, so helpers that trigger UI work idle afterwards. Pane
 * helpers reach the activity's private panes map by reflection and inspect loads, scripts and
 * clients through ShadowWebView. plugin drives Capacitor's bridge the way the page does. signIn
 * writes to the shared CookieManager, so a cookie set before launch is already in place when the
 * app starts.
 */
package cn.evbefen.wenku;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import host.Device;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the device does and drives it as the site's pages and the user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
  static final String ORIGIN = MainActivity.ORIGIN;
  ActivityController<?> controller;
  MainActivity app;

  /**
   * This must run before any helper that reads app or controller.
   */
  void launch() throws Exception {
    controller = Device.launch();
    app = (MainActivity) controller.get();
  }

  static void signIn() {
    // The cookie is set on the site's root path with an expiry far in the future, so it never
    // lapses during a run.
    CookieManager.getInstance().setCookie(ORIGIN + "/", "wordpress_logged_in_1=reader; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
  }

  static void idle() {
    // Runs every task already queued on the main looper without moving the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void later(long millis) {
    // Advances the clock and runs delayed tasks falling due within that time. For example,
    // later(1800) also runs a post delayed by 1500 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  TextView text(String label) {
    return find(app.getWindow().getDecorView(), label);
  }

  private static TextView find(View view, String label) {
    // This is a depth-first search in child order, and the first match wins. contentEquals
    // compares the view's text as characters.
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return (TextView) view;
    // A view that is neither a matching TextView nor a group ends its branch with null.
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      TextView hit = find(((ViewGroup) view).getChildAt(i), label);
      if (hit != null) return hit;
    }
    return null;
  }

  void click(String label) {
    // text returns null when no view has this label, so clicking a missing label fails with a
    // NullPointerException.
    text(label).performClick();
    idle();
  }

  static boolean shown(View view) {
    return view != null && view.getVisibility() == View.VISIBLE;
  }

  /**
   * Only fields declared on the owner's own class are found, not inherited ones. A missing or
   * inaccessible field fails the test as an AssertionError.
   */
  Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  private Object paneState(String id) {
    // The panes map is keyed by pane id, such as "home", "shelf" or "login".
    return ((Map<?, ?>) field(app, "panes")).get(id);
  }

  WebView pane(String id) {
    return (WebView) field(paneState(id), "web");
  }

  /** Sets the URL that the pane last reported, without its client's reactions. */
  void at(String id, String url) throws ReflectiveOperationException {
    // Writing the field directly means none of the client's callbacks run for this URL.
    Field field = paneState(id).getClass().getDeclaredField("url");
    field.setAccessible(true);
    field.set(paneState(id), url);
  }

  ShadowWebView web(String id) {
    return shadowOf(pane(id));
  }

  String loaded(String id) {
    return web(id).getLastLoadedUrl();
  }

  MainActivity.HfJs page(String id) {
    // This is the object the pane registered under the name HfAndroid; tests call it in place of
    // the page's own script.
    return (MainActivity.HfJs) web(id).getJavascriptInterface("HfAndroid");
  }

  WebViewClient client(String id) {
    return web(id).getWebViewClient();
  }

  /** A main-frame navigation in a pane; true when the shell took it over. */
  boolean follow(String id, String url) {
    // The return value is the client's decision, true meaning the WebView must not load the URL
    // itself. The idle that follows lets posted tab switches and loads run before assertions.
    boolean taken = client(id).shouldOverrideUrlLoading(pane(id), request(url));
    idle();
    return taken;
  }

  /** A page that a pane loads: started, committed and finished. */
  void lands(String id, String url) {
    // The three callbacks come in the order a real load reports them.
    client(id).onPageStarted(pane(id), url, null);
    client(id).onPageCommitVisible(pane(id), url);
    client(id).onPageFinished(pane(id), url);
    idle();
  }

  /** Answers the last script that the page was asked to evaluate. */
  void answer(String id, String value) {
    // evaluateJavascript callbacks receive JSON-encoded results, so string answers must keep their
    // quotes, as in "\"close\"".
    web(id).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    idle();
  }

  static WebResourceRequest request(String url) {
    // Describes a user-tapped main-frame GET with no request headers and no redirect.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A server of the test's own on localhost: answers each request with the body, keeps its cookie. */
  static HttpServer serve(String body, AtomicReference<String> cookie) throws IOException {
    // Port 0 lets the system choose a free port, which address reads back.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // Only the first Cookie header of the most recent request is kept.
      cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The length is given up front, so the body goes out with a fixed Content-Length.
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  static String address(HttpServer server) {
    return "http://localhost:" + server.getAddress().getPort();
  }

  /** Calls a plugin method as the reader page does, through the bridge; returns the reply. */
  String plugin(String pluginId, String method, String options) throws InterruptedException {
    WebView bridge = app.getBridge().getWebView();
    // nanoTime makes each callbackId unique, so the loop below can recognise its own reply.
    String id = pluginId + "." + method + "." + System.nanoTime();
    ((MessageHandler) shadowOf(bridge).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // This waits at most 500 rounds of idle plus a 10 ms sleep, about five seconds, because a
    // plugin may answer from another thread.
    for (int i = 0; i < 500; i++) {
      idle();
      String reply = shadowOf(bridge).getLastEvaluatedJavascript();
      // The bridge replies by evaluating script that contains the callbackId. Only the last
      // evaluated script is checked, so an earlier reply can be missed.
      if (reply != null && reply.contains(id)) return reply;
      Thread.sleep(10);
    }
    throw new AssertionError("no reply to " + id);
  }
}
