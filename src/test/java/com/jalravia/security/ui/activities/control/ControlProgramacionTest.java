package com.jalravia.security.ui.activities.control;

import static com.jalravia.security.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.services.LockService;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import backend.BackendServer;

/** The time control card, its captcha, missed marks and the offline queue of marks. */
@RunWith(RobolectricTestRunner.class)
public class ControlProgramacionTest {

    private static final long MIN = DateUtils.MINUTE_IN_MILLIS;
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() throws Exception {
        TimeZone.setDefault(zone);
        TestSupport.network(true);
    }

    @Test
    public void guardMarksTheControlWithTheCaptcha() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        View card = profile.findViewById(R.id.lyControl);
        // The seed's schedule began an hour ago, every 30 min with 10 min tolerance: the card shows
        // the next mark less the tolerance, and stays shut.
        long mark = prefs().getLong("control_marcacion");
        assertTrue(mark > System.currentTimeMillis());
        assertEquals(hhmm(mark - 10 * MIN), card(profile));
        assertFalse(card.isEnabled());

        // Time passes to 5 minutes before the mark.
        prefs().putLong("control_marcacion", System.currentTimeMillis() + 5 * MIN);
        profile.ControlNotify();
        TestSupport.waitFor(card::isEnabled);
        assertEquals("ACTIVADO", ((TextView) profile.findViewById(R.id.TxtControlMin)).getText().toString());

        card.performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String code = ((TextView) dialog.findViewById(R.id.txtPopUpMsg)).getText().toString();
        EditText typed = dialog.findViewById(R.id.edtCaptcha);
        typed.setText(code + "X");
        dialog.findViewById(R.id.btnPopUpAceptar).performClick();
        assertEquals(Color.RED, typed.getCurrentTextColor());
        assertTrue(dialog.isShowing());

