/*
 * Drives the home screen after a login through TestSupport and checks three things: what it shows
 * for each role, which screen each tile starts, and how the close action behaves. Each test starts
 * the backend with TestSupport.server() before logging in. It then reads the server's stored
 * attendance records to see whether the logout finished the attendance. Tiles are checked through
 * assertTiles, which clicks each row with clickTile and reads its label. Logout goes through the
 * menu's close item and then the continue button on the latest dialog. The session flags in
 * TestSupport.prefs() show whether a logout cleared the session or kept it.
 */
package com.jalravia.security.ui.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Attendances;
import com.jalravia.security.ui.activities.banca.BancaActivity;
import com.jalravia.security.ui.activities.checklist.ChecklistActivity;
import com.jalravia.security.ui.activities.communicate.CommunicateActivity;
import com.jalravia.security.ui.activities.contact.ContactsActivity;
import com.jalravia.security.ui.activities.documents.DocumentsActivity;
import com.jalravia.security.ui.activities.event.EventActivity;
import com.jalravia.security.ui.activities.historical.HistoricalActivity;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.ui.activities.multiasistencia.MultiasistenciaActivity;
import com.jalravia.security.ui.activities.novelty.NoveltyActivity;
import com.jalravia.security.ui.activities.novelty.NoveltyListActivity;
import com.jalravia.security.ui.activities.round.RoundsActivity;
import com.jalravia.security.ui.activities.visit.VisitMenuActivity;
import com.jalravia.security.ui.activities.visit.VisitQrActivity;
import com.jalravia.security.ui.activities.visit.VisitScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/** The home screen by role, and logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {


    @Test
    public void guardHomeShowsThePersonAndEachTileOpensItsScreen() {
        // The server is started before loginAs, as in every test here, and its seed supplies the
        // expected person and company texts.
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);

        List<String> texts = TestSupport.texts(profile);
        // The expected name and company come from the server's seed, so they follow changes to it.
        // The company name and the device model are compared upper-cased, and the site and phone
        // are literal texts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                server.person("Guard").get("CompleteName").getAsString(),
                server.seed().getAsJsonObject("Company").get("Name").getAsString().toUpperCase(),
                "SEDE CENTRAL SAN ISIDRO", "987000111", Build.MODEL.toUpperCase())));
        // Only non-emptiness is checked for txtApi, so its exact content can change without
        // breaking this test.
        assertFalse(((TextView) profile.findViewById(R.id.txtApi)).getText().toString().isEmpty());
        // For a guard the user-control area is visible; the supervisor test expects it GONE.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.vUserControl).getVisibility());

        // The two lists are checked separately: recyclerview holds the general tiles and
        // recyclerviewOp the operational ones. Each label is paired by index with the screen its
        // tile must start.
        assertTiles(profile, R.id.recyclerview,
                new String[]{"Agenda", "Comunicate", "Documentos", "Multiasistencia", "Histórico"},
                ContactsActivity.class, CommunicateActivity.class, DocumentsActivity.class,
                MultiasistenciaActivity.class, HistoricalActivity.class);
        // For a guard the Visita tile starts VisitQrActivity; the supervisor's Visita tile starts
        // VisitScanActivity instead.
        assertTiles(profile, R.id.recyclerviewOp,
                new String[]{"Rondas", "Banca", "CheckList", "Novedades", "Visita"},
                RoundsActivity.class, BancaActivity.class, ChecklistActivity.class,
                NoveltyActivity.class, VisitQrActivity.class);
    }

    @Test
    public void supervisorMenusAndAnOpenVisitBlockingLogout() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.SUPERVISOR);
        assertEquals(View.GONE, profile.findViewById(R.id.vUserControl).getVisibility());
        // A supervisor has four operational tiles. Eventos appears where the guard has Rondas and
        // Banca, and Novedades opens NoveltyListActivity rather than NoveltyActivity.
        assertTiles(profile, R.id.recyclerviewOp,
                new String[]{"CheckList", "Eventos", "Novedades", "Visita"},
                ChecklistActivity.class, EventActivity.class, NoveltyListActivity.class, VisitScanActivity.class);

        // With is_visit_active set, tile 3 (Visita) starts VisitMenuActivity instead of the
        // supervisor's usual VisitScanActivity.
        TestSupport.prefs().putBoolean("is_visit_active", true);
        assertEquals(VisitMenuActivity.class.getName(), clickTile(profile, R.id.recyclerviewOp, 3));

        // While the visit flag is still set, the close action shows the open-visit warning instead
        // of the logout sheet.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Tiene una visita abierta. Para continuar debe finalizarla.",
                ((TextView) warning.findViewById(R.id.txtPopUpMsg)).getText().toString());
        // Accepting the warning only leads to the visit menu. The server attendance stays open and
        // is_login stays true, so no logout happened.
        warning.findViewById(R.id.btnPopUpAceptar).performClick();
        assertEquals(VisitMenuActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(isOpen(server.records("attendances").get(0)));
        assertTrue(TestSupport.prefs().getBoolean("is_login"));
    }

    @Test
    public void logoutFinishesTheAttendanceAndClearsTheSession() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // The stored photo file is checked to exist now, so its absence after logout proves the
        // logout deleted it.
        File photo = new File(TestSupport.prefs().getString("user_url_photo"));
        assertTrue(photo.exists());

        // A logout whose call times out without a message keeps the session.
        TestSupport.network(new SocketTimeoutException());
        try {
            profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
            // BtnContinuar confirms the logout sheet. The toast comes from the failed call, so the
            // test waits for it instead of reading it at once.
            ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
            TestSupport.waitFor(() -> "Error de red. Revise su conexión".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Network is restored in finally, so a failed wait does not leave the timeout in place
            // for the next steps.
            TestSupport.network(true);
        }
        assertTrue(TestSupport.prefs().getBoolean("is_login"));

        // A second logout, now with working network, must succeed from the same screen.
        Activity login = logout(profile);

        assertTrue(login instanceof LoginActivity);
        // The first attendance record on the server now has TimeFinishServer, which isOpen reads
        // as closed.
        assertFalse(isOpen(server.records("attendances").get(0)));
        assertFalse(photo.exists());
        assertTrue(RealmManager.PhotoDao().getAll().isEmpty());
        assertFalse(TestSupport.prefs().getBoolean("is_login"));
        assertEquals("", TestSupport.prefs().getString("user_info"));
        assertEquals("", TestSupport.prefs().getString("asistencia_info"));
    }

    @Test
    public void storedMultiAttendancesWarnBeforeLogout() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // An attendance stored locally for another guard is what makes the logout warn about
        // attendances still open.
        RealmManager.AttendancesDao().save(new Attendances("a-1", "Luis Alberto Ramos Huamán", "Seguridad", TestSupport.OTHER_GUARD, new Date()));
        // The test waits until the count is 1, so the save has landed before the close action
        // reads it.
        TestSupport.waitFor(() -> RealmManager.AttendancesDao().count() == 1);

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
        // The warning appears only after BtnContinuar on the sheet, and at this point the server
        // attendance is still open.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(R.id.txtPopUpMsg)).getText().toString()
                .startsWith("Recuerde que existen asistencias aún sin cerrar"));
        assertTrue(isOpen(server.records("attendances").get(0)));

        // Only accepting the warning finishes the attendance and opens the login screen.
        warning.findViewById(R.id.btnPopUpAceptar).performClick();
        assertTrue(TestSupport.nextWhenStarted(profile) instanceof LoginActivity);
        assertFalse(isOpen(server.records("attendances").get(0)));
    }

    /** A home screen that is stopped no longer counts as shown. */
    @Test
    public void stoppedHomeIsNotVisible() {
        TestSupport.server();
        TestSupport.loginAs(TestSupport.GUARD);
        // A fresh ProfileActivity is set up here, and its resume is what leaves the static
        // isVisible true.
        ActivityController<ProfileActivity> home = Robolectric.buildActivity(ProfileActivity.class).setup();
        assertTrue(ProfileActivity.isVisible);
        // Pausing and then stopping clears isVisible. The flag is static, so it is shared by every
        // ProfileActivity instance.
        home.pause().stop();
        assertFalse(ProfileActivity.isVisible);
    }

    /** Menu action_close, then "Continuar" on the sheet; returns the screen that opens. */
    private static Activity logout(ProfileActivity profile) {
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
        // nextWhenStarted returns the activity the click started, and the tests check its type.
        return TestSupport.nextWhenStarted(profile);
    }

    private static boolean isOpen(JsonObject attendance) {
        // An attendance counts as open while the server record lacks a TimeFinishServer property,
        // whatever else it holds.
        return !attendance.has("TimeFinishServer");
    }

    /** The tiles of the list, in order, and the screen each one starts. */
    private static void assertTiles(ProfileActivity profile, int list, String[] labels, Class<?>... screens) {
        RecyclerView tiles = profile.findViewById(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // The label is the assertion message, so a failure names the tile. clickTile scrolls
            // the row into view, so its view holder exists for the label read that follows.
            assertEquals(labels[i], screens[i].getName(), clickTile(profile, list, i));
            shown.add(((TextView) tiles.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText().toString());
        }
        // Labels are compared as one list after the loop, so a wrong order shows as a single
        // readable mismatch.
        assertEquals(Arrays.asList(labels), shown);
        // The adapter count catches extra tiles: six items against five labels passes the loop but
        // fails here.
        assertEquals(labels.length, tiles.getAdapter().getItemCount());
    }

    /** Clicks the tile at the position; returns the class name of the screen it starts. */
    private static String clickTile(ProfileActivity profile, int list, int position) {
        RecyclerView tiles = profile.findViewById(list);
        // scrollToPosition only requests the scroll, and the holder exists only after layout, so
        // the next line polls for it.
        tiles.scrollToPosition(position);
        TestSupport.waitFor(() -> tiles.findViewHolderForAdapterPosition(position) != null);
        // The click goes to linear_category inside the row, not to the row's root view.
        tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.linear_category).performClick();
        // getNextStartedActivity consumes the intent, so each click's screen is read once. A click
        // that starts nothing leaves started null, and the next line throws.
        Intent started = shadowOf(profile).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}
