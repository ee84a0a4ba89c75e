/*
 * Runs the background pass's checks in TrackerCalculationUtils for a logged-in Guard against the
 * test backend. The checks are, in order: when a location is due, low battery, a SIM change,
 * leaving the site zone, the round reminder, and then the offline queues emptied by
 * TrackerValidation. All stages share one server and one set of prefs, so they live in a single
 * test and each stage relies on the flags and records the earlier ones left. Inputs are faked
 * through prefs, sticky broadcasts, telephony and notification shadows, and TestSupport.network.
 * Events are counted per device with settled.
 */
package com.jalravia.security.utils;

import static com.jalravia.security.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.google.gson.JsonParser;
import com.jalravia.security.TestSupport;
import com.jalravia.security.api.responses.LocationResponse;
import com.jalravia.security.api.validationsend.TrackerValidation;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.ui.activities.control.ControlProgramacion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.SocketTimeoutException;

import backend.BackendServer;

/** The decisions of the background pass, for a logged-in Guard. */
@RunWith(RobolectricTestRunner.class)
public class TrackerCalculationUtilsTest {

    private static final long MIN = DateUtils.MINUTE_IN_MILLIS;
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    /**
     * Turns the network back on even when an assertion failed while it was off.
     */
    @After
    public void networkBack() throws Exception {
        TestSupport.network(true);
    }

    @Test
    public void passDecisions() throws Exception {
        server = TestSupport.server();
        TestSupport.loginAs(TestSupport.GUARD).finish();
        // The position saved at login is inside the site; it is kept so the zone stage can move
        // away and come back.
        String inside = prefs().getString("last_location");

        // Location: due once location_intervalo (5 min) has passed, and the clock restarts.
        long now = System.currentTimeMillis();
        // 4 minutes is under the 5-minute interval, so nothing is due. At 5 minutes a send is due,
        // and the stored time moves to now or later.
        prefs().putLong("location_datetime", now - 4 * MIN);
        assertFalse(TrackerCalculationUtils.sendLocation());
        prefs().putLong("location_datetime", now - 5 * MIN);
        assertTrue(TrackerCalculationUtils.sendLocation());
        assertTrue(prefs().getLong("location_datetime") >= now);

        // Low battery (under 15 %): reported once per drop.
        battery(10);
        // The second call at 10 % sends nothing. Going up to 80 % clears battery_is_low, and
        // dropping to 12 % reports again, giving 2 events.
        TrackerCalculationUtils.sendBateria(app);
        TestSupport.waitFor(() -> prefs().getBoolean("battery_is_low"));
        TrackerCalculationUtils.sendBateria(app);
        battery(80);
        TrackerCalculationUtils.sendBateria(app);
        assertFalse(prefs().getBoolean("battery_is_low"));
        battery(12);
        TrackerCalculationUtils.sendBateria(app);
        TestSupport.waitFor(() -> prefs().getBoolean("battery_is_low"));
        assertEquals(2, settled("Batería", 2));
        // A report that times out without a message is only logged; the next pass tries again.
        battery(80);
        // At 80 % the flag is cleared. The network then throws a timeout, so the report at 9 % is
        // only logged under "BATERIA BAJA " and the flag stays false for the next pass to retry.
        TrackerCalculationUtils.sendBateria(app);
        TestSupport.network(new SocketTimeoutException());
        battery(9);
        TrackerCalculationUtils.sendBateria(app);
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("BATERIA BAJA ").isEmpty());
        assertFalse(prefs().getBoolean("battery_is_low"));
        TestSupport.network(true);

        // SIM: the first reading is kept; a change is sent once.
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator("71610");
        // The first reading is only stored in sim_json; settled later finds one SIM event in
        // total.
        TrackerCalculationUtils.verificarSim(app);
        assertTrue(prefs().getString("sim_json").contains("71610"));
        sim.setSimOperator("71617");
        // The changed operator is sent and stored; the third call sees no change and sends
        // nothing.
        TrackerCalculationUtils.verificarSim(app);
        TestSupport.waitFor(() -> prefs().getString("sim_json").contains("71617"));
        TrackerCalculationUtils.verificarSim(app);
        assertEquals(1, settled("SIM", 1));

