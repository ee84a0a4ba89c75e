/*
 * initData reads the site id and name from the stored attendance JSON. The refresh Runnable
 * redraws the QR and then reposts itself on a main-thread handler. onResume starts that loop and
 * onPause stops it, so nothing is redrawn while the screen is hidden. mostrarQr encodes the
 * payload with ZXing into a BitMatrix and copies it pixel by pixel into a bitmap.
 */
package com.jalravia.security.ui.activities.visit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;

import java.util.Calendar;

/**
 * Shows the guard's site as a dynamic QR for the supervisor's VisitScanActivity: the 36-char
 * SiteId of "asistencia_info", one separator character and the current time, which
 * VisitResponse.create sends as QrSiteId and QrTimeDevice. The code is redrawn every 30 s while
 * the screen is in front.
 */
public class VisitQrActivity extends BaseActivity {

    /**
     * 30 000 ms between redraws.
     */
    private static final long REFRESH_MS = 30 * 1000;
    /**
     * Requested width and height in pixels for the encoded matrix.
     */
    private static final int QR_SIZE = 512;

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtSite, txtMessage;
    private ImageView imgQr;
    private String siteId;
    /**
     * Bound to the main looper so the runnable can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            mostrarQr();
            // Reposting itself gives the loop: a draw at 0 s, 30 s, 60 s and so on until onPause
            // removes it.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_visit_qr;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtSite = findViewById(R.id.txtSite);
        txtMessage = findViewById(R.id.txtMessage);
        imgQr = findViewById(R.id.imgQr);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Visita");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtMessage.setVisibility(View.GONE);

        // "asistencia_info" must be a JSON object with SiteId and Sede strings.
        JsonObject asistencia = new JsonParser().parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();
        siteId = asistencia.get("SiteId").getAsString();
        txtSite.setText(asistencia.get("Sede").getAsString());
    }

    @Override
    protected void initAction() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run directly, so a fresh QR appears at once on every resume instead of after 30 s.
        refresh.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending post. Without this the loop would keep redrawing after the screen is
        // left.
        handler.removeCallbacks(refresh);
    }

    public void mostrarQr() {
        try {
            // One separator character between the site id and the time (VisitResponse skips index 36).
            String contenido = siteId + "|" + DateTimeUtils.saveDateTime(Calendar.getInstance());
            BitMatrix matrix = new QRCodeWriter().encode(contenido, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major buffer, with index y * width + x. A 512 x 512 matrix gives 262 144
            // entries.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Stride equals width because the rows are packed with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            imgQr.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // The previous QR stays on screen, and the loop tries again at the next tick.
            messageText("No se pudo generar el QR");
        }
    }

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }
}
