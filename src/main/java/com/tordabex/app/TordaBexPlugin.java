/*
 * Attaches to the Capacitor WebView so spotify.com pages get a bootstrap script, analytics
 * requests get empty replies, and confirmed audio ads get a silent asset instead. The page can
 * then report playback back to native code. load() must run first: it stores the static instance,
 * builds the script once and, on the WebView's thread, wraps the existing WebViewClient and
 * registers the bridge. The helpers and plugin methods all post evaluateJavascript calls that
 * reach window.TordaBex, which exists only after injection. The last* fields and serviceStarted
 * are shared across bridge calls to skip repeated reports and to choose the service action.
 */
package com.tordabex.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "TordaBex")
public class TordaBexPlugin extends Plugin {

    private static final String TAG = "TordaBex";

    // Static reference to the loaded plugin instance
    static TordaBexPlugin instance;

    /**
     * Built once in load() and reused on every page finish; it stays null until load() has run.
     */
    private String cachedBootstrapJS = null;

    // ── AdBlock ──────────────────────────────────────────────────────────────
    private static final String[] ANALYTICS_DOMAINS = {
        "doubleclick.net", "googlesyndication.com",
        "fastly-insights.com", "sentry.io", "googleadservices.com"
    };
    /**
     * Matched as substrings of the full URL, so path fragments count as well as hosts. A match
     * only makes the request a candidate, which is replaced only if its response turns out to be
     * audio/mpeg.
     */
    private static final String[] AUDIO_AD_DOMAINS = {
        "akamaized.net/audio/", "scdn.co/audio/", "scdn.co/mp3-ad/",
        "spotifycdn.com/audio/", "amillionads.com", "2mdn.net",
        "adxcel.com", "adstudio-assets.scdn.co"
    };
    /**
     * Any candidate URL containing one of these substrings is passed through to the WebView
     * untouched, without a probe request.
     */
    private static final String[] AUDIO_AD_WHITELIST = {
        "podz-content", "gew4-spclient"
    };

    // ── Playback Service ──────────────────────────────────────────────────────
    private boolean serviceStarted = false;
    /**
     * These hold the last state sent to PlaybackService so updatePlayback can drop reports that
     * change nothing; lastPos starts at -1 as "no position yet".
     */
    private String lastTitle = "";
    private String lastArtist = "";
    private boolean lastIsPlaying = false;
    private long lastPos = -1;

