/*
 * Downloads the update description on a background thread, stores the raw response in shared
 * preferences under the given key, then parses it and, if it reports a different version, posts an
 * UpdateNotifier to the main thread. UpdateHelper.checkForUpdate reads that stored text on its
 * next call, so a prompt can appear before the request finishes. Any failure is logged and
 * swallowed, and the connection is disconnected in finally whether or not the request succeeded.
 */
package com.Fenreno;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class UpdateCheckTask implements Runnable {
    final SharedPreferences prefs;
    final String prefKey;
    final Context context;

    UpdateCheckTask(SharedPreferences prefs, String prefKey, Context context) {
        this.prefs = prefs;
        this.prefKey = prefKey;
        this.context = context;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://updates.example/TordaBex");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(new String(new byte[]{}));
            // Both timeouts are 4000 ms, so a stalled server ends the task with an exception
            // within seconds.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the joined text has none, which does not
                    // affect JSON parsing.
                    sb.append(line);
                }
            }
            String json = sb.toString();
            // The body is stored before it is parsed, so even an unparseable response replaces the
            // previous cache.
            prefs.edit().putString(prefKey, json).apply();

            UpdateInfo info = UpdateHelper.parseUpdateInfo(context, json);
            if (info != null && info.updateAvailable) {
                // This path passes the task itself and 1, while the cached path in checkForUpdate
                // passes the context and 0.
                new Handler(Looper.getMainLooper()).post(new UpdateNotifier(this, info, 1));
            }
        } catch (Exception e) {
            Log.e(new String(new byte[]{}),
                    new String(new byte[]{}));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
