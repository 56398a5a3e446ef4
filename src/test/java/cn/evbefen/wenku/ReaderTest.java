package cn.evbefen.wenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ReaderTest extends Launched {
  /**
   * A chapter page on the site's own origin, the kind of link that opens the reader.
   */
  static final String CHAPTER = ORIGIN + "/chapter/one/";

  WebView bridge() {
    return app.getBridge().getWebView();
  }

  @Test
  public void chapterLinkOpensTheReaderAndBackClosesIt() throws Exception {
    launch();
    assertTrue(follow("home", CHAPTER));
    assertTrue(shown(bridge()));
    assertFalse(text("首页").isShown());
    // The chapter URL is passed encoded as the reader page's url query parameter.
    assertEquals("https://localhost/reader.html?url=" + Uri.encode(CHAPTER), shadowOf(bridge()).getLastLoadedUrl());
    app.onBackPressed();
    // Back asks the reader page by script, and only its "close" answer makes the shell hide the
    // reader.
    shadowOf(bridge()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"close\"");
    assertFalse(shown(bridge()));
    assertTrue(shown(pane("home")));
    assertTrue(text("首页").isShown());
  }

  @Test
  public void shellPluginRunsTheShellFromTheReaderPage() throws Exception {
    launch();
    String reply = plugin("Shell", "openReader", "{\"url\":\"" + CHAPTER + "\"}");
    // success is true in the reply once onShell has run the work and resolved the call.
    assertTrue(reply, reply.contains("\"success\":true"));
    assertTrue(shown(bridge()));
    assertEquals("https://localhost/reader.html?url=" + Uri.encode(CHAPTER), shadowOf(bridge()).getLastLoadedUrl());
    // Here no color is given, yet night alone gives the #1C1C1C root background checked below.
    plugin("Shell", "setChrome", "{\"night\":true}");
    // Edge to edge, the shell's root shows behind the bars.
    assertEquals(Color.parseColor("#1C1C1C"), ((ColorDrawable) ((View) field(app, "shellRoot")).getBackground()).getColor());
    // In night mode the status bar does not use light-bar appearance.
    assertFalse(WindowCompat.getInsetsController(app.getWindow(), bridge()).isAppearanceLightStatusBars());
  }

  @Test
  public void loginFromTheReaderReturnsToItAndRefreshesFollowState() throws Exception {
    launch();
    app.openReader(CHAPTER);
    plugin("Shell", "openLogin", "{\"redirect\":\"" + CHAPTER + "\"}");
    assertEquals(ORIGIN + "/login/?redirect_to=" + Uri.encode(CHAPTER), loaded("login"));
    page("login").surfaceReady("login", "login");
    // Once the login page reports it is painted, its elevation lifts it above the reader.
    assertTrue(pane("login").getElevation() > bridge().getElevation());
    app.onBackPressed();
    assertTrue(shown(bridge()));
    plugin("Shell", "openLogin", "{\"redirect\":\"" + CHAPTER + "\"}");
    ViewGroup stage = (ViewGroup) bridge().getParent();
    // Before the login reports ready, the reader stays later in the stage's child order, so it
    // keeps drawing on top.
    assertTrue(stage.indexOfChild(bridge()) > stage.indexOfChild(pane("login")));
    page("login").surfaceReady("login", "login");
    signIn();
    // A login page finishing while signed in closes the login, shows the reader again and asks it
    // to refresh follow state.
    client("login").onPageFinished(pane("login"), ORIGIN + "/login/?redirect_to=" + Uri.encode(CHAPTER));
    assertFalse(shown(pane("login")));
    assertTrue(shown(bridge()));
    assertEquals("window.hfRefreshFollow && window.hfRefreshFollow()", shadowOf(bridge()).getLastEvaluatedJavascript());
  }

  @Test
  public void siteFetchReturnsThePageFetchedWithTheSiteSession() throws Exception {
    signIn();
    launch();
    AtomicReference<String> cookie = new AtomicReference<>();
    HttpServer server = serve("<h1>第一章</h1>", cookie);
    String page = address(server) + "/chapter/one/";
    // This cookie is set for the test server's own URL, not for ORIGIN, so the server can only see
    // it if the fetch sends the WebView's cookie for that URL.
    android.webkit.CookieManager.getInstance().setCookie(page, "wordpress_logged_in_1=local");
    String reply;
    try {
      reply = plugin("SiteFetch", "fetch", "{\"url\":\"" + page + "\"}");
    } finally {
      // The server is stopped even when the call fails, so no server outlives the test.
      server.stop(0);
    }
    assertTrue(reply, reply.contains("\"status\":200"));
    // The slash in the body comes back escaped as \/ inside the JSON reply.
    assertTrue(reply, reply.contains("\"body\":\"<h1>第一章<\\/h1>\""));
    assertTrue(reply, reply.contains("\"loggedIn\":true"));
    assertTrue(cookie.get(), cookie.get().contains("wordpress_logged_in_1=local"));
    reply = plugin("SiteFetch", "fetch", "{\"url\":\"" + page + "\"}");
    // With the server stopped, the connection fails, the exception rejects the call, and the reply
    // carries success false.
    assertTrue(reply, reply.contains("\"success\":false"));
  }
}
