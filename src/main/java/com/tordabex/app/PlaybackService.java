/*
 * Runs a media browser service that mirrors playback driven elsewhere onto a media session and a
 * media-style notification, and turns session and browse requests back into calls on
 * TordaBexPlugin.instance. Callers push state through start intents: onStartCommand caches it in
 * the last* fields, updates the session state and metadata, and rebuilds the notification when the
 * track, play state or art changed. Album art is fetched on a worker thread and applied on the
 * main thread only if its URL is still current. The browse tree is a root holding one library
 * folder, filled from a JSON list cached in a static field and in shared preferences; early
 * requests wait until onLibraryUpdated supplies data. Wake and Wi-Fi locks are held from onCreate
 * until onDestroy.
 */
package com.tordabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Foreground media service with MediaSession + MediaBrowserServiceCompat.
 */
public class PlaybackService extends MediaBrowserServiceCompat {

  private static final String TAG = "TordaBex";

  /**
   * Intent actions read by onStartCommand. STOP ends the service and START promotes it to the
   * foreground. Any other action, UPDATE included, only refreshes state. PLAY_URI is set on the
   * activity intent when no plugin is available to play a browsed item.
   */
  static final String ACTION_START = "com.tordabex.SERVICE_START";
  static final String ACTION_UPDATE = "com.tordabex.SERVICE_UPDATE";
  static final String ACTION_STOP = "com.tordabex.SERVICE_STOP";
  static final String ACTION_PLAY_URI = "com.tordabex.PLAY_URI";

  /**
   * Extra keys for the state carried by each start intent.
   */
  static final String EXTRA_TITLE = "title";
  static final String EXTRA_ARTIST = "artist";
  static final String EXTRA_IS_PLAYING = "isPlaying";
  static final String EXTRA_POSITION = "position";
  static final String EXTRA_DURATION = "duration";
  static final String EXTRA_ART_URL = "artUrl";
  static final String EXTRA_PLAY_URI = "playUri";

  /**
   * Notification ID 1 is shared by startForeground and every later notify call, so each update
   * replaces the one foreground notification instead of posting another.
   */
  private static final String CHANNEL_ID = "tordabex_playback";
  private static final int NOTIFICATION_ID = 1;
  /**
   * The library JSON is saved under this file and key, and onCreate reads it back so the library
   * is available before the plugin sends it again.
   */
  private static final String PREFS = "tordabex";
  private static final String PREF_LIBRARY = "aa_library";

  /**
   * The root holds a single browsable library item, whose children come from libraryJson.
   */
  private static final String MEDIA_ROOT_ID = "tordabex_root";
  private static final String MEDIA_LIBRARY_ID = "tordabex_library";
  private static final String MEDIA_ID_RESUME = "tordabex_resume";

  // Transport actions AA needs for all controls to work
  private static final long TRANSPORT_ACTIONS =
    PlaybackStateCompat.ACTION_PLAY |
    PlaybackStateCompat.ACTION_PAUSE |
    PlaybackStateCompat.ACTION_PLAY_PAUSE |
    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
    PlaybackStateCompat.ACTION_SEEK_TO |
    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

  // Static library JSON — set via onLibraryUpdated()
  private static volatile String libraryJson = "[]";

  /**
   * Created in setupMediaSession during onCreate and released in onDestroy; the other methods use
   * it without a null check.
   */
  private MediaSessionCompat mediaSession;
  private WakeLock wakeLock;
  private WifiLock wifiLock;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds browse results detached in onLoadChildren while the library was empty. It is touched
   * only on the main thread and drained by onLibraryUpdated.
   */
  private final java.util.List<Result<java.util.List<MediaItem>>> pendingLibraryResults = new java.util.ArrayList<>();

  /**
   * Holds the latest state from onStartCommand. It is compared against to detect changes and read
   * by the session callbacks and the art loader, which have no intent of their own. Artist is
   * stored as "" rather than null.
   */
  private String lastTitle = "";
  private String lastArtist = "";
  private String lastArtUrl = "";
  private boolean lastIsPlaying = false;
  private long lastPosition = 0;
  private long lastDuration = 0;
  /**
   * Stays null until a download succeeds. It is then reused by every later notification and
   * metadata update, even after the track changes, until newer art arrives.
   */
  private Bitmap currentArt = null;

