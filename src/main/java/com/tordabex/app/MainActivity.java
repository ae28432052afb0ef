package com.tordabex.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.Fenreno.AppLifecycleHelper;
import com.Fenreno.UpdateHelper;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "TordaBex";
    private static boolean DEV_DEBUG = false; // Set in onCreate from the build's debuggable flag: verbose logs and WebView debugging in debug builds only

    private static String pendingPlayUri = null;

    static String consumePendingPlayUri() {
        String u = pendingPlayUri;
        pendingPlayUri = null;
        return u;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the plugin BEFORE calling super.onCreate so the Bridge picks it up
        registerPlugin(TordaBexPlugin.class);
        super.onCreate(savedInstanceState);
        handlePlayIntent(getIntent());

        DEV_DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (DEV_DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebView wv = getBridge().getWebView();

        // Enable third-party cookies so Spotify auth cookies persist
        CookieManager.getInstance().setAcceptCookie(true);
        if (wv != null) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge().getWebView();
                if (wv == null) {
                    moveTaskToBack(true);
                    return;
                }
                String js =
                    "(function() {" +
                    "  try { return window.TordaBex && window.TordaBex.goBack(); }" +
                    "  catch(e) { return 'error'; }" +
                    "})()";
                wv.evaluateJavascript(js, value -> {
                    if (DEV_DEBUG) Log.d(TAG, "goBack JS returned: " + value);
                    if ("true".equals(value)) return;

                    // Fall back to WebView history or the home page
                    wv.post(() -> {
                        if (wv.canGoBack()) {
                            if (DEV_DEBUG) Log.d(TAG, "goBack → WebView native back");
                            wv.goBack();
                        } else {
                            if (DEV_DEBUG) Log.d(TAG, "goBack → refreshing to home");
                            wv.loadUrl("https://open.spotify.com");
                        }
                    });
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePlayIntent(intent);
        // If the plugin is alive and a URI is pending, play now
        String pending = consumePendingPlayUri();
        if (pending != null && TordaBexPlugin.instance != null) {
            TordaBexPlugin.instance.playUri(pending);
        }
    }

    private void handlePlayIntent(Intent intent) {
        if (intent != null && "com.tordabex.PLAY_URI".equals(intent.getAction())) {
            pendingPlayUri = intent.getStringExtra("playUri");
        }
    }

    @Override
    public void onResume() {
        // Check for app update
        UpdateHelper.checkForUpdate(this);

        AppLifecycleHelper.attach(this);

        super.onResume();
        // Resume WebView timers
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv != null) wv.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flush cookies to disk so nothing is lost if the process is killed
        CookieManager.getInstance().flush();

        // Keep WebView timers running while in the background
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv != null) {
            wv.resumeTimers();
        }
    }

}
