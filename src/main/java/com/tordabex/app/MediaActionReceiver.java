/*
 * Turns three broadcast actions into clicks on player buttons through the current TordaBexPlugin
 * instance; unknown actions do nothing.
 */
package com.tordabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaActionReceiver extends BroadcastReceiver {

    static final String ACTION_PLAY_PAUSE = "com.tordabex.ACTION_PLAY_PAUSE";
    static final String ACTION_NEXT = "com.tordabex.ACTION_NEXT";
    static final String ACTION_PREV = "com.tordabex.ACTION_PREV";

    @Override
    public void onReceive(Context context, Intent intent) {
        TordaBexPlugin plugin = TordaBexPlugin.instance;
        // Broadcasts that arrive while no plugin instance exists are dropped, not queued.
        if (plugin == null) return;

        String action = intent.getAction();
        if (ACTION_PLAY_PAUSE.equals(action)) {
            plugin.clickPlayerButton("control-button-playpause");
        } else if (ACTION_NEXT.equals(action)) {
            plugin.clickPlayerButton("control-button-skip-forward");
        } else if (ACTION_PREV.equals(action)) {
            plugin.clickPlayerButton("control-button-skip-back");
        }
    }
}
