/*
 * Robolectric tests of MainActivity's Capacitor WebView. They cover the start page and plugin
 * wiring, play requests on a cold start and in a running app, and the back button. The back button
 * first asks the page through window.TordaBex.goBack() and only then falls back to WebView history
 * or the home page. The shadow WebView records the last loaded URL and the last evaluated script,
 * and the assertions read those records.
 */
package com.tordabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HOME = "https://open.spotify.com";
    /**
     * The exact script expected for a request for spotify:album:blue; the && guard makes it do
     * nothing when window.TordaBex is not defined.
     */
    static final String PLAY = "window.TordaBex && window.TordaBex.playUri('spotify:album:blue')";

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs whatever the activity posted during setup before a test reads the WebView.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Intent playRequest() {
        return new Intent("com.tordabex.PLAY_URI").putExtra("playUri", "spotify:album:blue");
    }

    @Test
    public void startLoadsThePlayerWithThePlugin() {
        MainActivity activity = start(null).get();
        WebView wv = activity.getBridge().getWebView();
        assertEquals(HOME, shadowOf(wv).getLastLoadedUrl());
        assertSame(TordaBexPlugin.instance, activity.getBridge().getPlugin("TordaBex").getInstance());
        assertNotNull(shadowOf(wv).getJavascriptInterface("TordaBexBridge"));
    }

    @Test
    public void coldStartPlaysTheRequestAfterThePlayerPageLoads() {
        WebView wv = start(playRequest()).get().getBridge().getWebView();
        // The shadow WebView loads nothing, so the test fires the page-finished event by hand; the
        // init script must be evaluated at once.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, HOME + "/");
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.TordaBex.init("));
        // Moves the main looper's clock 1800 ms forward, by which time the stored play request
        // must have been evaluated after init.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        assertEquals(PLAY, shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void runningAppPlaysTheRequestAtOnce() {
        ActivityController<MainActivity> controller = start(null);
        // newIntent delivers the request to the activity that is already running; after one idle,
        // the request must be evaluated without any page-finished event.
        controller.newIntent(playRequest());
        ShadowLooper.idleMainLooper();
        assertEquals(PLAY, shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void backFallsBackOnlyWhenThePageDidNotHandleIt() {
        MainActivity activity = start(null).get();
        WebView wv = activity.getBridge().getWebView();
        ShadowWebView web = shadowOf(wv);
        wv.loadUrl(HOME + "/album/blue");
        web.setCanGoBack(true);
        // The answer "true" means the page handled back, so neither goBack nor a new load may
        // happen.
        back(activity, "true");
        assertEquals(0, web.getGoBackInvocations());
        assertEquals(HOME + "/album/blue", web.getLastLoadedUrl());
        back(activity, "false");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // With no history and the page answering false, the activity loads HOME.
        back(activity, "false");
        assertEquals(HOME, web.getLastLoadedUrl());
        wv.loadUrl(HOME + "/album/blue");
        // An answer of "null" is treated like false, so with no history this press also returns to
        // HOME.
        back(activity, "null");
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue("a build that is not debuggable logs no verbose lines",
            ShadowLog.getLogsForTag("TordaBex").stream().noneMatch(line -> line.msg.startsWith("goBack")));
    }

    private static void back(MainActivity activity, String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        WebView wv = activity.getBridge().getWebView();
        // Every press must ask the page first; the answer string is then passed to the stored
        // callback, and the looper is idled so the activity's fallback can run.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.TordaBex.goBack()"));
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        ShadowLooper.idleMainLooper();
    }
}
