/*
 * Stand-in for the device's WebView provider, which Robolectric lacks (robolectric.properties loads
 * it): a service worker controller with no service workers to serve, and an installed WebView
 * package.
 */
package br.com.jalledor.financas;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class WebViewHost {

    @Implements(ServiceWorkerController.class)
    public static class Controller {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Returns no settings and drops the client, whereas the platform controller
                    // supplies a settings object and uses the client it is given.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Implements(WebView.class)
    public static class InstalledPackage extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "120.0.6099.0";
            return info;
        }
    }
}
