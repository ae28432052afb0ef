// Stand-in for the device's installed WebView package, which Robolectric does not have: Robolectric's
// own WebView shadow, answering a current WebView package so that Capacitor's version check passes.
// Registered in src/test/resources/robolectric.properties.
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "140.0.0.0";
        return info;
    }
}
