/*
 * Tests the company check screen. A RUC is typed or a QR code handed in, the company is stored
 * under company_info, and NumberActivity opens. Typed input goes through typeAndNext, and scans
 * call handleResult directly with a ZXing Result instead of reading a camera frame. The last test
 * reads the scanner view's camera by reflection: it must reopen after pause and resume, and be
 * released when the QR button is pressed again.
 */
package com.jalravia.security.ui.activities.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.Result;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

import java.net.SocketTimeoutException;

import backend.BackendServer;

/** The company is checked by its RUC typed or its QR scanned. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void rucTypedRegistersTheCompanyAndOpensNumber() {
        TestSupport.server();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        typeAndNext(scan, TestSupport.RUC);
        Activity next = TestSupport.nextWhenStarted(scan);

        assertTrue(next instanceof NumberActivity);
        // The scan screen finishes itself as it moves on, so it is not kept behind the number
        // screen.
        assertTrue(scan.isFinishing());
        // company_info is parsed back as JSON, and its Ruc must be the one typed.
        assertEquals(TestSupport.RUC, companyInfo().get("Ruc").getAsString());
    }

    @Test
    public void scannedQrIsCheckedByCompanyId() {
        BackendServer server = TestSupport.server();
        String companyId = server.seed().getAsJsonObject("Company").get("CompanyId").getAsString();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The QR button shows content_qr, and a rejected code hides it again.
        scan.findViewById(R.id.btn_qr).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.content_qr).getVisibility());

        // An id that no company on the server has is rejected with the message below.
        scan.handleResult(new Result("00000000-0000-0000-0000-000000000000", null, null, null));
        TextView message = scan.findViewById(R.id.txt_mje);
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("El código QR no corresponde a ninguna empresa registrada", message.getText().toString());
        assertEquals(View.GONE, scan.findViewById(R.id.content_qr).getVisibility());

        // The seed company's id is accepted, stored as CompanyId, and leads to the number screen.
        scan.handleResult(new Result(companyId, null, null, null));
        assertTrue(TestSupport.nextWhenStarted(scan) instanceof NumberActivity);
        assertEquals(companyId, companyInfo().get("CompanyId").getAsString());
    }

    @Test
    public void shortRucTurnsRedAndUnknownRucShowsTheServerMessage() {
        TestSupport.server();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        EditText ruc = scan.findViewById(R.id.edt_ruc);
        TextView message = scan.findViewById(R.id.txt_mje);

        // Eight digits turn the field red and open no dialog.
        typeAndNext(scan, "20123456");
        assertEquals(Color.RED, ruc.getCurrentTextColor());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        // Nine digits are sent, and the not-found message names the RUC. Nothing is started, and
        // company_info gains no CompanyId.
        typeAndNext(scan, "201234567");
        TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No se encontró una empresa con el RUC 201234567", message.getText().toString());
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(TestSupport.prefs().getString("company_info").contains("CompanyId"));

        // A call that times out without a message shows the error.
        TestSupport.network(new SocketTimeoutException());
        try {
            typeAndNext(scan, TestSupport.RUC);
            TestSupport.waitFor(() -> message.getText().toString().equals("java.net.SocketTimeoutException"));
        } finally {
            // Network is restored even if the wait fails, so later steps are not left with the
            // timeout.
            TestSupport.network(true);
        }
    }

    /** The scanner's camera opens again after the screen comes back, and a second QR tap replaces the first scanner. */
    @Test
    public void scannerCameraComesBackAfterPauseAndIsReplacedOnAnotherTap() {
        // The controller is kept so that the test can pause and resume the activity.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        ViewGroup frame = scan.findViewById(R.id.content_frame);
        scan.findViewById(R.id.btn_qr).performClick();
        // The scanner is content_frame's first child. Its camera is not open at once, hence the
        // wait.
        TestSupport.waitFor(() -> camera(frame.getChildAt(0)) != null);

        // After pause and resume, the test waits again until a camera is open in the scanner.
        controller.pause().resume();
        TestSupport.waitFor(() -> camera(frame.getChildAt(0)) != null);

        // The camera is read only now, after the resume, so the release check applies to the one
        // opened last.
        Camera first = camera(frame.getChildAt(0));
        scan.findViewById(R.id.btn_qr).performClick();
        // A second tap leaves a single scanner in the frame and releases the camera of the first.
        assertEquals(1, frame.getChildCount());
        assertTrue(shadowOf(first).isReleased());
    }

    /** The camera a scanner view holds, null while it has none open. */
    private static Camera camera(View scanner) {
        try {
            // mCameraWrapper is a private field of BarcodeScannerView, so it is read by
            // reflection. A missing field turns into an AssertionError.
            java.lang.reflect.Field field = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            field.setAccessible(true);
            CameraWrapper wrapper = (CameraWrapper) field.get(scanner);
            // A scanner without a wrapper reports null, and the waits above poll on that.
            return wrapper == null ? null : wrapper.mCamera;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void typeAndNext(Activity scan, String text) {
        ((EditText) scan.findViewById(R.id.edt_ruc)).setText(text);
        scan.findViewById(R.id.btn_next).performClick();
    }

    private static JsonObject companyInfo() {
        // Parsed anew on each call, so it reflects whatever the screen stored last.
        return new JsonParser().parse(TestSupport.prefs().getString("company_info")).getAsJsonObject();
    }
}
