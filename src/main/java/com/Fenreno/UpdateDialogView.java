/*
 * Builds the update dialog's content as a vertical, white, rounded card of text rows. The card is
 * built in the constructor and can be rebuilt later by update, so one view and its dialog can show
 * newer details in place. An update that is not required also gets a cancel button, which
 * dismisses the dialog that owns the view. getTitle and getVersion report the values shown last.
 */
package com.Fenreno;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class UpdateDialogView extends LinearLayout {
    private final Dialog dialog;
    private String title;
    private String version;

    UpdateDialogView(Context ctx, Dialog dialog, String title, String version, boolean required,
                     String message, String[] lines, String detail, String caption) {
        super(ctx);
        this.dialog = dialog;
        setOrientation(VERTICAL);
        int pad = UpdateHelper.dpToPx(ctx, 20);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(UpdateHelper.dpToPx(ctx, 16));
        setBackground(background);
        update(title, version, required, message, lines, detail, caption);
    }

    String getTitle() {
        return title;
    }

    String getVersion() {
        return version;
    }

    void update(String title, String version, boolean required, String message, String[] lines,
                String detail, String caption) {
        this.title = title;
        this.version = version;
        // Clearing first makes each call a full rebuild: a second update replaces the rows instead
        // of adding to them, and the version row stays the second child.
        removeAllViews();
        addText(title, 20, Color.BLACK);
        addText(version, 14, Color.DKGRAY);
        addText(message, 16, Color.BLACK);
        // lines must not be null; each entry becomes its own bulleted row, so "New themes" is
        // shown as "• New themes".
        for (String line : lines) {
            addText("\u2022 " + line, 14, Color.BLACK);
        }
        addText(detail, 14, Color.DKGRAY);
        addText(caption, 12, Color.GRAY);
        // A required update gets no button, so the card itself offers no way to close it.
        if (!required) {
            Button dismiss = new Button(getContext());
            dismiss.setText(android.R.string.cancel);
            dismiss.setOnClickListener(v -> dialog.dismiss());
            addView(dismiss);
        }
    }

    private void addText(String text, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        addView(view);
    }
}
