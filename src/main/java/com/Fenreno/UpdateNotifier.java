/*
 * A Runnable that finds a Context from its source when it runs and passes that Context, with the
 * update details, to UpdateHelper.showOrUpdateDialog.
 */
package com.Fenreno;

import android.content.Context;

class UpdateNotifier implements Runnable {
    final Object source;
    final UpdateInfo info;
    final int sourceType; // 0: source is the Context, 1: source is the UpdateCheckTask holding it

    UpdateNotifier(Object source, UpdateInfo info, int sourceType) {
        this.source = source;
        this.info = info;
        this.sourceType = sourceType;
    }

    @Override
    public void run() {
        // Any sourceType other than 0 is handled as 1, and source must then be an UpdateCheckTask.
        Context ctx = sourceType == 0 ? (Context) source : ((UpdateCheckTask) source).context;
        UpdateHelper.showOrUpdateDialog(ctx, info);
    }
}
