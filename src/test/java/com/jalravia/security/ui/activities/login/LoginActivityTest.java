/*
 * Robolectric tests drive the login screen against a seeded in-process BackendServer. Each test
 * either reaches LoginActivity by filling the registration screens or logs in with
 * TestSupport.loginAs, then checks the stored preferences, the server's recorded requests, the
 * views and the toasts. The private helpers type a credential and press next, take the photo
 * before continuing, and look up seeded parameters. Tests that make calls time out point
 * TestSupport.network at a SocketTimeoutException and restore it in a finally block, so the
 * failing network does not outlive the check.
 */
package com.jalravia.security.ui.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.api.responses.AsistenciaResponse;
import com.jalravia.security.db.entity.Photos;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.ui.activities.registration.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import io.realm.Realm;

/** Credential, photo and attendance lead to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void guardLogsInWithPhotoAndAttendance() {
        // The server is seeded before the login; the role is then read from the user_info JSON
        // that the login left in preferences.
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        assertEquals("Guard", new JsonParser().parse(TestSupport.prefs().getString("user_info")).getAsJsonObject().get("Role").getAsString());
        TestSupport.show(profile);
    }

    @Test
    public void credentialRules() {
        BackendServer server = TestSupport.server();
        LoginActivity login = loginScreen();
        TextView message = login.findViewById(R.id.txt_mje);

        // An empty field and the short 4567 are each answered with a toast. The eight-digit
        // 99999999 passes the form but is rejected, with the text shown in txt_mje.
        credential(login, "");
        assertEquals("Campo vacío", ShadowToast.getTextOfLatestToast());
        credential(login, "4567");
        assertEquals("Credencial no válido", ShadowToast.getTextOfLatestToast());

        credential(login, "99999999");
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Credencial incorrecta. Por favor intente nuevamente.", message.getText().toString());
        // The photo button stays GONE after a rejected credential, and the empty logins list shows
        // the server recorded no login.
        assertEquals(View.GONE, login.findViewById(R.id.take_picture_image_view).getVisibility());
        assertTrue(server.records("logins").isEmpty());

        // A call that times out without a message shows the error.
        TestSupport.network(new SocketTimeoutException());
        // The exception has no message, so the text shown is its toString, which is just the class
        // name, as the wait below expects.
        try {
            credential(login, TestSupport.GUARD);
            TestSupport.waitFor(() -> message.getText().toString().equals("java.net.SocketTimeoutException"));
        } finally {
            // Restoring here runs even if the wait above fails.
            TestSupport.network(true);
        }
    }

    @Test
    public void supervisorStoresTheParametersByCodeWithoutControl() {
        BackendServer server = TestSupport.server();
        TestSupport.loginAs(TestSupport.SUPERVISOR);

        // Each value is what the supervisor login wrote to preferences from the seeded parameters;
        // control_horario is compared with the seed entry whose Code is 2 rather than with a
        // literal.
        assertEquals(15, TestSupport.prefs().getInt("battery_level"));
        assertEquals(parameter(server, 2), TestSupport.prefs().getString("control_horario"));
        assertEquals(10, TestSupport.prefs().getInt("control_tolerancia"));
        assertEquals(5, TestSupport.prefs().getInt("location_intervalo"));
        assertEquals(1, TestSupport.prefs().getInt("control_is_vibration"));
        assertEquals(30, TestSupport.prefs().getInt("control_intervalo"));
        // The parameters are stored but is_control_active stays false.
        assertFalse(TestSupport.prefs().getBoolean("is_control_active"));

        // The first attendance the server recorded must be the one whose Id the app kept in
        // asistencia_info, and it must carry the phone's latitude.
        JsonObject attendance = server.records("attendances").get(0);
        assertEquals(attendance.get("Id").getAsString(), info("asistencia_info").get("Id").getAsString());
        assertEquals(TestSupport.LAT, attendance.get("Latitude").getAsDouble(), 1e-6);
        // The photo upload started by the downloads.
        TestSupport.waitFor(() -> !TestSupport.prefs().getString("user_photo_name").isEmpty());
        // The stored photo name equals the Image field of the server's attendance, so the upload
        // and the attendance name the same file.
        assertEquals(TestSupport.prefs().getString("user_photo_name"), server.records("attendances").get(0).get("Image").getAsString());

        // Calls that time out without a message: an attendance reports the error, a photo upload
        // is sent again until it goes through.
        List<String> heard = new ArrayList<>();
        // heard collects what each listener callback receives, with the marker "data" for a
        // success, so the assertion below can tell data from failure text.
        AsistenciaResponse create = new AsistenciaResponse();
        create.setOnDataListener(new AsistenciaResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonObject data) {
                heard.add("data");
            }

            @Override
            public void responseFailed(String data) {
                heard.add(data);
            }

            @Override
            public void responseNetwork(String data) {
                heard.add(data);
            }
        });
        // Clearing user_photo_name means the final non-empty wait can only pass after a fresh
        // upload succeeds.
        TestSupport.prefs().putString("user_photo_name", "");
        TestSupport.network(new SocketTimeoutException());
        try {
            create.create();
            // create() must deliver exactly one callback before fotoOnly is started.
            TestSupport.waitFor(() -> heard.size() == 1);
            new AsistenciaResponse().fotoOnly();
            // More than one entry under the "FOTO " log tag shows that the upload was attempted
            // again after the first timeout.
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("FOTO ").size() > 1);
        } finally {
            TestSupport.network(true);
        }
        // Only the failure text arrived: there was no data callback, and the single entry is the
        // timeout's toString.
        assertEquals("[java.net.SocketTimeoutException]", heard.toString());
        // With the network back, the retried upload ends by storing a photo name again.
        TestSupport.waitFor(() -> !TestSupport.prefs().getString("user_photo_name").isEmpty());
    }

    @Test
    public void otherRoleIsRefusedAndUnknownDeviceResetsTheRegistration() {
        TestSupport.server();
        LoginActivity login = loginScreen();
        // For credential 43216789, continuing after the photo shows the role toast and finishes
        // the screen. It leaves is_login false and asistencia_info empty.
        photoAndContinue(login, "43216789");
        TestSupport.waitFor(login::isFinishing);
        assertEquals("Rol no admitido", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.prefs().getBoolean("is_login"));
        assertEquals("", TestSupport.prefs().getString("asistencia_info"));

        // A second login screen reuses the stored registration. Clearing is_login_photo allows a
        // new photo, and the replaced device_id leads to the device-not-found message.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.prefs().putBoolean("is_login_photo", false);
        TestSupport.prefs().putString("device_id", "00000000-0000-0000-0000-000000000000");
        photoAndContinue(again, TestSupport.GUARD);
        TextView message = again.findViewById(R.id.txt_mje);
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        // Right after the message, the photo file is still on disk and the screen is still open.
        assertTrue(message.getText().toString().endsWith("-AA- No se encuentra el dispositivo"));
        File photo = new File(TestSupport.prefs().getString("user_url_photo"));
        assertTrue(photo.exists());
        assertFalse(again.isFinishing());

        // Advancing the main looper three seconds runs the delayed reset. The screen finishes, the
        // photo file is deleted, and is_login_photo and is_registration are cleared.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(again.isFinishing());
        assertFalse(photo.exists());
        assertFalse(TestSupport.prefs().getBoolean("is_login_photo"));
        assertFalse(TestSupport.prefs().getBoolean("is_registration"));
    }

    @Test
    public void anUpdateDeclinedRecordsNoLoginPhoto() {
        TestSupport.server();
        LoginActivity login = loginScreen();
        credential(login, TestSupport.GUARD);
        TestSupport.waitFor(() -> login.findViewById(R.id.take_picture_image_view).getVisibility() == View.VISIBLE);
        // The result for MY_REQUEST_CODE comes back cancelled before the photo is taken.
        // Afterwards exactly one Photos row exists, and it is the one whose Url is
        // user_url_photo_temp.
        login.onActivityResult(LoginActivity.MY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        TestSupport.takePhoto(login, login.findViewById(R.id.take_picture_image_view));
        Realm realm = Realm.getDefaultInstance();
        String photo = TestSupport.prefs().getString("user_url_photo_temp");
        TestSupport.waitFor(() -> realm.where(Photos.class).equalTo("Url", photo).count() == 1);
        assertEquals(1, realm.where(Photos.class).count());
    }

    /** The login screen after the company and the device were registered through their screens. */
    private static LoginActivity loginScreen() {
        // The phone location is set first. Then the RUC is typed on ScanActivity and a number on
        // the next screen; nextWhenStarted returns the activity each next press starts.
        TestSupport.phone(TestSupport.LAT, TestSupport.LON);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((EditText) scan.findViewById(R.id.edt_ruc)).setText(TestSupport.RUC);
        scan.findViewById(R.id.btn_next).performClick();
        Activity number = TestSupport.nextWhenStarted(scan);
        ((EditText) number.findViewById(R.id.edt_number)).setText("987000111");
        number.findViewById(R.id.btn_next).performClick();
        return (LoginActivity) TestSupport.nextWhenStarted(number);
    }

    /**
     * Types the text into edt_credencial and presses next, the way a user would. The outcome
     * appears later, as a toast or in txt_mje.
     */
    private static void credential(Activity login, String text) {
        ((EditText) login.findViewById(R.id.edt_credencial)).setText(text);
        login.findViewById(R.id.btn_next).performClick();
    }

    /**
     * Waits for the photo button after the credential check, and for is_login_photo after the
     * photo. This way ly_continuar is never clicked before the photo is recorded.
     */
    private static void photoAndContinue(Activity login, String text) {
        credential(login, text);
        TestSupport.waitFor(() -> login.findViewById(R.id.take_picture_image_view).getVisibility() == View.VISIBLE);
        TestSupport.takePhoto(login, login.findViewById(R.id.take_picture_image_view));
        TestSupport.waitFor(() -> TestSupport.prefs().getBoolean("is_login_photo"));
        login.findViewById(R.id.ly_continuar).performClick();
    }

    /**
     * Searches the seed's Parameters array in order for the entry with the given Code and returns
     * its Value as a string. It returns null when none matches, which makes the caller's equality
     * assertion fail.
     */
    private static String parameter(BackendServer server, int code) {
        for (com.google.gson.JsonElement e : server.seed().getAsJsonArray("Parameters")) {
            if (e.getAsJsonObject().get("Code").getAsInt() == code) {
                return e.getAsJsonObject().get("Value").getAsString();
            }
        }
        return null;
    }

    /**
     * Parses the JSON stored under key; a value that is not a JSON object makes getAsJsonObject
     * throw.
     */
    private static JsonObject info(String key) {
        return new JsonParser().parse(TestSupport.prefs().getString(key)).getAsJsonObject();
    }
}
