/*
 * The WebView package and version are fixed here, unlike a device, where they are whatever WebView
 * is installed.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in, not app code: the device's part of starting the app under Robolectric. It
 * reports an installed WebView package (Capacitor's Bridge checks its version) and starts the
 * manifest's launcher activity through its lifecycle, as the launcher does.
 */
public final class Device {

  private Device() {
  }

  public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> activity =
      Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(activity, intent).setup();
  }
}
