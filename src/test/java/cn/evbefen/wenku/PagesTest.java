/*
 * Checks behaviour inside panes. A shelf change reloads the shelf's root, either at once or when
 * the shelf is next shown. Site pages get the app's scripts when they start and finish, and
 * opening a post shows a notice that then clears. Bar colour and window insets reach the shell's
 * root view.
 */
package cn.evbefen.wenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

public class PagesTest extends Launched {

  @Test
  public void followChangesReloadTheShelfRootNowOrOnItsNextReveal() throws Exception {
    signIn();
    launch();
    click("书架");
    lands("shelf", ORIGIN + "/bookshelf/");
    // Loading a blank page first makes a later reload of the root visible as the last loaded URL.
    pane("shelf").loadUrl("about:blank");
    page("shelf").shelfChanged();
    assertEquals(ORIGIN + "/bookshelf/", loaded("shelf"));
    click("首页");
    pane("shelf").loadUrl("about:blank");
    // While the shelf is hidden, the change is only noted; the reload waits for the tab's next
    // reveal.
    page("home").shelfChanged();
    assertEquals("about:blank", loaded("shelf"));
    click("书架");
    assertEquals(ORIGIN + "/bookshelf/", loaded("shelf"));
  }

  @Test
  public void sitePagesGetTheAppScriptsAndComposingHidesTheTabBar() throws Exception {
    signIn();
    launch();
    click("社区");
    client("community").onPageStarted(pane("community"), ORIGIN + "/community/", null);
    assertTrue(web("community").getLastEvaluatedJavascript().startsWith("window.__hfPaneId='community';"));
    // The page finishes on /community/new/, the composing page, which is why the tab bar is hidden
    // afterwards.
    client("community").onPageFinished(pane("community"), ORIGIN + "/community/new/");
    assertTrue(web("community").getLastEvaluatedJavascript().contains("fictioneer_ajax_toggle_follow"));
    assertFalse(text("首页").isShown());
    page("community").openingPost();
    assertTrue(text("正在打开发帖…").isShown());
    // By 1800 ms the opening-post notice has been taken down again.
    later(1800);
    assertFalse(text("正在打开发帖…").isShown());
  }

  @Test
  public void barColourComesBackOnResumeAndInsetsPadTheShell() throws Exception {
    launch();
    app.setChrome(true, "#1C1C1C");
    View root = (View) field(app, "shellRoot");
    // Painting the root red shows that the colour set earlier is applied again on resume.
    root.setBackgroundColor(Color.RED);
    controller.pause().resume();
    assertEquals(Color.parseColor("#1C1C1C"), ((ColorDrawable) root.getBackground()).getColor());
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 16))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertEquals(24, root.getPaddingTop());
    // With the keyboard up, the bottom padding follows the ime inset of 300 rather than the bars'
    // 16.
    assertEquals(300, root.getPaddingBottom());
  }
}
