/*
 * Runs one visit end to end against the test backend. The Guard's visit tile renders a QR, and
 * read decodes it from the shown bitmap. The Supervisor's scanner is then fed results directly,
 * first a wrong text and then the decoded one, which opens the visit menu. The test checks the
 * stored visit, that the tile and the close action both respect the open visit, and then sends a
 * photo and a comment. Finishing must close the visit on the server and in prefs, add start and
 * end entries to the history, and turn the tile back into the scanner.
 */
package com.jalravia.security.ui.activities.visit;

import static com.jalravia.security.TestSupport.prefs;
import static com.jalravia.security.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The Guard's site QR scanned by a Supervisor opens a visit that takes a comment and is finished. */
@RunWith(RobolectricTestRunner.class)
public class VisitScanActivityTest {

    @Test
    public void supervisorScansGuardQrCommentsAndFinishesVisit() throws Exception {
        // Kept so the "visits" records can be read after the scan and again after finishing.
        BackendServer server = TestSupport.server();
        ProfileActivity guard = TestSupport.loginAs(TestSupport.GUARD);
        VisitQrActivity qr = (VisitQrActivity) TestSupport.tile(guard, R.id.recyclerviewOp, "Visita");
        // The payload comes from decoding the rendered image, so the test also proves the image
        // holds a readable QR; the same text later drives the successful scan.
        String qrText = read(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQr)).getDrawable()).getBitmap());

        ProfileActivity supervisor = TestSupport.loginAs(TestSupport.SUPERVISOR);
        VisitScanActivity scan = (VisitScanActivity) TestSupport.tile(supervisor, R.id.recyclerviewOp, "Visita");
        Spinner subtipo = scan.findViewById(R.id.spinnerSubTipo);
        // Waits until the subtype list holds its two entries before the scan starts.
        waitFor(() -> subtipo.getCount() == 2);
        // Continue is pressed before each scan because results are handed to handleResult directly
        // instead of coming from a camera.
        scan.findViewById(R.id.lyContinuar).performClick();
        // Text that is not a site QR must give the invalid-QR toast and leave the data form
        // visible, so the Supervisor can try again.
        scan.handleResult(new Result("no es un puesto", null, null, BarcodeFormat.QR_CODE));
        // The dialog shown while the result is handled must close before the toast is read.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("¡El QR no es válido!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.lyData).getVisibility());
        scan.findViewById(R.id.lyContinuar).performClick();
        scan.handleResult(new Result(qrText, null, null, BarcodeFormat.QR_CODE));
        VisitMenuActivity menu = (VisitMenuActivity) TestSupport.nextWhenStarted(scan);

        // The only visit record carries the site named in the Guard's QR and is marked dynamic.
        JsonObject visit = server.records("visits").get(0);
        assertEquals("Sede Central San Isidro", visit.get("Site").getAsString());
        assertTrue(visit.get("IsDynamic").getAsBoolean());
        // While the visit is open, the same tile leads to the visit menu instead of the scanner.
        assertEquals(VisitMenuActivity.class.getName(), TestSupport.tile(supervisor, R.id.recyclerviewOp, "Visita").getClass().getName());
        // Closing the session with an open visit must show a dialog that asks the user to finish
        // the visit first.
        supervisor.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Tiene una visita abierta. Para continuar debe finalizarla."));

        // The upload stores visit_url_photo, and the later check that the comment's Photo is not
        // empty depends on it.
        TestSupport.takePhoto(menu, menu.findViewById(R.id.imgFoto));
        waitFor(() -> !prefs().getString("visit_url_photo").isEmpty());
        ((EditText) menu.findViewById(R.id.edtComment)).setText("Puesto en orden");
        menu.findViewById(R.id.lyEnviar).performClick();
        waitFor(() -> "Comentario enviado".equals(ShadowToast.getTextOfLatestToast()));
        menu.findViewById(R.id.lyFinalizar).performClick();
        waitFor(menu::isFinishing);

        // Read again because finishing and commenting change the stored record.
        visit = server.records("visits").get(0);
        JsonObject comment = visit.getAsJsonArray("Comments").get(0).getAsJsonObject();
        assertEquals("Puesto en orden", comment.get("Description").getAsString());
        assertFalse(comment.get("Photo").getAsString().isEmpty());
        assertFalse(visit.get("Open").getAsBoolean());
        assertFalse(prefs().getBoolean("is_visit_active"));
        // The history gets two entries in order, the site name prefixed "[ INICIO ]" and then "[
        // FIN ]".
        JsonArray history = new JsonParser().parse(prefs().getString("historical_array")).getAsJsonArray();
        assertEquals("[ INICIO ] Sede Central San Isidro", history.get(0).getAsJsonObject().get("Name").getAsString());
        assertEquals("[ FIN ] Sede Central San Isidro", history.get(1).getAsJsonObject().get("Name").getAsString());
        // Once the visit is closed, the tile opens the scanner again.
        assertEquals(VisitScanActivity.class.getName(), TestSupport.tile(supervisor, R.id.recyclerviewOp, "Visita").getClass().getName());
    }

    /**
     * Copies the ARGB pixels row by row, with a stride equal to the width, into a luminance
     * source. It binarizes them with HybridBinarizer and decodes with ZXing's QR reader, which
     * throws when no code is found, so a blank image fails the test.
     */
    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

}
