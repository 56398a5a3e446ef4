/*
 * Follows the login and activation panes. They appear only after their page reports ready through
 * surfaceReady, then cover the tab bar and show a back arrow. After sign-in they hand over to the
 * target tab once that tab's page has in turn reported ready. Back leaves both flows, and signing
 * out sends the logout request with the session cookie and then clears it.
 */
package cn.evbefen.wenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SignInTest extends Launched {

  @Test
  public void loginShowsWhenPaintedAndHandsOffToItsTabOnceSignedIn() throws Exception {
    launch();
    click("书架");
    click("去登录");
    WebView login = pane("login");
    // The tab bar stays visible until the login page reports it is painted.
    assertTrue(text("首页").isShown());
    page("login").surfaceReady("login", "login");
    assertTrue(login.getElevation() > 0);
    assertFalse(text("首页").isShown());
    assertTrue(text("←").isShown());
    pane("home").loadUrl(ORIGIN + "/story/a/");
    signIn();
    // Following to the bookshelf once signed in is taken: the shelf loads it and home is reset to
    // the root.
    assertTrue(follow("login", ORIGIN + "/bookshelf/"));
    assertEquals(ORIGIN + "/bookshelf/", loaded("shelf"));
    assertEquals(ORIGIN + "/", loaded("home"));
    // The login stays up until the shelf's page reports ready, so no blank pane shows.
    assertTrue(shown(login));
    lands("shelf", ORIGIN + "/bookshelf/");
    page("shelf").surfaceReady("shelf", "content");
    assertFalse(shown(login));
    assertTrue(shown(pane("shelf")));
    assertTrue(text("书架").isShown());
  }

  @Test
  public void backDropsTheLogin() throws Exception {
    launch();
    page("home").openGateLogin();
    app.onBackPressed();
    assertFalse(shown(pane("login")));
    page("home").openGateLogin();
    page("login").surfaceReady("login", "login");
    app.onBackPressed();
    assertFalse(shown(pane("login")));
    assertTrue(text("首页").isShown());
    click("书架");
    click("去登录");
    page("login").surfaceReady("login", "login");
    app.onBackPressed();
    // Back from a login opened by the shelf gate returns to that gate.
    assertTrue(text("登录后才能看书架").isShown());
  }

  @Test
  public void activationLinkOpensTheActivationFlowAndBackLeavesIt() throws Exception {
    launch();
    String away = "https://elsewhere.example/confirm?key=k0";
    // An activation link off the site opens outside, and no account pane is made.
    page("home").openActivation(away);
    idle();
    assertEquals(null, pane("account"));
    assertEquals(Uri.parse(away), shadowOf(app).getNextStartedActivity().getData());
    String link = ORIGIN + "/login/?action=activate&key=k1";
    assertTrue(follow("home", link));
    assertEquals(link, loaded("account"));
    page("account").surfaceReady("account", "activation");
    assertTrue(pane("account").getElevation() > 0);
    assertTrue(text("←").isShown());
    app.onBackPressed();
    assertFalse(shown(pane("account")));
    assertTrue(shown(pane("home")));
    assertTrue(follow("home", ORIGIN + "/login/?action=activate&key=k3"));
    page("account").surfaceReady("account", "activation");
    // Reaching the account root ends the activation flow, shown by elevation 0 and the bold 我的
    // tab.
    assertFalse(follow("account", ORIGIN + "/account/"));
    assertEquals(0f, pane("account").getElevation(), 0f);
    assertEquals(Typeface.DEFAULT_BOLD, text("我的").getTypeface());
    app.onBackPressed();
    assertFalse(shown(pane("account")));
    assertTrue(shown(pane("home")));
  }

  @Test
  public void signOutSendsTheLogoutRequestAndClearsTheSession() throws Exception {
    signIn();
    launch();
    click("我的");
    assertTrue(text("退出").isShown());
    AtomicReference<String> cookie = new AtomicReference<>();
    HttpServer server = serve("bye", cookie);
    try {
      assertTrue(follow("account", address(server) + "/?action=logout"));
      // Logout finishes off the UI thread, so this polls up to 300 rounds of 10 ms until loggedIn
      // turns false.
      for (int i = 0; i < 300 && app.loggedIn(); i++) {
        Thread.sleep(10);
        idle();
      }
    } finally {
      server.stop(0);
    }
    // The logout request carried the session cookie that signIn set.
    assertEquals("wordpress_logged_in_1=reader", cookie.get());
    assertFalse(app.loggedIn());
    // After sign-out, home is blanked and the account pane reloads its root.
    assertEquals("about:blank", loaded("home"));
    assertEquals(ORIGIN + "/account/", loaded("account"));
    assertFalse(text("退出").isShown());
  }
}
