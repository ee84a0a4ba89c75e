/*
 * A Robolectric test of the profile's panic button. press sends a down event and an up event whose
 * timestamps are the given milliseconds apart, and panics keeps the server events of type Pánico.
 * A 1999 ms press sends nothing, while a 2000 ms press sends one panic carrying the device id and
 * location. A call that then times out closes the dialog.
 */
package com.jalravia.security.ui.activities.profile;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendServer;

/** Holding the panic button for 2 s or more sends the panic; a shorter press does not. */
@RunWith(RobolectricTestRunner.class)
public class PanicButtonTest {

    @Test
    public void holdingPanicTwoSecondsSendsItAndAShortPressDoesNot() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        View panic = profile.findViewById(R.id.btnPanic);

        press(panic, 1999);
        press(panic, 2000);
        // After the one panic arrives, idling the main looper lets any other pending send run. The
        // size check then shows the 1999 ms press sent nothing.
        TestSupport.waitFor(() -> panics(server).size() == 1);
        ShadowLooper.idleMainLooper();
        List<JsonObject> sent = panics(server);
        assertEquals(1, sent.size());
        JsonObject payload = sent.get(0).getAsJsonObject("Payload");
        assertEquals(TestSupport.prefs().getString("device_id"), payload.get("DeviceId").getAsString());
        assertEquals(TestSupport.LAT, payload.get("Latitude").getAsDouble(), 1e-6);
        assertEquals(TestSupport.LON, payload.get("Longitude").getAsDouble(), 1e-6);

        // A panic whose call times out without a message closes its dialog.
        TestSupport.network(new SocketTimeoutException());
        try {
            press(panic, 2000);
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestSupport.network(true);
        }
    }

    private static void press(View view, long millis) {
        // Both events share the down time, and the up event is stamped down + millis, so the press
        // lasts millis by the timestamps without any real waiting.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static List<JsonObject> panics(BackendServer server) {
        // Keeps only the recorded events whose Type is Pánico.
        return server.records("events").stream()
                .filter(e -> e.get("Type").getAsString().equals("Pánico"))
                .collect(Collectors.toList());
    }
}
