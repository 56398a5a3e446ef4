/*
 * Exposes five shell actions to the reader page. Each plugin method reads its options from the
 * call, then hands a small piece of work to onShell. onShell runs that work on the activity and
 * only then replies, so the page's promise settles after the shell has acted.
 */
package cn.evbefen.wenku;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Consumer;

/**
 * The reader page's way back to the shell. Capacitor runs plugin methods off the UI thread, so each
 * one runs the activity's method on it and then resolves the call.
 */
@CapacitorPlugin(name = "Shell")
public class ShellPlugin extends Plugin {

  @PluginMethod
  public void onReaderBack(PluginCall call) {
    onShell(call, MainActivity::onReaderBack);
  }

  @PluginMethod
  public void openLogin(PluginCall call) {
    onShell(call, shell -> shell.openLogin(call.getString("redirect")));
  }

  @PluginMethod
  public void setChrome(PluginCall call) {
    // When "night" is absent it counts as false. "color" may be null when the page leaves it out.
    onShell(call, shell -> shell.setChrome(call.getBoolean("night", false), call.getString("color")));
  }

  @PluginMethod
  public void noteShelfChanged(PluginCall call) {
    onShell(call, MainActivity::noteShelfChanged);
  }

  @PluginMethod
  public void openReader(PluginCall call) {
    onShell(call, shell -> shell.openReader(call.getString("url")));
  }

  private void onShell(PluginCall call, Consumer<MainActivity> work) {
    // This cast holds only while the plugin's host activity is MainActivity; any other host would
    // throw ClassCastException.
    MainActivity shell = (MainActivity) getActivity();
    shell.runOnUiThread(() -> {
      work.accept(shell);
      // The call is resolved after the work, inside the same UI-thread task, so the page sees the
      // shell already changed.
      call.resolve();
    });
  }
}
