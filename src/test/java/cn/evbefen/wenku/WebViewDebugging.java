/*
 * A Robolectric shadow applied through @Config. It stores the last value passed to
 * WebView.setWebContentsDebuggingEnabled in a static field, so StartTest can read it after launch;
 * the field stays null until the first call.
 */
package cn.evbefen.wenku;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps the last setting of WebView's remote debugging, which Robolectric's own shadow drops. */
@Implements(WebView.class)
public class WebViewDebugging extends ShadowWebView {
  static Boolean enabled;

  @Implementation
  public static void setWebContentsDebuggingEnabled(boolean on) {
    enabled = on;
  }
}