    @Override
    public void load() {
        // Assigned before any other setup, so other code can reach this plugin as soon as loading
        // begins.
        instance = this;
        Log.i(TAG, "TordaBex plugin loading...");

        // All assets and theme CSS are read here once, rather than on every page load.
        cachedBootstrapJS = buildBootstrapJS();

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Request code 1001; nothing in this class handles the result.
                getActivity().requestPermissions(
                    new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 1001);
            }
        }

        WebView webView = getBridge().getWebView();
        // Posted so that the interface and the client are installed on the WebView's own thread.
        webView.post(() -> {
            // Exposes PlaybackBridge to page scripts as window.TordaBexBridge.
            webView.addJavascriptInterface(new PlaybackBridge(), "TordaBexBridge");

            // Captured before replacement so that page-finish and navigation callbacks can still
            // be delegated; the original client's other callbacks are not forwarded.
            WebViewClient original = webView.getWebViewClient();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Forward to the original client
                    if (original != null) {
                        original.onPageFinished(view, url);
                    }
                    if (url != null && url.contains("spotify.com")) {
                        Log.i(TAG, "Injecting into: " + url);
                        // Runs on every finished spotify.com page; the script's _loaded guard
                        // makes repeat runs in the same document return early.
                        view.evaluateJavascript(cachedBootstrapJS, null);

                        // Check for a pending play URI
                        String pending = MainActivity.consumePendingPlayUri();
                        if (pending != null) {
                            // Single quotes are removed so the URI cannot end the JS string
                            // literal, e.g. spotify:track:a'b becomes spotify:track:ab; the play
                            // call fires 1800 ms later.
                            String safeUri = pending.replace("'", "");
                            // Delay 1.8 s before playing
                            view.postDelayed(() -> view.evaluateJavascript(
                                "window.TordaBex && window.TordaBex.playUri('" + safeUri + "')", null
                            ), 1800);
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (original != null) {
                        return original.shouldOverrideUrlLoading(view, request);
                    }
                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // WebView calls this off the UI thread for every request; returning null lets
                    // the WebView load the resource itself.
                    return handleAdBlock(request);
                }
            });
        });

        Log.i(TAG, "TordaBex plugin loaded");
    }

    // ═══════════════════════════════════════════════════════
    //  PUBLIC HELPERS
    // ═══════════════════════════════════════════════════════

    /** Click a Spotify player button by its data-testid */
    void clickPlayerButton(String testId) {
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // testId is placed inside the double-quoted attribute selector as given, without escaping.
        wv.post(() -> wv.evaluateJavascript(
            "document.querySelector('button[data-testid=\"" + testId + "\"]').click()", null));
    }

    /** Seek to position in milliseconds */
    void seekTo(long ms) {
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        // ms is a long, so concatenation yields a bare numeric literal such as seekTo(90000).
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.seekTo(" + ms + ")", null));
    }

    /** Ask TordaBex JS to scrape the library for Android Auto */
    void requestLibrary() {
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.scrapeLibraryForAA()", null));
    }

    /** Play a specific Spotify URI */
    void playUri(String uri) {
        WebView wv = getBridge().getWebView();
        if (wv == null || uri == null) return;
        // Same quote stripping as for the pending URI; a null URI is dropped silently.
        String safeUri = uri.replace("'", "");
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.playUri('" + safeUri + "')", null));
    }

    // ═══════════════════════════════════════════════════════
    //  ADBLOCK
    // ═══════════════════════════════════════════════════════

    private WebResourceResponse handleAdBlock(WebResourceRequest request) {
        String url = request.getUrl().toString();

        for (String domain : ANALYTICS_DOMAINS) {
            if (url.contains(domain)) {
                Log.d(TAG, "AdBlock: blocked analytics → " + domain);
                Map<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                // Blocked analytics calls get an empty 200 with a wildcard CORS header, so the
                // page's request completes as a success instead of a network error.
                return new WebResourceResponse("text/plain", "utf-8", 200, "OK", headers,
                    new ByteArrayInputStream(new byte[0]));
            }
        }

        boolean maybeAd = false;
        for (String domain : AUDIO_AD_DOMAINS) {
            if (url.contains(domain)) { maybeAd = true; break; }
        }
        // Candidates are probed only after the whitelist check, so a URL on both lists is never
        // re-requested.
        if (maybeAd) {
            for (String safe : AUDIO_AD_WHITELIST) {
                if (url.contains(safe)) return null;
            }
            HttpURLConnection conn = null;
            try {
                // The request is re-issued natively with the same method and headers purely to
                // read its Content-Type.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(request.getMethod());
                for (Map.Entry<String, String> h : request.getRequestHeaders().entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                conn.connect();
                String contentType = conn.getContentType();
                // Only audio/mpeg responses are replaced; any other type falls through to null,
                // and the WebView then fetches the resource itself.
                if (contentType != null && contentType.contains("audio/mpeg")) {
                    Log.i(TAG, "AdBlock: replaced audio ad → " + url.substring(0, Math.min(url.length(), 80)));
                    try {
                        // silent.mp3 is read from the asset root, not from public/.
                        InputStream silenceStream = getContext().getAssets().open("silent.mp3");
                        conn.disconnect();
                        return new WebResourceResponse("audio/mpeg", null, silenceStream);
                    } catch (IOException e) {
                        Log.e(TAG, "AdBlock: failed to load silent.mp3", e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AdBlock: error checking request", e);
            } finally {
                // Runs on every path out of the try, including after the silent stream is
                // returned.
                if (conn != null) conn.disconnect();
            }
        }
        return null;
    }

    // ═══════════════════════════════════════════════════════
    //  JS BOOTSTRAP BUILDER
    // ═══════════════════════════════════════════════════════

    private String buildBootstrapJS() {
        StringBuilder sb = new StringBuilder();

        String runtimeJS    = readAsset("public/js/tordabex.js");
        String adblockJS    = readAsset("public/js/adblock.js");
        String manifestJSON = readAsset("public/themes/manifest.json");

        StringBuilder themeData = new StringBuilder("{\"default\":\"default\",\"themes\":{");
        try {
            JSONObject manifest = new JSONObject(manifestJSON);
            JSONArray themes = manifest.getJSONArray("themes");
            String defaultTheme = manifest.optString("default", "default");
            themeData = new StringBuilder("{\"default\":\"").append(defaultTheme).append("\",\"themes\":{");
            // If a JSONException hits entry i, entries before it are already complete pairs, so
            // the closing braces still leave valid JSON with the themes read so far.
            for (int i = 0; i < themes.length(); i++) {
                JSONObject t = themes.getJSONObject(i);
                String name = t.getString("name");
                String file = t.getString("file");
                String css  = readAsset("public/themes/" + file);
                if (i > 0) themeData.append(",");
                // Name and CSS are escaped into double-quoted JS string literals, e.g. a CSS
                // newline becomes the two characters \n.
                themeData.append("\"").append(escapeJS(name)).append("\":\"").append(escapeJS(css)).append("\"");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing theme manifest", e);
        }
        themeData.append("}}");

        sb.append("(function() {\n");
        // Stops a second run in the same page from redefining the runtime or calling init again.
        sb.append("  if (window.TordaBex && window.TordaBex._loaded) return;\n");
        // The runtime source is inlined here and must define window.TordaBex, since the next lines
        // write to it.
        sb.append("  ").append(runtimeJS).append("\n");
        sb.append("  window.TordaBex._loaded = true;\n");
        sb.append("  window.TordaBex.init(").append(themeData).append(");\n");
        // Adblock code runs last and in its own try, so its errors are logged to the page console
        // and never reach evaluateJavascript.
        sb.append("  try { ").append(adblockJS).append(" } catch(e) { console.error('[TordaBex] Adblock error:', e); }\n");
        sb.append("})();");

        return sb.toString();
    }

    /**
     * Returns an empty string if the asset cannot be opened, or what was read so far if reading
     * fails midway; each line gets a trailing \n.
     */
    private String readAsset(String path) {
        AssetManager am = getContext().getAssets();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read asset: " + path, e);
        }
        return sb.toString();
    }

    private String escapeJS(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the escapes added afterwards are not doubled again,
        // e.g. a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    // ═══════════════════════════════════════════════════════
    //  CAPACITOR PLUGIN METHODS (called from JS via bridge)
    // ═══════════════════════════════════════════════════════

    @PluginMethod
    public void applyTheme(PluginCall call) {
        String name = call.getString("name", "default");
        WebView wv = getBridge().getWebView();
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.applyTheme('" + escapeJS(name) + "');", null));
        // Resolved right after posting, before the script has run; the JS result is never checked.
        call.resolve();
    }

    @PluginMethod
    public void nextTheme(PluginCall call) {
        WebView wv = getBridge().getWebView();
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.nextTheme();", null));
        call.resolve();
    }

    @PluginMethod
    public void clearTheme(PluginCall call) {
        WebView wv = getBridge().getWebView();
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.clearTheme();", null));
        call.resolve();
    }

    @PluginMethod
    public void injectCSS(PluginCall call) {
        String id  = call.getString("id", "custom");
        String css = call.getString("css", "");
        WebView wv = getBridge().getWebView();
        wv.post(() -> wv.evaluateJavascript(
            "window.TordaBex && window.TordaBex.injectCSS('" + escapeJS(id) + "','" + escapeJS(css) + "');", null));
        call.resolve();
    }

    // ═══════════════════════════════════════════════════════
    //  JAVASCRIPT BRIDGE (called from TordaBex JS in WebView)
    // ═══════════════════════════════════════════════════════

    class PlaybackBridge {

        /** Reads an asset from the APK and returns it as a base64 data URL */
        @JavascriptInterface
        public String getAssetDataUrl(String path) {
            try {
                // path is relative to the public/ asset folder; any exception, including a missing
                // file, yields an empty string.
                InputStream is = getContext().getAssets().open("public/" + path);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                int n;
                while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
                is.close();
                String b64 = Base64.encodeToString(buf.toByteArray(),
                        Base64.NO_WRAP);
                // Only .png maps to image/png; every other extension is labelled image/jpeg.
                String mime = path.endsWith(".png") ? "image/png" : "image/jpeg";
                return "data:" + mime + ";base64," + b64;
            } catch (Exception e) {
                Log.e(TAG, "getAssetDataUrl failed: " + e.getMessage());
                return "";
            }
        }

        @JavascriptInterface
        public void updatePlayback(String title, String artist, String artUrl,
                                   boolean isPlaying, long posMs, long durMs) {
            // Reports without a title are ignored and do not change any stored state.
            if (title == null || title.isEmpty()) return;

            // A null artist never counts as a track change, so only a new title triggers one.
            boolean trackChanged = !title.equals(lastTitle) ||
                (artist != null && !artist.equals(lastArtist));
            boolean stateChanged = isPlaying != lastIsPlaying;
            // E.g. lastPos 10000: posMs 10200 differs by 200 and is skipped, while 10300 differs
            // by 300 and is sent.
            boolean posJumped    = Math.abs(posMs - lastPos) > 250;

            if (!trackChanged && !stateChanged && !posJumped) return;

            lastTitle     = title;
            lastArtist    = artist != null ? artist : "";
            lastIsPlaying = isPlaying;
            lastPos       = posMs;

            Context ctx = getContext();
            Intent intent = new Intent(ctx, PlaybackService.class);

            // The first update after a start or stop sends SERVICE_START; later ones send
            // SERVICE_UPDATE.
            intent.setAction(serviceStarted ? "com.tordabex.SERVICE_UPDATE" : "com.tordabex.SERVICE_START");

            intent.putExtra("title",      title);
            intent.putExtra("artist",     lastArtist);
            intent.putExtra("artUrl",     artUrl != null ? artUrl : "");
            intent.putExtra("isPlaying",  isPlaying);
            intent.putExtra("position",   posMs);
            intent.putExtra("duration",   durMs);

            try {
                if (!serviceStarted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android O and above a service that must come to the foreground is
                        // started with startForegroundService.
                        ctx.startForegroundService(intent);
                    } else {
                        ctx.startService(intent);
                    }
                    // Set only after the start call returns, so if it throws, the next report
                    // retries with SERVICE_START.
                    serviceStarted = true;
                    Log.i(TAG, "PlaybackService started");
                } else {
                    ctx.startService(intent);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to start PlaybackService: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void updateLibrary(String json) {
            // The JSON string is passed on to PlaybackService as received.
            PlaybackService.onLibraryUpdated(getContext(), json);
        }

        @JavascriptInterface
        public void playbackStopped() {
            // Does nothing unless this bridge started the service.
            if (serviceStarted) {
                try {
                    Context ctx = getContext();
                    Intent intent = new Intent(ctx, PlaybackService.class);
                    intent.setAction("com.tordabex.SERVICE_STOP");
                    ctx.startService(intent);
                    serviceStarted = false;
                    // Resetting lastPos while keeping title and artist means the next report is
                    // compared against a position of -1, and it goes out as a SERVICE_START.
                    lastPos = -1;
                    Log.i(TAG, "PlaybackService stopped");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to stop PlaybackService: " + e.getMessage());
                }
            }
        }
    }
}
