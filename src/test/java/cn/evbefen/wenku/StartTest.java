/*
 * Checks start-up. All five tabs show, home loads behind a splash, and the splash lifts when home
 * finishes or after eight seconds. The community pane is made hidden after 1.5 s, and remote
 * WebView debugging is switched off. A saved tab comes back only while signed in.
 */
package cn.evbefen.wenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StartTest extends Launched {

  @Test
  @Config(shadows = WebViewDebugging.class)
  public void startsOnHomeBehindTheSplashWhichLiftsWhenHomeFinishes() throws Exception {
    launch();
    // FALSE means launch explicitly turned debugging off; null would mean it was never set.
    assertEquals(Boolean.FALSE, WebViewDebugging.enabled);
    for (String tab : new String[] {"首页", "书架", "社区", "消息", "我的"}) assertTrue(tab, text(tab).isShown());
    assertEquals(ORIGIN + "/", loaded("home"));
    assertTrue(shown((android.view.View) field(app, "splash")));
    lands("home", ORIGIN + "/");
    assertFalse(shown((android.view.View) field(app, "splash")));
    assertEquals(null, pane("community"));
    // After 1500 ms the community pane is made and loaded, but kept hidden.
    later(1500);
    assertEquals(ORIGIN + "/community/", loaded("community"));
    assertFalse(shown(pane("community")));
  }

  @Test
  public void splashLiftsAfterEightSecondsWithoutAPage() throws Exception {
    launch();
    later(8000);
    assertFalse(shown((android.view.View) field(app, "splash")));
  }

  @Test
  public void savedTabComesBackOnlyWhileSignedIn() throws Exception {
    // Stores "community" under the key tab in the hfwenapp preferences before launch.
    RuntimeEnvironment.getApplication().getSharedPreferences("hfwenapp", Context.MODE_PRIVATE)
      .edit().putString("tab", "community").commit();
    launch();
    // Signed out, the saved tab is ignored and its pane is not made.
    assertEquals(null, pane("community"));
    signIn();
    // The second launch reads the same preferences, now with the site cookie set.
    launch();
    assertEquals(ORIGIN + "/community/", loaded("community"));
    assertTrue(shown(pane("community")));
  }
}
