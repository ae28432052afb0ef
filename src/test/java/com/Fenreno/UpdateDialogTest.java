/*
 * Robolectric tests that run UpdateNotifier directly against a set-up MainActivity. They fetch the
 * dialog that UpdateHelper keeps by reflecting on its static dialogRef field, then inspect the
 * UpdateDialogView inside it. Helper methods split the view's children into text rows and the
 * optional button. The tests cover a required update, an optional update that is refreshed in
 * place and then dismissed, and dismissal when the activity is destroyed.
 */
package com.Fenreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordabex.app.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    /**
     * Each test gets a fresh activity, which setup drives to a resumed, visible state, and its
     * Context is what the notifier uses.
     */
    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();

    static UpdateInfo info(String version, boolean required) {
        UpdateInfo info = new UpdateInfo();
        info.title = "TordaBex";
        info.version = version;
        info.required = required;
        info.message = "A new version is out";
        info.lines = new String[]{"Faster start", "New themes"};
        info.detail = "12 MB";
        info.caption = "Android 8 and up";
        return info;
    }

    /** The dialog that UpdateHelper keeps; its show method is looked up by a hidden name, so tests show it themselves. */
    @SuppressWarnings("unchecked")
    static Dialog dialog() throws ReflectiveOperationException {
        Field ref = UpdateHelper.class.getDeclaredField("dialogRef");
        ref.setAccessible(true);
        // Because the field is static, get(null) reads it without an instance; the result is null
        // if no dialog has been created or the dialog was collected.
        return ((WeakReference<Dialog>) ref.get(null)).get();
    }

    static UpdateDialogView view(Dialog dialog) {
        // Assumes the UpdateDialogView is the first child of the dialog's content frame.
        return (UpdateDialogView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> texts(UpdateDialogView view) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Every child that is not a button is cast to TextView, so any other kind of child
            // view would throw here.
            if (!(view.getChildAt(i) instanceof Button)) texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static Button dismissButton(UpdateDialogView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof Button) return (Button) view.getChildAt(i);
        }
        return null;
    }

    @Test
    public void notifierShowsTheUpdateRequiredWithoutDismiss() throws ReflectiveOperationException {
        UpdateCheckTask task = new UpdateCheckTask(null, null, app.get());
        // With sourceType 1, the notifier takes its Context from this task's context field rather
        // than from the source itself.
        new UpdateNotifier(task, info("2.0", true), 1).run();
        UpdateDialogView view = view(dialog());
        assertEquals(Arrays.asList("TordaBex", "2.0", "A new version is out", "\u2022 Faster start", "\u2022 New themes",
            "12 MB", "Android 8 and up"), texts(view));
        assertEquals(null, dismissButton(view));
    }

    @Test
    public void optionalUpdateDismissesAndRefreshesInPlace() throws ReflectiveOperationException {
        new UpdateNotifier(app.get(), info("2.0", false), 0).run();
        Dialog dialog = dialog();
        dialog.show();
        // Idling lets the main-thread work queued by show run before the view is read.
        ShadowLooper.idleMainLooper();
        UpdateDialogView view = view(dialog);
        new UpdateNotifier(app.get(), info("2.1", false), 0).run();
        // A second run must reuse the same dialog and view and replace the version row at index 1
        // with 2.1, instead of opening a new dialog.
        assertSame(dialog, dialog());
        assertEquals("2.1", texts(view).get(1));
        dismissButton(view).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyingTheActivityDismissesItsUpdateDialog() throws ReflectiveOperationException {
        new UpdateNotifier(app.get(), info("2.0", true), 0).run();
        Dialog dialog = dialog();
        dialog.show();
        assertTrue(dialog.isShowing());
        // The activity goes through pause and stop to destroy, and the dialog must already be
        // closed when destroy returns.
        app.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
