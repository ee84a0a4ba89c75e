/*
 * A Robolectric test logs a Guard in, opens the Multiasistencia tile, and registers another
 * person's attendance by credential and photo. It checks the listed row, the server record and the
 * Realm copy. It then goes through the Guard's logout warning, an exit that fails with a timeout,
 * and a successful exit that removes the person. attendanceOf reads that person's server record,
 * and names reads the visible rows.
 */
package com.jalravia.security.ui.activities.multiasistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.db.entity.Attendances;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

import io.realm.Realm;

/** Another person's credential and photo register their attendance; closing it sends the finish. */
@RunWith(RobolectricTestRunner.class)
public class MultiasistenciaActivityTest {

    @Test
    public void anotherPersonAttendsIsListedWarnsAtLogoutAndLeaves() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        MultiasistenciaActivity multi = (MultiasistenciaActivity) TestSupport.tile(profile, R.id.recyclerview, "Multiasistencia");
        EditText credential = multi.findViewById(R.id.edtCredencial);
        View foto = multi.findViewById(R.id.btnFoto);

        // The photo button validates the credential first: an empty field gives one toast and the
        // short 4789 another.
        foto.performClick();
        assertEquals("Campo vacío", ShadowToast.getTextOfLatestToast());
        credential.setText("4789");
        foto.performClick();
        assertEquals("Credencial no válido", ShadowToast.getTextOfLatestToast());

        // The camera opens once the credential is checked; then it is answered as the device does.
        while (shadowOf(multi).getNextStartedActivityForResult() != null) {
            // what was asked before (the login's camera) is no longer of interest
        }
        // The loop above drained the started-for-result queue, so the peek below can only see the
        // camera request made for this credential.
        credential.setText(TestSupport.OTHER_GUARD);
        foto.performClick();
        TestSupport.waitFor(() -> shadowOf(multi).peekNextStartedActivityForResult() != null);
        TestSupport.takePhoto(multi, new View(multi));
        // Each poll advances the main looper 200 ms so the posted list update can run before the
        // rows are counted.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return names(multi).size() == 1;
        });
        assertEquals("Luis Alberto Ramos Huamán", names(multi).get(0));
        // A successful registration clears the credential field for the next person.
        assertEquals("", credential.getText().toString());
        // The server attendance's Image fills only after the photo upload, so waiting on it
        // ensures the record is complete before its Id is compared with the Realm row.
        TestSupport.waitFor(() -> !attendanceOf(server).get("Image").getAsString().isEmpty());
        JsonObject attendance = attendanceOf(server);
        Attendances stored = Realm.getDefaultInstance().where(Attendances.class).findFirst();
        assertEquals(attendance.get("Id").getAsString(), stored.getAttendanceId());
        assertEquals("Seguridad Integral Andina S.A.C.", stored.getCompanyName());

        // The Guard's logout: the stored attendance raises the warning first.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(R.id.txtPopUpMsg)).getText().toString()
                .startsWith("Recuerde que existen asistencias aún sin cerrar"));
        warning.dismiss();

        // An exit whose call times out without a message keeps the person listed.
        RecyclerView list = multi.findViewById(R.id.my_attendance_recycler_view);
        // With calls timing out, the exit confirmed from the card ends with the dialog closed and
        // the person still listed. network(true) in the finally block runs even if the wait fails.
        TestSupport.network(new SocketTimeoutException());
        try {
            list.getChildAt(0).findViewById(R.id.attendance_card_view).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestSupport.network(true);
        }
        assertEquals(1, names(multi).size());

        // Tapping the person offers the exit; "Continuar" sends it and removes them.
        list.getChildAt(0).findViewById(R.id.attendance_card_view).performClick();
        // The sheet is titled with the person's name, and Continuar sends the exit.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Luis Alberto Ramos Huamán", ((TextView) sheet.findViewById(R.id.txtTitle)).getText().toString());
        sheet.findViewById(R.id.BtnContinuar).performClick();
        // Polls in 50 ms looper steps until the row is gone. Then the server record gains
        // TimeFinishServer and the Realm table is empty, while the screen itself stays open.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return names(multi).isEmpty();
        });
        TestSupport.waitFor(() -> attendanceOf(server).has("TimeFinishServer"));
        assertEquals(0, Realm.getDefaultInstance().where(Attendances.class).count());
        assertFalse(multi.isFinishing());
    }

    /** What the server holds of the other person's attendance. */
    private static JsonObject attendanceOf(BackendServer server) {
        // Returns the first server attendance whose CompleteName is the other person's, or throws
        // AssertionError if none matches.
        for (JsonObject a : server.records("attendances")) {
            if ("Luis Alberto Ramos Huamán".equals(a.get("CompleteName").getAsString())) {
                return a;
            }
        }
        throw new AssertionError("no attendance of the other person");
    }

    /**
     * Reads the name view of each child currently laid out, so the result reflects the rows on
     * screen rather than the adapter's count.
     */
    private static List<String> names(MultiasistenciaActivity multi) {
        RecyclerView list = multi.findViewById(R.id.my_attendance_recycler_view);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.attendance_name_text_view)).getText().toString());
        }
        return out;
    }

}
