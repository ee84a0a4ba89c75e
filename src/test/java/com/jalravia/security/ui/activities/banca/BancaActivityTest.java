package com.jalravia.security.ui.activities.banca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.utils.HaversineUtils;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

/** The bank escort's "inicio", then "ingreso" only inside the site's zone; offline marks queue. */
@RunWith(RobolectricTestRunner.class)
public class BancaActivityTest {

    /** About 250 m and 350 m north of the Guard's site, whose zone has a radius of 300 m. */
    private static final double NEAR = TestSupport.LAT + 250 / 111195d;
    private static final double FAR = TestSupport.LAT + 350 / 111195d;

    @Test
    public void inicioThenIngresoInsideTheZone() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        TestSupport.location(FAR, TestSupport.LON);
        BancaActivity banca = (BancaActivity) TestSupport.tile(profile, R.id.recyclerviewOp, "Banca");
        TextView inicio = banca.findViewById(R.id.btnInicio);
        TextView ingreso = banca.findViewById(R.id.btnIngreso);
        assertEquals("Activo", inicio.getText().toString());
        assertEquals("Inactivo", ingreso.getText().toString());
        assertFalse(ingreso.isEnabled());

        inicio.performClick();
        TestSupport.waitFor(() -> "¡Hecho!".contentEquals(inicio.getText()));
        assertFalse(inicio.isEnabled());
        List<JsonObject> marks = server.records("bankMarks");
        assertEquals(1, marks.size());
        assertTrue(marks.get(0).get("IsStart").getAsBoolean());

        // Outside the zone the polls leave "ingreso" inactive; inside, it becomes active.
        poll();
        assertEquals("Inactivo", ingreso.getText().toString());
        assertFalse(ingreso.isEnabled());
        TestSupport.location(TestSupport.LAT, TestSupport.LON);
        poll();
        assertEquals("Activo", ingreso.getText().toString());
        // Leaving the zone again makes it inactive.
        TestSupport.location(FAR, TestSupport.LON);
        poll();
        assertFalse(ingreso.isEnabled());
        TestSupport.location(TestSupport.LAT, TestSupport.LON);
        poll();

        ingreso.performClick();
        TestSupport.waitFor(() -> "¡Hecho!".contentEquals(ingreso.getText()));
        marks = server.records("bankMarks");
        assertEquals(2, marks.size());
        assertFalse(marks.get(1).get("IsStart").getAsBoolean());
        assertEquals("¡Hecho!", inicio.getText().toString());
    }

    @Test
    public void zoneOfTheSiteAndOfflineMarksQueuedThenSentInOrder() throws Exception {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // The site's point and radius come from the attendance answer stored at login.
        assertTrue(HaversineUtils.indoor(TestSupport.LAT, TestSupport.LON));
        assertTrue(HaversineUtils.indoor(NEAR, TestSupport.LON));
        assertFalse(HaversineUtils.indoor(FAR, TestSupport.LON));

        BancaActivity banca = (BancaActivity) TestSupport.tile(profile, R.id.recyclerviewOp, "Banca");
        TextView inicio = banca.findViewById(R.id.btnInicio);
        TextView ingreso = banca.findViewById(R.id.btnIngreso);
        TestSupport.network(false);
        try {
            inicio.performClick();
            TestSupport.waitFor(() -> "¡Hecho!".contentEquals(inicio.getText()));
            poll();
            // This one times out without a message: it is queued as well.
            TestSupport.network(new SocketTimeoutException());
            ingreso.performClick();
            TestSupport.waitFor(() -> "¡Hecho!".contentEquals(ingreso.getText()));
        } finally {
            TestSupport.network(true);
        }
        JsonArray queue = new JsonParser().parse(TestSupport.prefs().getString("banca_array_off")).getAsJsonArray();
        assertEquals(2, queue.size());
        assertEquals(0, server.records("bankMarks").size());

        // The server takes an "ingreso" only after the day's "inicio": the queue goes in order.
        assertTrue(SendData.banca());
        // A mark of another day queued while the first one is on its way is kept, and sent last.
        JsonObject later = queue.get(0).getAsJsonObject().deepCopy();
        later.addProperty("Date", later.get("Date").getAsString().replaceFirst("^\\d{4}", "2030"));
        new DataInOff().bancaOff(later);
        TestSupport.waitFor(() -> server.records("bankMarks").size() == 3
                && "[]".equals(TestSupport.prefs().getString("banca_array_off")));
        assertTrue(server.records("bankMarks").get(0).get("IsStart").getAsBoolean());
        assertFalse(server.records("bankMarks").get(1).get("IsStart").getAsBoolean());
        assertEquals(later.get("Date"), server.records("bankMarks").get(2).get("Date"));
        assertFalse(SendData.banca());
    }

    /** Lets the screen's 5 s location poll run once more. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        TestSupport.waitFor(() -> true);
    }

}
