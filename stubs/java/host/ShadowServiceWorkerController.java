package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in, not app code: Robolectric has no WebView provider, so ServiceWorkerController
 * .getInstance(), which Capacitor's Bridge calls while loading its WebView, has nothing to return.
 * This shadow gives a controller that keeps the client it is handed; no service worker ever runs.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      private ServiceWorkerClient client;

      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Gives null, unlike Android, which returns a settings object; the client stored below is
        // never called.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {
        this.client = client;
      }
    };
  }
}
