/*
 * Checks where the shell sends navigations and back presses. follow feeds a main-frame link to a
 * pane's client and reports whether the shell took it. The outcome is then read from the current
 * tab, the URL a pane last loaded, or the next started activity for links opened outside.
 * handoffFrom relaunches signed out each time to learn which pane a login's redirect_to hands over
 * to.
 */
package cn.evbefen.wenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RoutingTest extends Launched {

  String tab() {
    // currentTab holds the id of the tab being shown.
    return (String) field(app, "currentTab");
  }

  void opensOutside(String url) {
    // getNextStartedActivity removes the intent it returns, so each call checks exactly one
    // outside open.
    Intent out = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals(Uri.parse(url), out.getData());
  }

  @Test
  public void backUnwindsLoginBackendAuthHistoryInnerPageAndTabThenExits() throws Exception {
    signIn();
    launch();
    // 3000 ms lets the launch's delayed work run before back is tried.
    later(3000);
    page("home").openGateLogin();
    app.onBackPressed();
    assertFalse(shown(pane("login")));
    click("我的");
    // Setting the URL and then loading a blank page makes any reload of the account root that back
    // triggers show up as the last load.
    at("account", ORIGIN + "/wp-admin/");
    pane("account").loadUrl("about:blank");
    app.onBackPressed();
    assertEquals(ORIGIN + "/account/", loaded("account"));
    at("account", ORIGIN + "/login/");
    pane("account").loadUrl("about:blank");
    app.onBackPressed();
    assertEquals(ORIGIN + "/account/", loaded("account"));
    at("account", ORIGIN + "/account/");
    // With WebView history available, back goes back once in the pane instead of reloading.
    web("account").setCanGoBack(true);
    app.onBackPressed();
    assertEquals(1, web("account").getGoBackInvocations());
    web("account").setCanGoBack(false);
    at("account", ORIGIN + "/account/settings/");
    pane("account").loadUrl("about:blank");
    app.onBackPressed();
    assertEquals(ORIGIN + "/account/", loaded("account"));
    at("account", ORIGIN + "/account/");
    // From the account root with no history, back switches to the home tab.
    app.onBackPressed();
    assertEquals("home", tab());
    app.onBackPressed();
    // The first back on home only shows a toast; the next press finishes the activity.
    assertEquals("再按一次退出海风文库", ShadowToast.getTextOfLatestToast());
    assertFalse(app.isFinishing());
    app.onBackPressed();
    assertTrue(app.isFinishing());
  }

  @Test
  public void paneLinksAreRoutedOutsideToTheAccountTabOrOffAuthPages() throws Exception {
    launch();
    assertTrue(follow("home", "https://news.example.org/a"));
    opensOutside("https://news.example.org/a");
    // Ordinary site pages are left to the pane itself, shown by false.
    assertFalse(follow("home", ORIGIN + "/story/a/"));
    // A lost-password auth page is taken out of home and sent to the account tab.
    assertTrue(follow("home", ORIGIN + "/wp-login.php?action=lostpassword"));
    assertEquals("account", tab());
    click("首页");
    assertTrue(follow("home", ORIGIN + "/wp-admin/"));
    assertEquals("account", tab());
    click("首页");
    signIn();
    pane("home").loadUrl("about:blank");
    // A signed-in user following register is kept off it, and home reloads the site root.
    assertTrue(follow("home", ORIGIN + "/register/"));
    assertEquals(ORIGIN + "/", loaded("home"));
  }

  @Test
  public void staffDeskLetsWpAdminOpenInTheAccountPane() throws Exception {
    signIn();
    launch();
    click("我的");
    // Without staff standing, wp-admin is taken and routed away rather than loaded in place.
    assertTrue(follow("account", ORIGIN + "/wp-admin/edit.php"));
    lands("account", ORIGIN + "/account/");
    // The page's true answer to the script evaluated as the account page landed lets wp-admin load
    // in the account pane afterwards.
    answer("account", "true");
    assertFalse(follow("account", ORIGIN + "/wp-admin/edit.php"));
    // A staff link off the site's origin loads the account root instead.
    page("home").openStaff("https://elsewhere.example/wp-admin/");
    assertEquals(ORIGIN + "/account/", loaded("account"));
    page("home").openStaff(ORIGIN + "/wp-admin/post.php?post=3");
    assertEquals(ORIGIN + "/wp-admin/post.php?post=3", loaded("account"));
  }

  @Test
  public void onlySiteChapterPagesOpenTheReader() throws Exception {
    launch();
    // Feed, comment anchor and query variants of a chapter stay in the pane and do not open the
    // reader.
    assertFalse(follow("home", ORIGIN + "/chapter/one/feed/"));
    assertFalse(follow("home", ORIGIN + "/chapter/one/#comments"));
    assertFalse(follow("home", ORIGIN + "/chapter/one/?corder=desc"));
    assertTrue(follow("home", "https://other.example/chapter/one/"));
    opensOutside("https://other.example/chapter/one/");
    assertFalse(shown(app.getBridge().getWebView()));
    // Unlike other.example, this host counts as the site for chapter links and opens the reader.
    assertTrue(follow("home", "https://m.library.example/chapter/one/"));
    assertTrue(shown(app.getBridge().getWebView()));
  }

  @Test
  public void onlySiteUploadedImageFilesAreHeldBack() throws Exception {
    launch();
    // An image under uploads is matched whatever its case and query; it is taken, yet nothing
    // opens outside.
    assertTrue(follow("home", ORIGIN + "/wp-content/uploads/2024/05/Cover.JPG?w=300"));
    assertNull(shadowOf(app).getNextStartedActivity());
    // A non-image upload is left to the pane.
    assertFalse(follow("home", ORIGIN + "/wp-content/uploads/2024/05/notes.pdf"));
    assertTrue(follow("home", "https://cdn.example/wp-content/uploads/a.png"));
    opensOutside("https://cdn.example/wp-content/uploads/a.png");
  }

  @Test
  public void wpAdminScreensButNotItsAjaxOrLookalikesGoToTheAccountTab() throws Exception {
    launch();
    // admin-ajax and the /wp-administrator lookalike are not treated as admin screens, so the tab
    // stays home.
    assertFalse(follow("home", ORIGIN + "/wp-admin/admin-ajax.php?action=x"));
    assertFalse(follow("home", ORIGIN + "/wp-administrator/"));
    assertEquals("home", tab());
    // /wp-admin without a trailing slash still counts as admin.
    assertTrue(follow("home", ORIGIN + "/wp-admin"));
    assertEquals("account", tab());
  }

  @Test
  public void activationLinksAreKnownByTheirKeysButLogoutWins() throws Exception {
    launch();
    // "key=" inside the path is not a query key, so no account pane is made.
    assertFalse(follow("home", ORIGIN + "/story/key=1/"));
    assertNull(pane("account"));
    assertTrue(follow("home", ORIGIN + "/register/?key=abc"));
    assertEquals(ORIGIN + "/register/?key=abc", loaded("account"));
    assertTrue(follow("home", ORIGIN + "/email-confirm/?u=1"));
    assertEquals(ORIGIN + "/email-confirm/?u=1", loaded("account"));
    // A logout path wins over action=activate: nothing new loads in the account pane.
    assertTrue(follow("home", ORIGIN + "/fictioneer-logout?action=activate"));
    assertEquals(ORIGIN + "/email-confirm/?u=1", loaded("account"));
  }

  /** Signs in on an open login page whose URL is given, then presses back: the pane it hands to. */
  String handoffFrom(String loginUrl) throws Exception {
    // Clearing cookies makes each launch start signed out, so the gate login can open.
    CookieManager.getInstance().removeAllCookies(null);
    launch();
    page("home").openGateLogin();
    page("login").surfaceReady("login", "login");
    // The login URL is set directly; the handoff reads redirect_to from it.
    at("login", loginUrl);
    signIn();
    app.onBackPressed();
    // handoffPaneId holds the pane chosen for the handoff.
    return (String) field(app, "handoffPaneId");
  }

  @Test
  public void redirectToPicksTheTabAndFallsBackToTheAccount() throws Exception {
    String login = ORIGIN + "/login/?redirect_to=";
    assertEquals("shelf", handoffFrom(login + Uri.encode("/bookshelf/")));
    // An account URL whose from points at /bookshelf still picks the shelf.
    assertEquals("shelf", handoffFrom(login + Uri.encode(ORIGIN + "/account/?from=/bookshelf")));
    assertEquals("notes", handoffFrom(login + Uri.encode("/notifications/")));
    // The notifications target also selects the notes segment of messages.
    assertEquals("notes", field(app, "mailSub"));
    assertEquals("community", handoffFrom(login + Uri.encode("/community/topic-1/")));
    assertEquals(ORIGIN + "/community/topic-1/", loaded("community"));
    assertEquals("home", handoffFrom(login + Uri.encode("/story/a/")));
    // An off-site redirect falls back to the account pane, as do admin, logout and a missing
    // redirect_to below.
    assertEquals("account", handoffFrom(login + Uri.encode("https://evil.example/bookshelf/")));
    assertEquals("account", handoffFrom(login + Uri.encode("/wp-admin/")));
    assertEquals("account", handoffFrom(login + Uri.encode("/fictioneer-logout?x=/bookshelf")));
    assertEquals("account", handoffFrom(ORIGIN + "/login/"));
  }
}
