/*
 * Tests the phone-number registration screen, which is reached from the scan screen after the seed
 * company's RUC is accepted. numberScreen walks through that step, and typeAndNext fills the field
 * and presses next. The first test checks the device the server stored under the saved device_id,
 * the stored number, the registration flag and the notification channel. The second test covers
 * empty, short, refused and timed-out input.
 */
package com.jalravia.security.ui.activities.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;

import backend.BackendServer;

/** The device is registered by its phone number. */
@RunWith(RobolectricTestRunner.class)
public class NumberActivityTest {

    @Test
    public void numberRegistersTheDeviceAndOpensLogin() {
        BackendServer server = TestSupport.server();
        NumberActivity number = numberScreen(server);
        typeAndNext(number, "987654321");
        Activity next = TestSupport.nextWhenStarted(number);

        assertTrue(next instanceof LoginActivity);
        JsonObject device = null;
        // The device is matched by the id saved in preferences. If none matches, device stays null
        // and the next line throws.
        for (JsonObject d : server.records("devices")) {
            if (d.get("Id").getAsString().equals(TestSupport.prefs().getString("device_id"))) {
                device = d;
            }
        }
        assertEquals("987654321", device.get("Number").getAsString());
        assertEquals("987654321", TestSupport.prefs().getString("is_number"));
        assertTrue(TestSupport.prefs().getBoolean("is_registration"));
        NotificationManager notifications = (NotificationManager) number.getSystemService(Context.NOTIFICATION_SERVICE);
        // The default notification channel exists after registration.
        assertNotNull(notifications.getNotificationChannel(number.getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void emptyShortAndRefusedNumbers() {
        BackendServer server = TestSupport.server();
        NumberActivity number = numberScreen(server);
        // The device count is taken first, so the refused number can be shown to add no record.
        int devices = server.records("devices").size();
        EditText field = number.findViewById(R.id.edt_number);
        TextView message = number.findViewById(R.id.txt_mje);

        typeAndNext(number, "");
        assertEquals("Ingrese número", ShadowToast.getTextOfLatestToast());

        // Eight digits only turn the field's text red.
        typeAndNext(number, "98765432");
        assertEquals(Color.RED, field.getCurrentTextColor());

        // Nine characters with a letter are refused. The message appears after a wait, no device
        // is added, and no device_id is stored.
        typeAndNext(number, "98765432x");
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("El número de teléfono no es válido", message.getText().toString());
        assertEquals(devices, server.records("devices").size());
        assertEquals("", TestSupport.prefs().getString("device_id"));

        // A call that times out without a message shows the error.
        TestSupport.network(new SocketTimeoutException());
        try {
            typeAndNext(number, "987654321");
            // When the call fails without a message, the exception's own string is shown in
            // txt_mje.
            TestSupport.waitFor(() -> message.getText().toString().equals("java.net.SocketTimeoutException"));
        } finally {
            TestSupport.network(true);
        }
    }

    /** The number screen after the seed company was stored by the scan screen. */
    private static NumberActivity numberScreen(BackendServer server) {
        // The coordinates are passed to TestSupport.phone before the scan screen is created.
        TestSupport.phone(TestSupport.LAT, TestSupport.LON);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((EditText) scan.findViewById(R.id.edt_ruc)).setText(TestSupport.RUC);
        // The seed RUC passes, so the scan screen starts NumberActivity, which is returned.
        scan.findViewById(R.id.btn_next).performClick();
        return (NumberActivity) TestSupport.nextWhenStarted(scan);
    }

    private static void typeAndNext(Activity number, String text) {
        ((EditText) number.findViewById(R.id.edt_number)).setText(text);
        number.findViewById(R.id.btn_next).performClick();
    }
}
