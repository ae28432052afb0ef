/*
 * Robolectric tests of TordaBexPlugin inside MainActivity's WebView. They check which pages
 * receive the bootstrap script, which combines the runtime, theme CSS and ad-block scripts from
 * the assets. They also check how theme calls through the Capacitor bridge become runtime scripts
 * and then resolve, and how requests are intercepted to answer analytics and replace audio ads
 * with silence. Finally they cover asset data URLs and how playback reports start, update and stop
 * PlaybackService.
 */
package com.tordabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TordaBexPluginTest {

    static String asset(String path) throws IOException {
        // The path is relative, so it resolves against the working directory, and the tests must
        // run from the module root.
        return Files.readString(Path.of("src/main/assets", path));
    }

    static WebResourceRequest get(String url) {
        // A minimal GET request for the interception hook, with no headers, no gesture, and not
        // for the main frame.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void playerPagesGetTheBootstrapOtherSitesNothing() throws IOException {
        WebView wv = MainActivityTest.start(null).get().getBridge().getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String before = shadowOf(wv).getLastEvaluatedJavascript();
        client.onPageFinished(wv, "https://example.com/spotify");
        // A page on another host gets no script even with spotify in its path, so the last
        // evaluated script stays unchanged.
        assertEquals(before, shadowOf(wv).getLastEvaluatedJavascript());
        client.onPageFinished(wv, "https://open.spotify.com/");
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js.contains(asset("public/js/tordabex.js")));
        // Theme CSS is embedded as a JSON map from each theme's name to its stylesheet text, with
        // newlines escaped.
        assertTrue(js.contains("\"midnight\":\"body { background: #0b1026; color: #e6e9ff; }\\n"));
        assertTrue(js.contains(asset("public/js/adblock.js")));
    }

    @Test
    public void themeMethodsReachTheRuntimeAndResolve() throws InterruptedException {
        Bridge bridge = MainActivityTest.start(null).get().getBridge();
        WebView wv = bridge.getWebView();
        // androidBridge is the interface through which Capacitor's page sends plugin calls as JSON
        // messages.
        MessageHandler handler = (MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge");
        String[][] calls = {
            {"applyTheme", "{\"name\":\"midnight\"}", "applyTheme('midnight')"},
            {"nextTheme", "{}", "nextTheme()"},
            {"clearTheme", "{}", "clearTheme()"},
            {"injectCSS", "{\"id\":\"x\",\"css\":\"a { color: red }\"}", "injectCSS('x','a { color: red }')"},
        };
        for (String[] call : calls) {
            handler.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"TordaBex\",\"methodName\":\""
                + call[0] + "\",\"options\":" + call[1] + "}");
            CountDownLatch pluginThreadDone = new CountDownLatch(1);
            // Plugin methods run on the bridge's own thread, so the call has finished once a task
            // queued behind it has run.
            bridge.execute(pluginThreadDone::countDown);
            assertTrue(pluginThreadDone.await(5, TimeUnit.SECONDS));
            // The first main-thread task evaluates the runtime call, such as
            // applyTheme('midnight') for the options {"name":"midnight"}; the second sends the
            // success response for callback 7.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals("window.TordaBex && window.TordaBex." + call[2] + ";", shadowOf(wv).getLastEvaluatedJavascript());
            shadowOf(Looper.getMainLooper()).runOneTask();
            String response = shadowOf(wv).getLastEvaluatedJavascript();
            assertTrue(response, response.contains("\"callbackId\":\"7\"") && response.contains("\"success\":true"));
        }
    }

    @Test
    public void adBlockAnswersAnalyticsAndSilencesAudioAds() throws IOException {
        WebView wv = MainActivityTest.start(null).get().getBridge().getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // Analytics hosts get an empty 200 answer with an open CORS header, so the page sees a
        // successful reply.
        WebResourceResponse analytics = client.shouldInterceptRequest(wv, get("https://stats.g.doubleclick.net/collect"));
        assertEquals(200, analytics.getStatusCode());
        assertEquals("*", analytics.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals(-1, analytics.getData().read());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type",
                exchange.getRequestURI().getPath().endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
            // Every audio reply is three bytes long; only the Content-Type differs, and it is
            // chosen from the path's extension.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            // With scdn.co/audio/ in its path, a request to this local server is handled as a
            // request to the audio CDN.
            String cdn = "http://127.0.0.1:" + server.getAddress().getPort() + "/scdn.co/audio/";
            WebResourceResponse ad = client.shouldInterceptRequest(wv, get(cdn + "ad.mp3"));
            assertEquals("audio/mpeg", ad.getMimeType());
            // The MPEG reply is replaced by the bundled silent.mp3.
            assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/silent.mp3")), ad.getData().readAllBytes());
            // Ogg audio and anything under podz-content are left alone, and null lets the WebView
            // load them normally.
            assertNull(client.shouldInterceptRequest(wv, get(cdn + "track.ogg")));
            assertNull(client.shouldInterceptRequest(wv, get(cdn + "podz-content/episode.mp3")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetDataUrlsFromPublic() throws IOException {
        WebView wv = MainActivityTest.start(null).get().getBridge().getWebView();
        TordaBexPlugin.PlaybackBridge js = (TordaBexPlugin.PlaybackBridge) shadowOf(wv).getJavascriptInterface("TordaBexBridge");
        // The path is resolved under public in the assets, and the part of the data URL after the
        // first comma is the file's bytes in base64.
        String url = js.getAssetDataUrl("themes/manifest.json");
        assertArrayEquals(asset("public/themes/manifest.json").getBytes(),
            Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT));
        // A missing asset gives an empty string rather than an error.
        assertEquals("", js.getAssetDataUrl("themes/missing.png"));
    }

    @Test
    public void playbackReportsStartUpdateAndStopTheService() {
        WebView wv = MainActivityTest.start(null).get().getBridge().getWebView();
        TordaBexPlugin.PlaybackBridge js = (TordaBexPlugin.PlaybackBridge) shadowOf(wv).getJavascriptInterface("TordaBexBridge");
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The first report starts the service with ACTION_START and the track extras.
        js.updatePlayback("Morning", "Blue Hours", "", true, 0, 150000);
        Intent start = app.getNextStartedService();
        assertEquals(PlaybackService.ACTION_START, start.getAction());
        assertEquals("Morning", start.getStringExtra(PlaybackService.EXTRA_TITLE));
        assertEquals(150000, start.getLongExtra(PlaybackService.EXTRA_DURATION, 0));
        // A change of playing state sends ACTION_UPDATE, while repeating the same report sends
        // nothing.
        js.updatePlayback("Morning", "Blue Hours", "", false, 0, 150000);
        assertEquals(PlaybackService.ACTION_UPDATE, app.getNextStartedService().getAction());
        js.updatePlayback("Morning", "Blue Hours", "", false, 0, 150000);
        assertNull(app.getNextStartedService());
        js.playbackStopped();
        assertEquals(PlaybackService.ACTION_STOP, app.getNextStartedService().getAction());
    }
}