        long marked = prefs().getLong("control_marcacion");
        typed.setText(code.toLowerCase(Locale.ROOT));
        dialog.findViewById(R.id.btnPopUpAceptar).performClick();
        TestSupport.waitFor(() -> server.records("controls").size() == 1);
        assertFalse(dialog.isShowing());
        assertEquals("1", server.records("controls").get(0).get("IsValid").getAsString());
        JsonObject entry = historical().get(0).getAsJsonObject();
        assertEquals("Control", entry.get("Type").getAsString());
        assertEquals("1", entry.get("State").getAsString());
        // The card moves to the next mark, 30 minutes on.
        TestSupport.waitFor(() -> !card.isEnabled());
        assertEquals(hhmm(marked + 30 * MIN - 10 * MIN), card(profile));
    }

    /** Windows of horarioAlLogearse at a held local time, and the tolerance bounds of a mark. */
    @Test
    public void scheduleWindowsAndMarkBounds() {
        prefs().putInt("control_tolerancia", 10);
        prefs().putInt("control_intervalo", 30);

        at(12, 0);
        // Not started yet: the first mark is the start.
        schedule("13:00-17:00", true);
        assertMarks(today(13, 0), today(13, 0), today(17, 0));
        // Started: the mark steps by the interval to the first one not before now.
        schedule("11:00-17:00", true);
        assertMarks(today(11, 0), today(12, 30), today(17, 0));
        // Within the tolerance before the start counts as started.
        schedule("12:05-17:00", true);
        assertMarks(today(12, 5), today(12, 5), today(17, 0));
        // Ended today: tomorrow's window.
        schedule("06:00-11:00", true);
        assertMarks(today(6, 0) + DateUtils.DAY_IN_MILLIS, today(6, 0) + DateUtils.DAY_IN_MILLIS, today(11, 0) + DateUtils.DAY_IN_MILLIS);
        // Equal start and end: no control.
        schedule("08:00-08:00", false);

        // A night window ends on the next day, both before and after it starts.
        schedule("22:00-06:00", true);
        assertMarks(today(22, 0), today(22, 0), today(6, 0) + DateUtils.DAY_IN_MILLIS);
        at(23, 10);
        schedule("22:00-06:00", true);
        assertMarks(today(22, 0), today(23, 30), today(6, 0) + DateUtils.DAY_IN_MILLIS);
        // In the early morning the window is the one that began the previous evening.
        at(2, 10);
        schedule("22:00-06:00", true);
        assertMarks(today(22, 0) - DateUtils.DAY_IN_MILLIS, today(2, 30), today(6, 0));

        // Open only strictly inside mark ± tolerance.
        long now = System.currentTimeMillis();
        for (long offset : new long[]{-10 * MIN + 2000, 10 * MIN - 2000}) {
            prefs().putLong("control_marcacion", now + offset);
            assertTrue(ControlProgramacion.marcacionActiva(null));
        }
        for (long offset : new long[]{-10 * MIN - 2000, 10 * MIN + 2000}) {
            prefs().putLong("control_marcacion", now + offset);
            assertFalse(ControlProgramacion.marcacionActiva(null));
        }
    }

    /**
     * A mark left past its tolerance goes out as missed ("0") from the background pass; marks made
     * without network are queued and later sent as one list, which empties the queue.
     */
    @Test
    public void missedAndOfflineMarksAreSentLater() throws Exception {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        profile.finish();

        long mark = System.currentTimeMillis() - 5 * MIN;
        prefs().putLong("control_marcacion", mark);
        backgroundPass();
        assertEquals(mark, prefs().getLong("control_marcacion"));
        assertNull(historical());

        prefs().putLong("control_marcacion", System.currentTimeMillis() - 11 * MIN);
        backgroundPass();
        TestSupport.waitFor(() -> server.records("controls").size() == 1);
        assertEquals("0", server.records("controls").get(0).get("IsValid").getAsString());
        assertTrue(prefs().getLong("control_marcacion") > System.currentTimeMillis());

        TestSupport.network(false);
        ControlProgramacion.crearSiguienteMarcacionPorUsuario();
        ControlProgramacion.crearSiguienteMarcacionPorUsuario();
        TestSupport.waitFor(() -> !prefs().getString("control_array_off").isEmpty()
                && new JsonParser().parse(prefs().getString("control_array_off")).getAsJsonArray().size() == 2);
        TestSupport.network(true);

        assertTrue(SendData.control());
        TestSupport.waitFor(() -> prefs().getString("control_array_off").isEmpty());
        List<JsonObject> controls = server.records("controls");
        assertEquals(3, controls.size());
        assertEquals("1", controls.get(2).get("IsValid").getAsString());
        assertFalse(SendData.control());
    }

    private static void backgroundPass() {
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);
    }

    /**
     * The default time zone, in whole seconds, chosen so that the local time now is hour:minute
     * (plus 29 to 30 s).
     */
    private static void at(int hour, int minute) {
        long now = System.currentTimeMillis();
        long utcOfDay = Math.floorMod(now, DateUtils.DAY_IN_MILLIS);
        long offset = Math.floorMod(hour * 60 * MIN + minute * MIN + 30000 - utcOfDay, DateUtils.DAY_IN_MILLIS) / 1000 * 1000;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 * MIN ? offset - DateUtils.DAY_IN_MILLIS : offset), "held"));
    }

    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void schedule(String window, boolean active) {
        prefs().putString("control_horario", window);
        assertEquals(window, active, ControlProgramacion.horarioAlLogearse());
        assertEquals(window, active, prefs().getBoolean("is_control_active"));
    }

    /** Stored start, mark and end, to the second (the code keeps the milliseconds of now). */
    private static void assertMarks(long inicio, long marcacion, long fin) {
        assertEquals(inicio / 1000, prefs().getLong("control_inicio") / 1000);
        assertEquals(marcacion / 1000, prefs().getLong("control_marcacion") / 1000);
        assertEquals(fin / 1000, prefs().getLong("control_fin") / 1000);
    }

    private static JsonArray historical() {
        String stored = prefs().getString("historical_array");
        return stored.isEmpty() ? null : new JsonParser().parse(stored).getAsJsonArray();
    }

    private static String card(ProfileActivity profile) {
        return ((TextView) profile.findViewById(R.id.TxtControlHour)).getText().toString()
                + ((TextView) profile.findViewById(R.id.TxtControlMin)).getText().toString();
    }

    private static String hhmm(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(millis);
    }
}
