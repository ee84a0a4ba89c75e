package com.jalravia.security.utils;

import android.view.Gravity;
import android.widget.Toast;

import com.jalravia.security.RealmConfig;

/**
 * Toasts shown through the application context, so callers need no Activity. Callers are on the
 * main thread.
 */
public class ToastUtil {

    public static void showToast(String msg) {
        Toast.makeText(RealmConfig.getApp(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Longer toast in the middle of the screen, for results the user must notice.
     */
    public static void showLoginToast(String msg) {
        Toast toast = Toast.makeText(RealmConfig.getApp(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