        // Zone: the third pass in a row outside the site (300 m) reports the exit, once.
        prefs().putString("last_location", inside.replace(String.valueOf(TestSupport.LAT), "-12.1075"));
        TrackerCalculationUtils.sendZona();
        TrackerCalculationUtils.sendZona();
        // Two passes outside send nothing yet.
        assertEquals(0, settled("Zona", 0));
        TrackerCalculationUtils.sendZona();
        // The third pass reports the exit and sets zona_is_send; the fourth pass must not report
        // it again.
        TestSupport.waitFor(() -> prefs().getBoolean("zona_is_send"));
        TrackerCalculationUtils.sendZona();
        assertEquals(1, settled("Zona", 1));
        // Back inside, both zone flags are cleared.
        prefs().putString("last_location", inside);
        TrackerCalculationUtils.sendZona();
        assertFalse(prefs().getBoolean("zona_is_out_one") || prefs().getBoolean("zona_is_send"));

        // Round reminder: from 5 minutes before a round's start, once per start.
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // A start 10 minutes away is outside the 5-minute window. A start 3 minutes away gives the
        // reminder.
        rondaAt(System.currentTimeMillis() + 10 * MIN);
        TrackerCalculationUtils.notificacionRonda(app);
        assertEquals(0, notifications.size());
        rondaAt(System.currentTimeMillis() + 3 * MIN);
        TrackerCalculationUtils.notificacionRonda(app);
        assertTrue(shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString().startsWith("Ronda se activará el "));
        // Both the shadow's list and the manager are cleared so the count below sees only new
        // posts; the same start gives no second reminder.
        notifications.getAllNotifications().clear();
        app.getSystemService(NotificationManager.class).cancelAll();
        TrackerCalculationUtils.notificacionRonda(app);
        assertEquals(0, notifications.size());

        // Offline queues: one kind per pass, control before location.
        TestSupport.network(false);
        // With the network off, the control marking and the location both go into their offline
        // queues.
        ControlProgramacion.crearSiguienteMarcacionPorUsuario();
        new LocationResponse(app, false);
        TestSupport.waitFor(() -> !prefs().getString("control_array_off").isEmpty()
                && !prefs().getString("location_array_off").isEmpty());
        TestSupport.network(true);
        // The first pass sends only the controls: the control queue empties, the location stays
        // queued, and the server holds 1 control.
        new TrackerValidation(app);
        TestSupport.waitFor(() -> prefs().getString("control_array_off").isEmpty());
        assertEquals(1, queued("location_array_off"));
        assertEquals(1, server.records("controls").size());
        new TrackerValidation(app);
        // A location queued while the queued one is on its way is kept, and sent after it.
        new DataInOff().locationOff(new JsonParser().parse(prefs().getString("location_array_off")).getAsJsonArray().get(0).getAsJsonObject());
        TestSupport.waitFor(() -> queued("location_array_off") == 0);
        assertEquals(2, server.records("locations").size());
    }

    private void battery(int level) {
        // The scale is 100, so the level reads as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static void rondaAt(long inicio) {
        // Stores one round that starts at inicio and ends 60 minutes later, with both times as
        // epoch-millisecond strings.
        prefs().putString("round_array_first", "[{\"Inicio\":\"" + inicio + "\",\"Fin\":\"" + (inicio + 60 * MIN) + "\"}]");
    }

    /** This phone's events of this type at the server, once calls in flight have had time to arrive. */
    private long settled(String type, int expected) throws InterruptedException {
        // After reaching the expected count it still waits 300 ms, so an extra event shows up as a
        // higher count instead of passing unseen.
        TestSupport.waitFor(() -> count(type) >= expected);
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        return count(type);
    }

    private long count(String type) {
        // Only events with this phone's device_id are counted.
        String device = prefs().getString("device_id");
        return server.records("events").stream()
                .filter(e -> e.get("Type").getAsString().equals(type) && e.get("DeviceId").getAsString().equals(device))
                .count();
    }

    private static int queued(String key) {
        String stored = prefs().getString(key);
        // An empty stored value means an empty queue.
        return stored.isEmpty() ? 0 : new JsonParser().parse(stored).getAsJsonArray().size();
    }

}
