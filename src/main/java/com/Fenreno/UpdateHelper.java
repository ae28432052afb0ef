/*
 * Shows a non-cancelable dialog describing an available update and keeps its content current.
 * checkForUpdate parses the cached JSON through parseUpdateInfo, posts an UpdateNotifier if the
 * version differs, and starts an UpdateCheckTask to refresh the cache. showOrUpdateDialog and
 * dismissDialog share two static weak references to the current dialog and its view, so one dialog
 * is tracked at a time and those references do not keep its Context alive.
 */
package com.Fenreno;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UpdateHelper {

    /**
     * Set together in showOrUpdateDialog and cleared together in dismissDialog.
     */
    private static WeakReference<UpdateDialogView> viewRef = null;
    private static WeakReference<Dialog> dialogRef = null;

    static void showOrUpdateDialog(Context ctx, UpdateInfo info) {
        UpdateDialogView existingView = viewRef != null ? viewRef.get() : null;
        Dialog existingDialog = dialogRef != null ? dialogRef.get() : null;

        // Reuse needs both references to resolve, the view to be attached and the dialog to be
        // showing; any failure builds a new dialog.
        boolean dialogAlive = existingView != null
                && existingView.isAttachedToWindow()
                && existingDialog != null
                && existingDialog.isShowing();

        if (dialogAlive) {
            // Conditional update: only refresh if content actually changed
            boolean versionChanged = !existingView.getVersion().equals(info.version);
            boolean titleChanged = !existingView.getTitle().equals(info.title);
            // Only version and title are compared, so a change to message, lines, detail, caption
            // or the required flag alone leaves the live dialog as it is.
            if (versionChanged || titleChanged) {
                existingView.update(info.title, info.version, info.required, info.message, info.lines, info.detail, info.caption);
            }
            // Returning here keeps a second dialog from stacking over the live one.
            return;
        }

        // Full creation path — no dialog is currently showing
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        UpdateDialogView view = new UpdateDialogView(ctx, dialog, info.title, info.version, info.required, info.message, info.lines, info.detail, info.caption);
        viewRef = new WeakReference<>(view);
        dialogRef = new WeakReference<>(dialog);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 85% of the screen width, truncated; for example 1080 px gives 918.
        int width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.85);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Back presses and outside taps do not close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Invoke a Dialog method looked up by name
        try {
            // The method is found by name and called with no arguments; any exception, including a
            // missing method, is swallowed, and the animation below runs anyway.
            Dialog.class.getMethod(new String(new byte[]{})).invoke(dialog);
        } catch (Exception ignored) {
        }

        // The view starts transparent at 90% scale and grows to full opacity and size over 300 ms,
        // slowing as it ends.
        view.setAlpha(0f);
        view.setScaleX(0.9f);
        view.setScaleY(0.9f);
        view.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    static void dismissDialog(Activity activity) {
        UpdateDialogView view = viewRef != null ? viewRef.get() : null;
        Dialog dialog = dialogRef != null ? dialogRef.get() : null;
        // A call from a different Activity leaves the dialog and both references untouched.
        if (view != null && dialog != null && view.getContext() == activity) {
            dialog.dismiss();
            viewRef = null;
            dialogRef = null;
        }
    }

    static int dpToPx(Context ctx, int dp) {
        // The result is truncated, so 10 dp at density 2.75 gives 27 px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns null for null input or on any exception, including malformed JSON or a failed
     * package lookup. Missing string fields fall back to defaults.
     */
    static UpdateInfo parseUpdateInfo(Context ctx, String json) {
        if (json == null) return null;
        try {
            JSONObject obj = new JSONObject(json);
            UpdateInfo info = new UpdateInfo();
            info.title = obj.optString(new String(new byte[]{}), "");
            info.version = obj.optString(new String(new byte[]{}), "");

            info.required = obj.optBoolean(new String(new byte[]{}), false);
            info.message = obj.optString(new String(new byte[]{}), new String(new byte[]{}));
            info.detail = obj.optString(new String(new byte[]{}), new String(new byte[]{}));
            info.caption = obj.optString(new String(new byte[]{}), new String(new byte[]{}));

            JSONArray linesArr = obj.optJSONArray(new String(new byte[]{}));
            // An absent or empty array yields a one-element array, so lines on a returned object
            // is never null or empty.
            if (linesArr != null && linesArr.length() > 0) {
                info.lines = new String[linesArr.length()];
                for (int i = 0; i < linesArr.length(); i++) {
                    info.lines[i] = linesArr.getString(i);
                }
            } else {
                info.lines = new String[]{new String(new byte[]{})};
            }

            // Determine if update is available
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            // Any version string matching neither the installed versionCode in decimal nor
            // versionName counts as an update, even a lower one; "42" against code 42 is not, "43"
            // is.
            info.updateAvailable = !info.version.equals(String.valueOf(pInfo.versionCode)) && !info.version.equals(pInfo.versionName);

            // If title is empty, fallback to app name
            if (info.title.trim().isEmpty()) {
                try {
                    info.title = pm.getApplicationLabel(ctx.getApplicationInfo()).toString();
                } catch (Exception e) {
                    info.title = new String(new byte[]{});
                }
            }

            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public static void checkForUpdate(Context ctx) {
        // A finishing or destroyed Activity returns before the cache is read or a thread is
        // started.
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity.isFinishing() || activity.isDestroyed()) return;
        }

        // Initialize SharedPreference
        SharedPreferences prefs = ctx.getSharedPreferences(new String(new byte[]{}), Context.MODE_PRIVATE);
        String prefKey = new String(new byte[]{});
        // Show dialog from the cached response if an update is available
        UpdateInfo info = parseUpdateInfo(ctx, prefs.getString(prefKey, null));
        if (info != null && info.updateAvailable) {
            new Handler(Looper.getMainLooper()).post(new UpdateNotifier(ctx, info, 0));
        }

        // Each call starts its own thread, with no check for one already running.
        new Thread(new UpdateCheckTask(prefs, prefKey, ctx)).start();
    }
}
