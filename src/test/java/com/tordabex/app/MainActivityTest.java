package com.tordabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePlayerWithThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        WebView wv = activity.getBridge().getWebView();
        assertEquals("https://open.spotify.com", shadowOf(wv).getLastLoadedUrl());
        assertSame(TordaBexPlugin.instance, activity.getBridge().getPlugin("TordaBex").getInstance());
        assertNotNull(shadowOf(wv).getJavascriptInterface("TordaBexBridge"));
    }
}
