package com.jalravia.security.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Collapses the notification shade. StatusBarManager is not public API, so it is reached by
 * reflection; it needs the EXPAND_STATUS_BAR permission. Any failure is only logged.
 */
public class BlockStatusBar {

    private Context context;

    public BlockStatusBar(Context context, boolean isPaused) {
        this.context = context;
    }

    public void collapseNow() {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse = Class.forName("android.app.StatusBarManager").getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            Log.e("BlockStatusBar", "collapse " + e);
        }
    }
}
