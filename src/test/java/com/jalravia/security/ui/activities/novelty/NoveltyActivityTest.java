/*
 * Robolectric tests of the novelty form for a logged-in Guard. fill picks the type and area
 * spinners once both hold their entries and types the comment; photos are taken into the two image
 * views. Sending is checked against the server's records, the toast and historical_array. When the
 * network is off or times out, novelties queue in novelty_array_off, and SendData.novedades later
 * sends them in order with their photos. The last part removes the cached combos, so the screen
 * must fetch them and shows the timeout.
 */
package com.jalravia.security.ui.activities.novelty;

import static com.jalravia.security.TestSupport.prefs;
import static com.jalravia.security.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;

import backend.BackendServer;

/** For a Guard: a novelty with type, area, comment and photos; offline ones queue and flush. */
@RunWith(RobolectricTestRunner.class)
public class NoveltyActivityTest {

    @Test
    public void guardSendsNoveltyWithTwoPhotos() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        NoveltyActivity novelty = (NoveltyActivity) TestSupport.tile(profile, R.id.recyclerviewOp, "Novedades");
        fill(novelty, 1, 1, "Persona merodeando el almacén");
        // Each photo is awaited through its preference path before the next one is taken, so the
        // second photo cannot overtake the first.
        TestSupport.takePhoto(novelty, novelty.findViewById(R.id.imgFoto1));
        waitFor(() -> !prefs().getString("novelty_url_photo").isEmpty());
        TestSupport.takePhoto(novelty, novelty.findViewById(R.id.imgFoto2));
        waitFor(() -> !prefs().getString("novelty_url_photo_2").isEmpty());
        novelty.findViewById(R.id.lyEnviar).performClick();
        waitFor(novelty::isFinishing);

        // Position 1 in each spinner gives the seeded type and area checked here. The two photos
        // arrive as a two-element Photos array, and the history's first entry records the novelty.
        assertEquals("Novedad registrada", ShadowToast.getTextOfLatestToast());
        JsonObject sent = server.records("novelties").get(0);
        assertEquals("Persona sospechosa", sent.get("NoveltyType").getAsString());
        assertEquals("Almacén", sent.get("Area").getAsString());
        assertEquals("Persona merodeando el almacén", sent.get("Comment").getAsString());
        assertEquals(2, sent.getAsJsonArray("Photos").size());
        JsonObject entry = history().get(0).getAsJsonObject();
        assertEquals("Novedad", entry.get("Type").getAsString());
        assertEquals("Persona merodeando el almacén", entry.get("Name").getAsString());
    }

    @Test
    public void offlineNoveltiesQueueThenFlushWithTheirPhotos() throws Exception {
        BackendServer server = TestSupport.server();
        TestSupport.loginAs(TestSupport.GUARD);
        try {
            // With network(false), the first send finishes with the offline toast and is queued
            // together with its photo path.
            TestSupport.network(false);
            NoveltyActivity first = Robolectric.buildActivity(NoveltyActivity.class).setup().get();
            fill(first, 0, 0, "Robo de cables");
            TestSupport.takePhoto(first, first.findViewById(R.id.imgFoto1));
            waitFor(() -> !prefs().getString("novelty_url_photo").isEmpty());
            String photo = prefs().getString("novelty_url_photo");
            first.findViewById(R.id.lyEnviar).performClick();
            waitFor(first::isFinishing);
            assertEquals("Sin conexión: la novedad se enviará luego", ShadowToast.getTextOfLatestToast());
            // This one times out without a message: it is queued as well.
            TestSupport.network(new SocketTimeoutException());
            NoveltyActivity second = Robolectric.buildActivity(NoveltyActivity.class).setup().get();
            fill(second, 2, 2, "Reja dañada");
            second.findViewById(R.id.lyEnviar).performClick();
            waitFor(second::isFinishing);

            // The queue keeps the send order. The first entry's file is the photo path, and the
            // second, sent without a photo, has JSON null there. Both are already in the history
            // while the server has none.
            JsonArray queue = new JsonParser().parse(prefs().getString("novelty_array_off")).getAsJsonArray();
            assertEquals(2, queue.size());
            assertEquals(photo, queue.get(0).getAsJsonObject().get("file").getAsString());
            assertTrue(queue.get(1).getAsJsonObject().get("file").isJsonNull());
            assertEquals(2, history().size());
            assertTrue(server.records("novelties").isEmpty());

            TestSupport.network(true);
            // This call returns true with two entries queued; the final call, with the queue
            // empty, returns false.
            assertTrue(SendData.novedades());
            // A novelty queued while the first one is on its way is kept, and sent last.
            JsonObject third = queue.get(1).getAsJsonObject().deepCopy();
            // deepCopy leaves the queued element untouched; only the copy's comment differs, so
            // the third server record can be identified.
            third.addProperty("comment", "Luz fundida");
            new DataInOff().noveltyOff(third);
            // The stored queue becomes an empty array once all three novelties have been sent.
            waitFor(() -> prefs().getString("novelty_array_off").equals("[]"));
            List<JsonObject> sent = server.records("novelties");
            assertEquals("Robo de cables", sent.get(0).get("Comment").getAsString());
            assertEquals(1, sent.get(0).getAsJsonArray("Photos").size());
            assertEquals("Reja dañada", sent.get(1).get("Comment").getAsString());
            assertEquals(0, sent.get(1).getAsJsonArray("Photos").size());
            assertEquals("Luz fundida", sent.get(2).get("Comment").getAsString());
            // The photo file is deleted once its novelty has been sent.
            assertFalse(new File(photo).exists());
            assertFalse(SendData.novedades());

            // Types and areas asked for again time out without a message: the screen shows the error.
            prefs().remove("novelty_combos");
            prefs().remove("novelty_combos_areas");
            TestSupport.network(new SocketTimeoutException());
            NoveltyActivity empty = Robolectric.buildActivity(NoveltyActivity.class).setup().get();
            TextView message = empty.findViewById(R.id.txtMessage);
            // The loading dialog closes when the failed fetch returns. The message is the
            // exception's toString, because the exception has no message.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("java.net.SocketTimeoutException", message.getText().toString());
        } finally {
            TestSupport.network(true);
        }
    }

    /**
     * Waits for 4 types and 3 areas so that setSelection does not act on a spinner still empty. It
     * then selects by position and types the comment.
     */
    private static void fill(NoveltyActivity novelty, int type, int area, String comment) {
        Spinner tipo = novelty.findViewById(R.id.spinnerTipo);
        Spinner areas = novelty.findViewById(R.id.spinnerArea);
        waitFor(() -> tipo.getCount() == 4 && areas.getCount() == 3);
        tipo.setSelection(type);
        areas.setSelection(area);
        ((EditText) novelty.findViewById(R.id.edtComment)).setText(comment);
    }

    /**
     * Parses the historical_array preference as a JSON array; the tests read both its entries and
     * its size.
     */
    private static JsonArray history() {
        return new JsonParser().parse(prefs().getString("historical_array")).getAsJsonArray();
    }

}
