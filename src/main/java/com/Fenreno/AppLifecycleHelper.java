/*
 * Registers, once per Application, an activity lifecycle callback that passes every destroyed
 * activity to UpdateHelper.dismissDialog, and it ignores all other lifecycle events.
 */
package com.Fenreno;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class AppLifecycleHelper {

    private static Application registeredOn = null;

    public static void attach(Activity activity) {
        Application app = activity.getApplication();
        // A repeat call from the same Application returns here, so each destroyed activity is
        // passed on only once. A different Application replaces registeredOn and gets its own
        // callback, while the earlier callback stays registered.
        if (app == registeredOn) return;
        registeredOn = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // The static dialog reference must not outlive the window it was shown in
                UpdateHelper.dismissDialog(destroyed);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
