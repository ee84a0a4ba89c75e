/*
 * Lets a guard pick a visit category and subcategory, then scan a QR code to start a visit.
 * Categories come from a JSON array cached under "visit_combos": initData fills the first spinner
 * from that cache, or fetches and caches it first, and each category choice rebuilds the second
 * spinner, whose choice sets subCategoryId. Tapping continue opens the camera only once
 * subCategoryId is set, and the first decoded text is sent with it to create the visit. On success
 * the reply is saved and VisitMenuActivity takes over; on failure the form comes back with the
 * error.
 */
package com.jalravia.security.ui.activities.visit;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.Result;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.VisitResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class VisitScanActivity extends BaseActivity implements View.OnClickListener, ZXingScannerView.ResultHandler{

    private Toolbar toolbar;
    private CustomTextView toolbar_title,txtMessage;
    private LinearLayout lyContinuar, lyData;
    private Spinner tipo, subtipo;
    private RelativeLayout rlScan;
    private ZXingScannerView mScannerView;
    /**
     * Id of the chosen subcategory. It is cleared whenever the category changes and set only by
     * the subcategory spinner, so null means no usable choice and startQr will not open the
     * camera.
     */
    private String subCategoryId;
    ViewGroup contentFrame;
    /**
     * Gate for handleResult, so only one scan at a time starts a registration. It drops to false
     * when a request is sent and is set back to true in each of the three request callbacks.
     */
    private boolean isScan = true;

    private IOSDialog loadingDialog, startDialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_visit_scan;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        lyContinuar = findViewById(R.id.lyContinuar);
        tipo = (Spinner) findViewById(R.id.spinnerTipo);
        subtipo = (Spinner) findViewById(R.id.spinnerSubTipo);
        lyData = (LinearLayout) findViewById(R.id.lyData);
        rlScan = (RelativeLayout) findViewById(R.id.rlScan);
        // Placeholder scanner so onPause and onDestroy can call stopCamera before any scan has
        // happened; startQr replaces it with a fresh view each time.
        mScannerView = new ZXingScannerView(this);
        contentFrame = (ViewGroup) findViewById(R.id.content_frame);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Visita");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtMessage.setVisibility(View.GONE);
        rlScan.setVisibility(View.GONE);

        // Neither dialog can be cancelled, so the screen stays blocked until a callback dismisses
        // it.
        loadingDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("obteniendo datos").setCancelable(false).build();
        startDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("iniciando visita").setCancelable(false).build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    listarActividades();
                } catch (NullPointerException | IllegalStateException e) {
                    // no cached categories yet: fetch them from the server
                    getComboActividades();
                }
            }
        });
    }

    @Override
    protected void initAction() {
        lyContinuar.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.lyContinuar){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startQr();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera is released whenever the screen leaves the foreground; only another tap on
        // continue, through startQr, starts it again.
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mScannerView.stopCamera();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_visit_combo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The update action clears nothing itself: getComboActividades overwrites the cache and
        // rebuilds both spinners when the server answers.
        if (id == R.id.action_update){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getComboActividades();
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void handleResult(Result rawResult) {
        ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        // Released once the beep is over, so each scan gives its native tone back.
        new Handler().postDelayed(toneGen1::release, 200);
        Log.e("TAG", rawResult.getText());
        // The preview is resumed, its child views are removed and the camera is stopped, so after
        // one decode the scanner stays idle until startQr builds a new one.
        mScannerView.resumeCameraPreview(this);
        mScannerView.removeAllViews();
        mScannerView.stopCamera();

        // A result that arrives while a registration is still pending is ignored, so one scan
        // cannot create the visit twice.
        if (isScan){
            isScan = false;
            registrarVisita(rawResult.getText());
        }
    }

    public void startQr(){
        // For example, when the chosen category has no subcategories the second spinner has no
        // selection, so subCategoryId stays null and only the message is shown.
        if (subCategoryId == null){
            messageText("No se encontró una categoria seleccionada");
        }else {
            rlScan.setVisibility(View.VISIBLE);
            lyData.setVisibility(View.GONE);
            try {
                // Each call adds a new scanner view to content_frame. An IllegalStateException
                // here is swallowed, which leaves the scan panel showing with no camera.
                mScannerView = new ZXingScannerView(this);
                contentFrame.addView(mScannerView);
                mScannerView.setResultHandler(this);
                mScannerView.setFocusable(true);
                mScannerView.startCamera();
            } catch (IllegalStateException e) {
                // Nothing to do
            }
        }
    }

    public void getComboActividades(){
        txtMessage.setVisibility(View.GONE);

        // Every callback hides this dialog. The message view is hidden first so an old error does
        // not stay on screen next to fresh data.
        loadingDialog.show();

        VisitResponse visitResponse = new VisitResponse();
        visitResponse.setOnDataListener(new VisitResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonArray jsonArray) {
                // The raw array is cached before any parsing, so listarActividades and
                // listarSubActividades both read exactly what the server sent, and a later launch
                // can start from this copy.
                SpUtil.getInstance().putString("visit_combos", String.valueOf(jsonArray));

                listarActividades();

                loadingDialog.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                messageText(message);
                loadingDialog.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                messageText(message);
                loadingDialog.dismiss();
            }
        });
        visitResponse.getActivities(false);
    }

    public void listarActividades(){
        // The cache is reparsed on every call, and an entry without a string "Name" makes
        // getAsString fail. Each entry becomes one spinner row in array order, so a row's position
        // equals its array index.
        final JsonArray jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("visit_combos")).getAsJsonArray();
        if (jsonArray.size() == 0){
            messageText("No se encontró categorias, por favor actualiza");
        }else{
            List<String> list = new ArrayList<>();

            for (JsonElement element: jsonArray){
                JsonObject jsonObject = element.getAsJsonObject();
                list.add(jsonObject.get("Name").getAsString());
            }

            ArrayAdapter<String> adapter=new ArrayAdapter<>(VisitScanActivity.this, R.layout.row_spinner, list);
            adapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
            tipo.setAdapter(adapter);
            // Setting the adapter makes the spinner select its first row on layout, which fires
            // this listener, so the subtypes of the first category load without a tap.
            tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Cleared before the rebuild so an id from the previous category's subtype is
                    // never sent with the new category. It is set again only when the subtype
                    // spinner reports a selection.
                    subCategoryId = null;
                    listarSubActividades(tipo.getSelectedItem().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }

    public void listarSubActividades(String categoria){
        // Walks every cached category and compares names ignoring case. With two categories named
        // "Ronda" and "RONDA", the rows of both are appended while categoriaFinal keeps only the
        // last one's array.
        final JsonArray jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("visit_combos")).getAsJsonArray();

        List<String> list = new ArrayList<>();

        JsonArray categoriaFinal = null;
        for (JsonElement element: jsonArray){
            JsonObject jsonObject = element.getAsJsonObject();
            if (categoria.equalsIgnoreCase(jsonObject.get("Name").getAsString())){
                categoriaFinal = jsonObject.get("SubTypeVisit").getAsJsonArray();
                for (JsonElement element1: categoriaFinal){
                    JsonObject jsonObject1 = element1.getAsJsonObject();
                    list.add(jsonObject1.get("Name").getAsString());
                }
            }
        }

        ArrayAdapter<String> adapter=new ArrayAdapter<>(VisitScanActivity.this, R.layout.row_spinner, list);
        adapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
        subtipo.setAdapter(adapter);
        // Effectively final copy, so the anonymous listener can capture the matched array.
        JsonArray finalCategoriaFinal = categoriaFinal;
        subtipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Finds the Id by the name shown. If two subtypes share a name ignoring case, the
                // later one's Id wins, because the loop keeps overwriting.
                for (JsonElement element: finalCategoriaFinal){
                    JsonObject jsonObject = element.getAsJsonObject();

                    if (subtipo.getSelectedItem().toString().equalsIgnoreCase(jsonObject.get("Name").getAsString())){
                        subCategoryId = jsonObject.get("Id").getAsString();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void registrarVisita(String identifier){

        startDialog.show();

        VisitResponse response = new VisitResponse();
        response.setOnDataListenerX(new VisitResponse.DataInterfaceAttendanceX() {
            @Override
            public void responseData(JsonObject jsonObject) {
                // Set back to true in every outcome, so the next scan can register again if this
                // screen is still in use.
                isScan = true;

                Calendar calendar = Calendar.getInstance();

                JsonObject object = new JsonObject();
                // Writes a local history entry marked as a visit start, named from the reply's
                // "Site" field and stamped with the current time. The reply must carry "Site", or
                // getAsString fails before anything is saved.
                object.addProperty("Name", "[ INICIO ] " + jsonObject.get("Site").getAsString());
                object.addProperty("Type", "Visita");
                object.addProperty("Date", DateTimeUtils.isoDateTimeShort(calendar));
                object.addProperty("State", "3");
                DataInOff.historical(object);

                // The whole reply is kept so later screens can read the active visit;
                // goToObservation then sets the active flag and closes this screen.
                SpUtil.getInstance().putString("is_visit_info", jsonObject.toString());

                goToObservation();
                ToastUtil.showToast("Visita iniciada");
                startDialog.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                isScan = true;
                // Shows the form again with the spinners as they were, so the guard can retry by
                // tapping continue.
                mostrarView();
                messageText(message);
                startDialog.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                isScan = true;
                mostrarView();
                messageText(message);
                startDialog.dismiss();
            }
        });
        // subCategoryId is read at the moment of the call, after startQr has checked that it is
        // not null.
        response.create(subCategoryId, identifier);
    }

    public void goToObservation(){
        // The flag is set before the next screen starts, and finish() removes this screen so going
        // back does not return to scanning.
        SpUtil.getInstance().putBoolean("is_visit_active", true);
        startActivity(new Intent(VisitScanActivity.this, VisitMenuActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void mostrarView(){
        rlScan.setVisibility(View.GONE);
        lyData.setVisibility(View.VISIBLE);
    }

    /**
     * One text view serves every error and empty state; it stays visible until getComboActividades
     * hides it again.
     */
    public void messageText(String message){
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }
}
