package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Host stand-in, not a test: the README's start command. It starts the app under Robolectric, as
 * a device would, and prints the texts its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Activity app = Device.launch().get();
    StringBuilder shown = new StringBuilder();
    collect(app.getWindow().getDecorView(), shown);
    System.out.println(app.getClass().getName() + " shows:" + shown);
  }

  private static void collect(View view, StringBuilder shown) {
    if (!view.isShown()) return;
    if (view instanceof TextView) shown.append(' ').append(((TextView) view).getText());
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), shown);
    }
  }
}
