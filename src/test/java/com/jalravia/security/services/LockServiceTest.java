/*
 * Checks the LockService pass as a logged-in Guard: with the lock switched on, creating the splash
 * starts LockService and schedules a one-minute repeating alarm whose intent names the same
 * service, and passes are then run by hand with those two intents. The first pass only stamps
 * location_datetime in preferences; backdating that stamp by five minutes makes the next pass post
 * one location carrying the sticky battery level and the test latitude, and a pass right after
 * posts nothing more.
 */
package com.jalravia.security.services;

import static com.jalravia.security.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.text.format.DateUtils;

import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import backend.BackendServer;

/** The splash starts LockService and its alarm; each start runs one background pass. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    @Test
    public void passSendsADueLocationAndNotAnEarlyOne() throws Exception {
        BackendServer server = TestSupport.server();
        TestSupport.loginAs(TestSupport.GUARD).finish();
        Application app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast of level 80 on scale 100 is what the pass reads; the record
        // checked at the end expects BatteryLevel 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // The lock switched on: the next launch starts the service and the repeating alarm.
        prefs().putBoolean("app_lock_state", true);
        // Only create() runs on the splash; that is enough for it to start the service and set the
        // alarm.
        Robolectric.buildActivity(SplashActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(DateUtils.MINUTE_IN_MILLIS, alarm.getIntervalMs());
        // The alarm's PendingIntent keeps the intent it will fire, so later passes reuse it
        // exactly as the alarm would deliver it.
        Intent fromAlarm = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LockService.class.getName(), fromAlarm.getComponent().getClassName());

        // The first pass starts counting the location interval (5 min): nothing is due yet.
        pass(started);
        // A stamp inside the last minute shows the first pass recorded the current time rather
        // than sending.
        assertTrue(prefs().getLong("location_datetime") > System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS);
        // Five minutes later the alarm's pass sends it, and the next pass does not again.
        prefs().putLong("location_datetime", System.currentTimeMillis() - 5 * DateUtils.MINUTE_IN_MILLIS);
        pass(fromAlarm);
        TestSupport.waitFor(() -> server.records("locations").size() == 1);
        pass(fromAlarm);
        // The sleep, then a waitFor whose condition is already true, give a second send, if one
        // were made, time to reach the server before the count is checked.
        Thread.sleep(500);
        TestSupport.waitFor(() -> true);
        assertEquals(1, server.records("locations").size());
        assertEquals(80, server.records("locations").get(0).get("BatteryLevel").getAsInt());
        assertEquals(TestSupport.LAT, server.records("locations").get(0).get("Latitude").getAsDouble(), 1e-6);
    }

    /**
     * Each pass is a new service instance created and started with flags 0 and start id 1, so what
     * carries over between passes is what sits in preferences, such as location_datetime.
     */
    static void pass(Intent intent) {
        Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
    }
}