  /**
   * Lets the static onLibraryUpdated reach the running service.
   */
  private static PlaybackService sInstance = null;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "PlaybackService created");
    sInstance = this;

    // Load cached library so it's available immediately
    android.content.SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Falls back to "[]" when nothing was saved, so buildLibraryItems parses an empty array.
    libraryJson = prefs.getString(PREF_LIBRARY, "[]");

    createNotificationChannel();
    setupMediaSession();
    // Must follow setupMediaSession, which creates the session whose token is published to
    // browsing clients.
    setSessionToken(mediaSession.getSessionToken());
    acquireLocks();
  }

  // ========== MediaBrowserServiceCompat ==========

  @Nullable
  @Override
  public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
    // Every client gets the same root, whatever its package or uid.
    return new BrowserRoot(MEDIA_ROOT_ID, null);
  }

  @Override
  public void onLoadChildren(@NonNull String parentMediaId,
                              @NonNull Result<java.util.List<MediaItem>> result) {
    java.util.List<MediaItem> items = new java.util.ArrayList<>();
    // The root lists only the library folder, the library lists playable items from the cache, and
    // any other ID gets an empty list.
    if (MEDIA_ROOT_ID.equals(parentMediaId)) {
      MediaDescriptionCompat lib = new MediaDescriptionCompat.Builder()
        .setMediaId(MEDIA_LIBRARY_ID)
        .setTitle("My Library")
        .setSubtitle("Your playlists, albums and Liked Songs")
        .build();
      items.add(new MediaItem(lib, MediaItem.FLAG_BROWSABLE));
      result.sendResult(items);
    } else if (MEDIA_LIBRARY_ID.equals(parentMediaId)) {
      java.util.List<MediaItem> libItems = buildLibraryItems();
      // If the cache is empty and no plugin is running, the empty list is sent at once, since
      // nothing could answer later.
      if (libItems.isEmpty() && TordaBexPlugin.instance != null) {
        // Nothing cached yet — ask the plugin for the library and answer later
        result.detach();
        pendingLibraryResults.add(result);
        TordaBexPlugin.instance.requestLibrary();
      } else {
        result.sendResult(libItems);
      }
    } else {
      result.sendResult(items);
    }
  }

  /**
   * Maps each JSON entry to a playable item whose media ID is its uri, so onPlayFromMediaId gets
   * that uri back. Entries missing a uri or title are skipped, and an art value becomes the icon
   * URI. For [{"uri":"a","title":"T"},{"title":"U"}] one item results. A parse error is logged,
   * and the items built before it are returned.
   */
  private java.util.List<MediaItem> buildLibraryItems() {
    java.util.List<MediaItem> out = new java.util.ArrayList<>();
    try {
      org.json.JSONArray arr = new org.json.JSONArray(libraryJson);
      for (int i = 0; i < arr.length(); i++) {
        org.json.JSONObject o = arr.getJSONObject(i);
        String uri = o.optString("uri");
        String title = o.optString("title");
        String art = o.optString("art");
        if (uri.isEmpty() || title.isEmpty()) continue;
        MediaDescriptionCompat.Builder d = new MediaDescriptionCompat.Builder()
          .setMediaId(uri).setTitle(title);
        if (!art.isEmpty()) d.setIconUri(Uri.parse(art));
        out.add(new MediaItem(d.build(), MediaItem.FLAG_PLAYABLE));
      }
    } catch (org.json.JSONException e) {
      Log.e(TAG, "buildLibraryItems parse error: " + e.getMessage());
    }
    return out;
  }

  /**
   * Null or empty input is stored as "[]". apply saves it asynchronously, so the static field is
   * the value used right away.
   */
  static void onLibraryUpdated(Context ctx, String json) {
    libraryJson = (json != null && !json.isEmpty()) ? json : "[]";
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(PREF_LIBRARY, libraryJson).apply();
    // sInstance is read once into a local, and the posted task uses that local.
    PlaybackService svc = sInstance;
    if (svc != null) {
      // This runs on the main thread, like onLoadChildren, so pendingLibraryResults is read and
      // cleared on one thread. The pending results are answered before subscribers are told the
      // library changed.
      svc.mainHandler.post(() -> {
        for (Result<java.util.List<MediaItem>> pending : svc.pendingLibraryResults) {
          pending.sendResult(svc.buildLibraryItems());
        }
        svc.pendingLibraryResults.clear();
        svc.notifyChildrenChanged(MEDIA_LIBRARY_ID);
      });
    }
  }

  // ========== onStartCommand ==========

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the system receives a null intent. Nothing is updated, and the
    // service stays sticky.
    if (intent == null) return START_STICKY;

    String action = intent.getAction();

    if (ACTION_STOP.equals(action)) {
      Log.i(TAG, "PlaybackService stopping");
      // Removes the notification along with foreground status. START_NOT_STICKY keeps the system
      // from restarting the service.
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }

    String title = intent.getStringExtra(EXTRA_TITLE);
    String artist = intent.getStringExtra(EXTRA_ARTIST);
    String artUrl = intent.getStringExtra(EXTRA_ART_URL);
    boolean isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false);
    long position = intent.getLongExtra(EXTRA_POSITION, 0);
    long duration = intent.getLongExtra(EXTRA_DURATION, 0);

    // Both strings are replaced only when the title is missing. A real title with a null artist
    // keeps null here, which is turned into "" below.
    if (title == null || title.isEmpty()) {
      title = "TordaBex";
      artist = "Waiting for playback...";
    }

    // Changes are computed before the old values are overwritten. A null art URL counts as no
    // change, so earlier art is kept. An empty art URL counts as a change: it rebuilds the
    // notification but loads nothing and leaves lastArtUrl as it was.
    boolean trackChanged = !title.equals(lastTitle) || !(artist != null ? artist : "").equals(lastArtist);
    boolean stateChanged = isPlaying != lastIsPlaying;
    boolean artChanged = artUrl != null && !artUrl.equals(lastArtUrl);

    lastTitle = title;
    lastArtist = artist != null ? artist : "";
    lastIsPlaying = isPlaying;
    // The session state below uses the intent's position directly. A speed of 1.0 while playing
    // and 0.0 while paused lets clients advance the shown position only during playback.
    lastPosition = position;
    lastDuration = duration;

    // Update playback state
    mediaSession.setPlaybackState(
      new PlaybackStateCompat.Builder()
        .setActions(TRANSPORT_ACTIONS)
        .setState(
          isPlaying
            ? PlaybackStateCompat.STATE_PLAYING
            : PlaybackStateCompat.STATE_PAUSED,
          position,
          isPlaying ? 1.0f : 0.0f
        )
        .build()
    );

    // Metadata is rebuilt on every intent, so a new duration reaches the session. Its art is
    // whatever currentArt holds until the download below finishes.
    updateMetadata(title, lastArtist);

    // lastArtUrl is set before the download starts, so a slower earlier download finds its URL
    // replaced and is dropped.
    if (artChanged && artUrl != null && !artUrl.isEmpty()) {
      lastArtUrl = artUrl;
      loadAlbumArt(artUrl);
    }

    // START always re-enters the foreground with a fresh notification. Other actions repost it
    // only on a change, so updates that only move the position touch just the session.
    if (ACTION_START.equals(action)) {
      Notification notification = buildNotification(lastTitle, lastArtist, isPlaying);
      startForeground(NOTIFICATION_ID, notification);
    } else if (trackChanged || stateChanged || artChanged) {
      Notification notification = buildNotification(lastTitle, lastArtist, isPlaying);
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(NOTIFICATION_ID, notification);
    }

    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "PlaybackService destroyed");
    // Leaves sInstance alone if a newer instance has already replaced this one.
    if (sInstance == this) sInstance = null;
    releaseLocks();
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
    }
    super.onDestroy();
  }

  private void setupMediaSession() {
    mediaSession = new MediaSessionCompat(this, "TordaBex");
    // Each transport command is forwarded to TordaBexPlugin.instance and ignored when that is
    // null. Play and pause both click the same play-pause button, so each toggles rather than
    // setting a state.
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override
      public void onPlay() {
        TordaBexPlugin plugin = TordaBexPlugin.instance;
        if (plugin != null) plugin.clickPlayerButton("control-button-playpause");
      }

      @Override
      public void onPause() {
        TordaBexPlugin plugin = TordaBexPlugin.instance;
        if (plugin != null) plugin.clickPlayerButton("control-button-playpause");
      }

      @Override
      public void onSkipToNext() {
        TordaBexPlugin plugin = TordaBexPlugin.instance;
        if (plugin != null) plugin.clickPlayerButton("control-button-skip-forward");
      }

      @Override
      public void onSkipToPrevious() {
        TordaBexPlugin plugin = TordaBexPlugin.instance;
        if (plugin != null) plugin.clickPlayerButton("control-button-skip-back");
      }

      @Override
      public void onSeekTo(long pos) {
        TordaBexPlugin plugin = TordaBexPlugin.instance;
        if (plugin != null) plugin.seekTo(pos);
        // Optimistically update the session position immediately
        lastPosition = pos;
        mediaSession.setPlaybackState(
          new PlaybackStateCompat.Builder()
            .setActions(TRANSPORT_ACTIONS)
            .setState(lastIsPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                      pos, lastIsPlaying ? 1.0f : 0.0f)
            .build()
        );
      }

      @Override
      public void onPlayFromMediaId(String mediaId, Bundle extras) {
        Log.i(TAG, "onPlayFromMediaId: " + mediaId);
        // Library items use their uri as media ID, so IDs with this prefix come from
        // buildLibraryItems. Without a running plugin, the main activity is launched with the uri
        // as an extra.
        if (mediaId != null && mediaId.startsWith("spotify:")) {
          // URI-based play
          TordaBexPlugin plugin = TordaBexPlugin.instance;
          if (plugin != null) {
            plugin.playUri(mediaId);
          } else {
            Intent launch = new Intent(PlaybackService.this, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.setAction(ACTION_PLAY_URI);
            launch.putExtra(EXTRA_PLAY_URI, mediaId);
            startActivity(launch);
          }
        } else {
          // Non-spotify ID (e.g. "tordabex_resume") — just resume playback
          TordaBexPlugin plugin = TordaBexPlugin.instance;
          // Clicks only when not already playing, so a resume request never pauses.
          if (plugin != null && !lastIsPlaying) plugin.clickPlayerButton("control-button-playpause");
        }
      }
    });

    // State before any update: paused at an unknown position, with the same actions that later
    // states advertise.
    mediaSession.setPlaybackState(
      new PlaybackStateCompat.Builder()
        .setActions(TRANSPORT_ACTIONS)
        .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
        .build()
    );

    mediaSession.setActive(true);
  }

  private void createNotificationChannel() {
    // Channels exist only from Android O on; older versions ignore the channel ID given to the
    // builder. LOW importance posts without sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID, "Playback Controls", NotificationManager.IMPORTANCE_LOW
      );
      channel.setDescription("TordaBex media playback controls");
      channel.setShowBadge(false);
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      nm.createNotificationChannel(channel);
    }
  }

  /**
   * Tapping opens MainActivity. setOngoing follows isPlaying, so the notification can be swiped
   * away only while paused. Compact indices 0, 1, 2 are the actions in the order added: previous,
   * play or pause, next.
   */
  private Notification buildNotification(String title, String artist, boolean isPlaying) {
    Intent contentIntent = new Intent(this, MainActivity.class);
    contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentPI = PendingIntent.getActivity(this, 0, contentIntent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(artist)
      .setContentIntent(contentPI)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(isPlaying)
      .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
        .setMediaSession(mediaSession.getSessionToken())
        .setShowActionsInCompactView(0, 1, 2))
      .addAction(android.R.drawable.ic_media_previous, "Previous",
        createActionIntent("com.tordabex.ACTION_PREV"))
      .addAction(
        isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
        isPlaying ? "Pause" : "Play",
        createActionIntent("com.tordabex.ACTION_PLAY_PAUSE"))
      .addAction(android.R.drawable.ic_media_next, "Next",
        createActionIntent("com.tordabex.ACTION_NEXT"));

    if (currentArt != null) {
      builder.setLargeIcon(currentArt);
    }

    return builder.build();
  }

  /**
   * Each button broadcasts its action to MediaActionReceiver. The request code is the action's
   * hash, so each action keys its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on later
   * builds.
   */
  private PendingIntent createActionIntent(String action) {
    Intent intent = new Intent(this, MediaActionReceiver.class);
    intent.setAction(action);
    return PendingIntent.getBroadcast(this, action.hashCode(), intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void updateMetadata(String title, String artist) {
    MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
      .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
      .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);

    // A zero duration, the default for a missing extra, is left out rather than sent.
    if (lastDuration > 0) {
      builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, lastDuration);
    }
    // The same bitmap goes under all three art keys, so a client that reads any one of them finds
    // it.
    if (currentArt != null) {
      builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArt);
      builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, currentArt);
      builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, currentArt);
    }

    mediaSession.setMetadata(builder.build());
  }

  /**
   * Starts a new thread for each call, with 5-second connect and read timeouts. A failure is
   * logged and a failed decode gives a null bitmap; either way the current art stays unchanged.
   */
  private void loadAlbumArt(String artUrl) {
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        URL url = new URL(artUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.connect();
        Bitmap bitmap;
        try (InputStream in = conn.getInputStream()) {
          bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap != null) {
          // The session fields are written only on the main thread, so the bitmap is handed over
          // by posting there.
          mainHandler.post(() -> {
            // Art for a URL that a newer one has since replaced is dropped.
            if (!artUrl.equals(lastArtUrl)) return;
            currentArt = bitmap;
            updateMetadata(lastTitle, lastArtist);
            Notification notification = buildNotification(lastTitle, lastArtist, lastIsPlaying);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, notification);
          });
        }
      } catch (Exception e) {
        Log.e(TAG, "Failed to load album art: " + e.getMessage());
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }

  /**
   * Acquired once in onCreate with no timeout, so both locks are held for the whole life of the
   * service, paused or not. The Wi-Fi manager comes from the application context.
   */
  private void acquireLocks() {
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TordaBex::Playback");
    wakeLock.acquire();

    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TordaBex::Wifi");
    wifiLock.acquire();

    Log.i(TAG, "WakeLock + WifiLock acquired");
  }

  private void releaseLocks() {
    // The isHeld checks skip a lock that was never acquired or is already released.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    Log.i(TAG, "WakeLock + WifiLock released");
  }
}
