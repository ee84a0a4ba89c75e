package com.jalravia.security.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

/**
 * Starts the background work: the LockService itself and a repeating alarm that starts it again
 * about every minute, so each start runs one background pass.
 */
public class BackgroundManager {

    private static final long PERIOD = DateUtils.MINUTE_IN_MILLIS;
    private static final int ALARM_ID = 159874;

    private static BackgroundManager instance;
    private Context mContext;

    public static synchronized BackgroundManager getInstance() {
        if (instance == null) {
            instance = new BackgroundManager();
        }
        return instance;
    }

    /**
     * Keeps the application context, so an Activity passed here is not held.
     */
    public BackgroundManager init(Context context) {
        mContext = context.getApplicationContext();
        return this;
    }

    public void startService(Class<?> cls) {
        mContext.startService(new Intent(mContext, cls));
    }

    /**
     * Schedules (or replaces) the repeating alarm that starts LockService. The first run is one
     * period from now.
     */
    public void startAlarmManager() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, LockService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PERIOD, PERIOD, pendingIntent);
    }
}
