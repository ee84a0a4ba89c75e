package com.jalravia.security.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Collapses the notification shade. StatusBarManager is not public API, so it is reached by
 * reflection; it needs the EXPAND_STATUS_BAR permission. Any failure is only logged.
 */
public class BlockStatusBar {

    private Context context;
    // While true the collapse is skipped, e.g. when the screen is paused.
    private boolean isPaused;

    public BlockStatusBar(Context context, boolean isPaused) {
        this.context = context;
        this.isPaused = isPaused;
    }

    public void collapseNow() {
        if (isPaused) return;
        try {
            Object statusBarService = context.getSystemService("statusbar");
            if (statusBarService == null) return;
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = Build.VERSION.SDK_INT > 16
                    ? statusBarManager.getMethod("collapsePanels")
                    : statusBarManager.getMethod("collapse");
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            Log.e("BlockStatusBar", "collapse " + e);
        }
    }
}
