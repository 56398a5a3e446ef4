/*
 * Checks the tab bar. Panes are made on first use and keep their page across switches, and the
 * selected tab turns bold and dark. On wide screens panes are capped at 480dp and centred, while
 * up to 512dp they fill the width. Messages have two segments plus an unread dot. Signed-out gated
 * tabs send login back towards their tab.
 */
package cn.evbefen.wenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class TabsTest extends Launched {

  @Test
  public void panesAreMadeOnFirstUseAndKeepTheirPlace() throws Exception {
    launch();
    assertNull(pane("community"));
    click("社区");
    assertEquals(ORIGIN + "/community/", loaded("community"));
    assertTrue(shown(pane("community")));
    assertFalse(shown(pane("home")));
    pane("community").loadUrl(ORIGIN + "/community/topic-1/");
    click("首页");
    click("社区");
    // Switching back does not reload: the pane keeps the topic it last loaded.
    assertEquals(ORIGIN + "/community/topic-1/", loaded("community"));
    assertEquals(Typeface.DEFAULT_BOLD, text("社区").getTypeface());
    assertEquals(Color.parseColor("#1A1A1A"), text("社区").getCurrentTextColor());
    assertEquals(Color.parseColor("#8D8D8D"), text("首页").getCurrentTextColor());
  }

  @Test
  @Config(qualifiers = "w900dp-h700dp")
  public void wideScreensGetCentredPagesOf480dp() throws Exception {
    launch();
    // 100 ms lets the posted layout work apply the page width.
    later(100);
    FrameLayout.LayoutParams page = (FrameLayout.LayoutParams) pane("home").getLayoutParams();
    // dp turn into pixels by density; for example, density 2 gives 960.
    assertEquals(Math.round(480 * app.getResources().getDisplayMetrics().density), page.width);
    assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, page.gravity);
  }

  @Test
  @Config(qualifiers = "w500dp-h700dp")
  public void pagesUpTo512dpFillTheWidth() throws Exception {
    launch();
    later(100);
    // At 500dp, under the 512dp limit, the pane keeps MATCH_PARENT.
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, pane("home").getLayoutParams().width);
  }

  @Test
  public void messagesHaveTwoSegmentsAndADotForUnread() throws Exception {
    signIn();
    launch();
    click("消息");
    assertTrue(shown(pane("mail")));
    assertTrue(text("私信").isShown());
    click("通知");
    assertTrue(shown(pane("notes")));
    assertFalse(shown(pane("mail")));
    assertEquals(Typeface.DEFAULT_BOLD, text("通知").getTypeface());
    lands("notes", ORIGIN + "/notifications/");
    // The notes page is given script that reports unread state through HfAndroid.unread.
    assertTrue(web("notes").getLastEvaluatedJavascript().contains("HfAndroid.unread("));
    View dot = (View) field(app, "mailDot");
    page("notes").unread(true);
    assertTrue(shown(dot));
    page("notes").unread(false);
    assertFalse(shown(dot));
  }

  @Test
  public void signedOutGateLogsInTowardsItsTab() throws Exception {
    launch();
    click("书架");
    assertTrue(text("登录后才能看书架").isShown());
    // The gate shows, and no shelf pane is made while signed out.
    assertNull(pane("shelf"));
    click("去登录");
    // redirect_to carries the tab's full site URL, encoded.
    assertEquals(ORIGIN + "/login/?redirect_to=" + Uri.encode(ORIGIN + "/bookshelf/"), loaded("login"));
    click("消息");
    assertTrue(text("登录后才能看私信和通知").isShown());
    click("去登录");
    assertEquals(ORIGIN + "/login/?redirect_to=" + Uri.encode(ORIGIN + "/messages/"), loaded("login"));
  }
}
