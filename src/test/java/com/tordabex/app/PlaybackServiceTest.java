/*
 * Robolectric tests of PlaybackService. They cover the foreground notification and MediaSession
 * set by start, update and stop commands, and album art downloaded from a local HTTP server. They
 * also cover notification buttons and session controls turned into page scripts, launching the app
 * when there is no plugin, and the Android Auto browse tree built from a cached library or from
 * one the page supplies. Session state is read through reflection on the private fields of the
 * compat library.
 */
package com.tordabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import androidx.media.MediaBrowserServiceCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    Intent command(String action) {
        // Every command carries the same track (Morning by Blue Hours, playing, 150000 ms long); a
        // test replaces an extra by putting the same key again.
        return new Intent(app, PlaybackService.class).setAction(action)
            .putExtra(PlaybackService.EXTRA_TITLE, "Morning").putExtra(PlaybackService.EXTRA_ARTIST, "Blue Hours")
            .putExtra(PlaybackService.EXTRA_IS_PLAYING, true).putExtra(PlaybackService.EXTRA_DURATION, 150000L);
    }

    ServiceController<PlaybackService> started() {
        // create, then a first start command with flags 0 and start id 1; later commands use ids 2
        // and up.
        return Robolectric.buildService(PlaybackService.class, command(PlaybackService.ACTION_START)).create().startCommand(0, 1);
    }

    /** The session's own state, as the system reads it: the framework's controller is a Robolectric shadow here. */
    static Object session(PlaybackService svc) throws ReflectiveOperationException {
        Field session = PlaybackService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        // mImpl is the compat session's version-specific implementation, whose private fields hold
        // the metadata and the callback.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        return impl.get(session.get(svc));
    }

    static MediaSessionCompat.Callback controls(PlaybackService svc) throws ReflectiveOperationException {
        Object session = session(svc);
        Method callback = session.getClass().getMethod("getCallback");
        // getMethod finds getCallback as a public method; setAccessible still lets invoke work
        // when the implementation class itself is not public.
        callback.setAccessible(true);
        return (MediaSessionCompat.Callback) callback.invoke(session);
    }

    @Test
    public void startShowsTheNotificationAndSetsTheSessionStopEndsIt() throws ReflectiveOperationException {
        ServiceController<PlaybackService> service = started();
        PlaybackService svc = service.get();
        Notification notification = shadowOf(svc).getLastForegroundNotification();
        // The middle action, at index 1, is play/pause, and it reads Pause because the command
        // reports the track as playing.
        assertEquals(3, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING,
            new MediaControllerCompat(svc, svc.getSessionToken()).getPlaybackState().getState());
        // mMetadata is declared on the API 21 implementation class, so the field is looked up
        // there and read from the session's impl.
        Field metadata = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21").getDeclaredField("mMetadata");
        metadata.setAccessible(true);
        MediaMetadataCompat track = (MediaMetadataCompat) metadata.get(session(svc));
        assertEquals("Morning", track.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(150000, track.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The stop command, sent as start id 2, must stop the service and remove its foreground
        // notification.
        service.withIntent(command(PlaybackService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertFalse(shadowOf(svc).isLastForegroundNotificationAttached());
    }

    /** The art of the track that came first is served late; the newer track's art must stay. */
    @Test
    public void albumArtIsDownloadedIntoTheNotification() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch oldServed = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            boolean old = exchange.getRequestURI().getPath().equals("/old.png");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The old art is 4 by 8 pixels and the new art is 8 by 8, so the width of the final
            // icon shows which download won.
            Bitmap.createBitmap(old ? 4 : 8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            try {
                // Holding the old image back for 500 ms lets the newer request finish first.
                if (old) Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
            if (old) oldServed.countDown();
        });
        // A thread pool serves the slow old request and the new one at the same time; without an
        // executor, HttpServer handles requests one after another on its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            String art = "http://127.0.0.1:" + server.getAddress().getPort();
            ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class,
                command(PlaybackService.ACTION_START).putExtra(PlaybackService.EXTRA_ART_URL, art + "/old.png")).create().startCommand(0, 1);
            // The update, sent as start id 2, switches to Evening with the new art while the old
            // download is still held back.
            service.withIntent(command(PlaybackService.ACTION_UPDATE).putExtra(PlaybackService.EXTRA_TITLE, "Evening")
                .putExtra(PlaybackService.EXTRA_ART_URL, art + "/new.png")).startCommand(0, 2);
            assertTrue(oldServed.await(5, TimeUnit.SECONDS));
            // The wait gives the late old image time to arrive, and idling then runs any
            // main-thread work queued for it.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            PlaybackService svc = service.get();
            NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 must show the new art, 8 pixels wide; a width of 4 would mean the
            // older track's art replaced it.
            assertEquals(8, shadowOf(nm).getNotification(1).getLargeIcon().loadDrawable(svc).getIntrinsicWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void notificationButtonsAndSessionControlsReachThePage() throws Exception {
        // A running MainActivity gives the service a page to send its scripts to.
        WebView wv = MainActivityTest.start(null).get().getBridge().getWebView();
        PlaybackService svc = started().get();
        Notification notification = shadowOf(svc).getLastForegroundNotification();
        String[] buttons = {"control-button-skip-back", "control-button-playpause", "control-button-skip-forward"};
        for (int i = 0; i < 3; i++) {
            // Each action is sent and the looper idled, and action i must click the page button at
            // the same index.
            notification.actions[i].actionIntent.send();
            ShadowLooper.idleMainLooper();
            assertEquals("document.querySelector('button[data-testid=\"" + buttons[i] + "\"]').click()",
                shadowOf(wv).getLastEvaluatedJavascript());
        }
        // The session callback is called directly, as a controller on the system side would call
        // it.
        MediaSessionCompat.Callback controls = controls(svc);
        controls.onSkipToPrevious();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("control-button-skip-back"));
        // Milliseconds pass unchanged to window.TordaBex.seekTo, so 65000 stays 65000.
        controls.onSeekTo(65000);
        ShadowLooper.idleMainLooper();
        assertEquals("window.TordaBex && window.TordaBex.seekTo(65000)", shadowOf(wv).getLastEvaluatedJavascript());
        controls.onPlayFromMediaId("spotify:album:blue", null);
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivityTest.PLAY, shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void playFromMediaIdWithoutThePluginLaunchesTheApp() throws ReflectiveOperationException {
        // With the static plugin instance cleared, the service has no page to send the request to,
        // so it must start MainActivity instead.
        TordaBexPlugin.instance = null;
        controls(started().get()).onPlayFromMediaId("spotify:album:blue", null);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(PlaybackService.ACTION_PLAY_URI, launch.getAction());
        assertEquals("spotify:album:blue", launch.getStringExtra(PlaybackService.EXTRA_PLAY_URI));
    }

    /** Android Auto's side: a MediaBrowser bound to the service, listing the children of a node. */
    List<String> browse(PlaybackService svc, String parentId) {
        ComponentName name = new ComponentName(app, PlaybackService.class);
        // Robolectric answers the bind with this already-created service's browser binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, svc.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback() {}, null);
        // Connecting and subscribing are both asynchronous, and idling the main looper lets their
        // callbacks run before the next step.
        browser.connect();
        ShadowLooper.idleMainLooper();
        List<String> children = new ArrayList<>();
        // A null parentId browses the root id that the service returned on connect.
        browser.subscribe(parentId != null ? parentId : browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parent, List<MediaBrowserCompat.MediaItem> items) {
                // Clearing on every load keeps only the newest answer, and the returned list stays
                // live, so later loads still change it after browse returns.
                children.clear();
                for (MediaBrowserCompat.MediaItem item : items) {
                    // Each child is reported as its media id and its title joined by a space, such
                    // as "spotify:album:blue Blue Hours".
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle());
                }
            }
        });
        ShadowLooper.idleMainLooper();
        return children;
    }

    @Test
    public void androidAutoBrowsesTheRootAndTheCachedLibrary() {
        // The cached library is JSON stored under aa_library; the second entry has only a uri, and
        // only the titled first entry is expected in the result.
        app.getSharedPreferences("tordabex", 0).edit().putString("aa_library",
            "[{\"uri\":\"spotify:album:blue\",\"title\":\"Blue Hours\",\"art\":\"\"},{\"uri\":\"spotify:album:x\"}]").commit();
        // The service has only been created, with no start command, and it must still answer
        // browse requests.
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        assertEquals(Arrays.asList("tordabex_library My Library"), browse(svc, null));
        assertEquals(Arrays.asList("spotify:album:blue Blue Hours"), browse(svc, "tordabex_library"));
    }

    @Test
    public void androidAutoWaitsForTheLibraryFromThePage() {
        WebView wv = MainActivityTest.start(null).get().getBridge().getWebView();
        PlaybackService svc = Robolectric.buildService(PlaybackService.class).create().get();
        TordaBexPlugin.PlaybackBridge page = (TordaBexPlugin.PlaybackBridge) shadowOf(wv).getJavascriptInterface("TordaBexBridge");
        List<String> children = browse(svc, "tordabex_library");
        // The first answer here is empty, and the service asks the page to scrape its library.
        assertTrue(children.isEmpty());
        assertEquals("window.TordaBex && window.TordaBex.scrapeLibraryForAA()", shadowOf(wv).getLastEvaluatedJavascript());
        // The test calls the JavaScript interface as the page would; after idling, the same
        // subscription receives the new list.
        page.updateLibrary("[{\"uri\":\"spotify:playlist:road\",\"title\":\"Road Trip\",\"art\":\"https://i.example/r.png\"}]");
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("spotify:playlist:road Road Trip"), children);
    }
}
