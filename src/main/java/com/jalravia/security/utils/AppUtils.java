package com.jalravia.security.utils;

import android.view.Window;
import android.view.WindowManager;

public class AppUtils {

    /**
     * Hides (or shows again) the status bar of the given window, for full-screen screens.
     */
    public static void hideStatusBar(Window window, boolean hide) {
        if (hide) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
