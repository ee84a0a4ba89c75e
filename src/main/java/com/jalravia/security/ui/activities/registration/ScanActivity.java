/*
 * Identifies the company during registration, either from a typed ruc or from a scanned QR code,
 * and validates it through CompanyResponse. A QR scan adds a ZXingScannerView to content_frame.
 * handleResult then beeps, hides the scanner panel and sends the decoded text to validarEmpresa
 * with isRuc false, while the typed path sends true. On success the company JSON is saved in
 * SpUtil as company_info, and the flow moves on to NumberActivity and closes this screen. onPause
 * and onResume stop and restart the camera whenever a scanner view exists.
 */
package com.jalravia.security.ui.activities.registration;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.CompanyResponse;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.IOSDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Extends AppCompatActivity directly, so all view setup happens in onCreate.
 */
public class ScanActivity extends AppCompatActivity implements View.OnClickListener, ZXingScannerView.ResultHandler {

    private ImageView BtnQr, BtnNext;
    private TextView TxtMensaje, BtnCancelar;
    private RelativeLayout relativeLayoutQr;
    private EditText EdtRuc;
    private IOSDialog dialog;

    /**
     * Null until the first startQr, which is why the lifecycle and cancel paths check it.
     */
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        relativeLayoutQr = (RelativeLayout) findViewById(R.id.content_qr);
        // The scanner panel stays hidden until startQr shows it, and it is hidden again once a
        // code is read.
        relativeLayoutQr.setVisibility(View.GONE);

        BtnQr = (ImageView) findViewById(R.id.btn_qr);
        BtnCancelar = (TextView) findViewById(R.id.btn_cancelar);
        BtnNext = (ImageView) findViewById(R.id.btn_next);

        EdtRuc = (EditText) findViewById(R.id.edt_ruc);

        BtnQr.setOnClickListener(this);
        BtnCancelar.setOnClickListener(this);
        BtnNext.setOnClickListener(this);

        TxtMensaje = (TextView) findViewById(R.id.txt_mje);
        TxtMensaje.setVisibility(View.GONE);

        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("validando")
                .setCancelable(false).build();

    }

    @Override
    public void onClick(@NonNull View view) {
        int id = view.getId();
        if (id == R.id.btn_qr) {
            startQr();
        } else if (id == R.id.btn_cancelar) {
            // Resumes the preview before closing. finish then leads to onPause, which stops the
            // camera.
            if (mScannerView != null) {
                mScannerView.resumeCameraPreview(this);
            }
            finish();
        } else if (id == R.id.btn_next) {
            // More than eight characters are required: nine pass, while eight or fewer turn the
            // text red.
            if (EdtRuc.getText().length() > 8) {
                validarEmpresa(EdtRuc.getText().toString(), true);
            } else {
                EdtRuc.setTextColor(Color.RED);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScannerView != null) {
            // Releases the camera while the screen is not in the foreground.
            mScannerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts again the camera that onPause released.
        if (mScannerView != null) {
            mScannerView.startCamera();
        }
    }

    /**
     * Each call replaces the earlier scanner view, releasing its camera, with a new one in
     * content_frame. The result handler is set before startCamera so the first decode is
     * delivered.
     */
    public void startQr() {

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        if (mScannerView != null) {
            mScannerView.stopCamera();
            contentFrame.removeView(mScannerView);
        }
        mScannerView = new ZXingScannerView(this);
        contentFrame.addView(mScannerView);
        relativeLayoutQr.setVisibility(View.VISIBLE);
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        int tiempoSonido = 150; //tiempo en milisegundos
        // A ToneGenerator at volume 100 on the notification stream, created anew for each scan.
        ToneGenerator volumen =  new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        volumen.startTone(ToneGenerator.TONE_PROP_BEEP, tiempoSonido);
        // Released once the beep is over.
        new Handler().postDelayed(volumen::release, tiempoSonido + 50);
        relativeLayoutQr.setVisibility(View.GONE);
        // isRuc false marks the text as the decoded QR content rather than the typed field.
        validarEmpresa(rawResult.getText(), false);
        Handler handler = new Handler();
        // Calling resumeCameraPreview two seconds later lets the same scanner view deliver further
        // results to this handler.
        handler.postDelayed(new Runnable() {
            public void run() {
                mScannerView.resumeCameraPreview(ScanActivity.this);
            }
        }, 2000);
    }

    public void validarEmpresa(String ruc, boolean isRuc) {
        // Both entry paths share one non-cancelable dialog, and each callback dismisses it.
        dialog.show();
        CompanyResponse deviceResponse = new CompanyResponse();
        deviceResponse.setOnDataListener(new CompanyResponse.DataInterface() {
            @Override
            public void responseData(JsonObject object) {

                Log.e("responseData ", String.valueOf(object));
                // The whole response object is kept as its JSON string under company_info.
                SpUtil.getInstance().putString("company_info", object.toString());

                dialog.dismiss();

                gotoNumberActivity();
            }

            @Override
            public void responseFailed(String response) {
                Log.e("responseFailed ", response);
                dialog.dismiss();
                // After a failure the scanner panel stays hidden; the user can tap the QR button
                // again or type the value.
                TxtMensaje.setVisibility(View.VISIBLE);
                TxtMensaje.setText(response);
            }

            @Override
            public void responseNetwork(String failed) {
                Log.e("responseNetwork ", failed);
                dialog.dismiss();
                TxtMensaje.setVisibility(View.VISIBLE);
                TxtMensaje.setText(failed);
            }
        });
        deviceResponse.responseDeviceApi(ruc, isRuc);
    }


    private void gotoNumberActivity() {
        Intent intent = new Intent(this, NumberActivity.class);
        startActivity(intent);
        // finish drops this screen, so Back from NumberActivity does not return to scanning.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
