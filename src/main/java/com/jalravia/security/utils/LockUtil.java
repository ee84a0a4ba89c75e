package com.jalravia.security.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

/**
 * Checks for the special accesses the app asks for in its settings screens: usage access and the
 * exemption from battery optimisation. The isNoOption* methods tell whether the device has the
 * settings screen to grant them, so the app does not ask for something it cannot open.
 */
public class LockUtil {

    /**
     * Usage access (AppOps GET_USAGE_STATS) granted to this app.
     */
    public static boolean isStatAccessPermissionSet(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * True when a screen for Settings.ACTION_USAGE_ACCESS_SETTINGS exists on the device.
     */
    public static boolean isNoOption(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * The app is exempt from battery optimisation. Before Android 6 there is no such
     * optimisation, so it counts as granted.
     */
    public static boolean isStatBatteryAccessPermissionSet(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True when the battery optimisation request screen exists. The splash opens it only on
     * Android 7 and above, so older versions report no option.
     */
    public static boolean isNoOptionBattery(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
