/*
 * Shows two once-a-day attendance buttons, inicio and ingreso, whose state comes from millisecond
 * timestamps kept in SpUtil under "banca_datatime_inicio" and "banca_datatime_ingresi". initData
 * starts both buttons as Inactivo, lets updateInicio enable inicio unless today's mark exists, and
 * starts a Handler loop that calls obtenerLocation every 5 seconds. Each location fix sets isGeo
 * from HaversineUtils.indoor and refreshes the buttons; ingreso is refreshed only once an inicio
 * timestamp is stored, and is enabled only inside the zone. A click calls registraBanca, which
 * sends the mark through BankResponse and, on success or network error, stores the click time and
 * updates that button.
 */
package com.jalravia.security.ui.activities.banca;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.BankResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.locations.Locator;
import com.jalravia.security.utils.HaversineUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.Calendar;

public class BancaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Blocking popup shown while registraBanca waits for BankResponse; it is built in initAction,
     * and every callback of registraBanca dismisses it.
     */
    private IOSDialog dialog;
    private Toolbar toolbar;
    private CustomTextView toolbar_title, btnInicio, btnIngreso, txtMessage;
    private Handler handler;
    private Runnable refreshTask;
    /**
     * Result of the last location fix from HaversineUtils.indoor. It is false until the first fix,
     * so ingreso cannot be enabled before then. obtenerLocation's callback writes it and
     * updateIngreso reads it.
     */
    private boolean isGeo = false;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        btnInicio = findViewById(R.id.btnInicio);
        btnIngreso = findViewById(R.id.btnIngreso);
        txtMessage = findViewById(R.id.txtMessage);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Banca");
        txtMessage.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Both buttons start disabled. updateInicio below may re-enable inicio at once, but
        // ingreso waits for a location fix from refreshTask.
        btnInicio.setEnabled(false);
        btnIngreso.setEnabled(false);
        btnInicio.setText("Inactivo");
        btnIngreso.setText("Inactivo");
        btnInicio.setBackgroundColor(getResources().getColor(R.color.color_layout));
        btnIngreso.setBackgroundColor(getResources().getColor(R.color.color_layout));
        updateInicio();

        // The runnable reposts itself after each run, so locations are polled every 5 seconds. The
        // first poll comes 5 seconds after initData, not immediately, and onDestroy removes the
        // task to end the loop.
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                obtenerLocation();
                handler.postDelayed(this, 5000);//5 sec
            }
        };
        handler.postDelayed(refreshTask, 5000);

        // Loads the drawable as a circle-cropped 90 by 120 pixel bitmap and keeps it in
        // bitmapAuxBus once ready.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(R.drawable.ic_business_black)
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .into(new SimpleTarget<Bitmap>(90, 120) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        bitmapAuxBus = resource;
                    }
                });
    }

    @Override
    protected void initAction() {
        btnInicio.setOnClickListener(this);
        btnIngreso.setOnClickListener(this);
        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("enviando")
                .setCancelable(false)
                .build();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_banca;
    }

    @Override
    public void onClick(@NonNull View view) {
        // inicio passes true and ingreso passes false. registraBanca uses this flag both for the
        // request and to pick which timestamp key to write.
        switch (view.getId()) {
            case R.id.btnInicio: {
                registraBanca(true);
                break;
            }
            case R.id.btnIngreso: {
                registraBanca(false);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                // Without this, the self-reposting refreshTask would keep running and keep a
                // reference to the activity after it is destroyed.
                handler.removeCallbacks(refreshTask);
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Each call builds a new Locator and asks for one location. The callback updates isGeo first
     * and then the buttons, so updateIngreso sees the new zone state.
     */
    public void obtenerLocation() {

        Locator locator = new Locator();
        locator.setOnDataListener(new Locator.DataInterface() {
            @Override
            public void responseData(Location location) {

                boolean on_geo = HaversineUtils.indoor(location.getLatitude(), location.getLongitude());

                if (on_geo) {
                    isGeo = true;
                } else {
                    isGeo = false;
                }

                // Button changes are posted to the UI thread, whatever thread delivers the
                // location. Ingreso is refreshed only after an inicio timestamp exists; without
                // one it keeps its current state, which starts as Inactivo.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!SpUtil.getInstance().getString("banca_datatime_inicio").isEmpty()) {
                            updateIngreso();
                        }
                    }
                });

                runOnUiThread(new Runnable() {
                    public void run() {
                        updateInicio();
                    }
                });
            }
        });
        locator.getLocation(this);
    }

    /**
     * An empty stored value means no inicio yet. The stored day counts as today only when its
     * year, month and day all match. The "¡Hecho!" branch disables the button, so a mark is made
     * once a day.
     */
    public void updateInicio() {
        if (SpUtil.getInstance().getString("banca_datatime_inicio").isEmpty()) {
            btnInicio.setText("Activo");
            btnInicio.setEnabled(true);
            btnInicio.setBackgroundColor(getResources().getColor(R.color.btn_send_normal));
        } else {
            Calendar fechaActual = Calendar.getInstance();
            Calendar fechaBanca = Calendar.getInstance();
            // The stored text is the millisecond time written by registraBanca, and Long.parseLong
            // would throw on any other text. For example, a mark stored yesterday gives a
            // different DAY_OF_MONTH, so the button becomes Activo again.
            fechaBanca.setTimeInMillis(Long.parseLong(SpUtil.getInstance().getString("banca_datatime_inicio")));
            if (fechaBanca.get(Calendar.DAY_OF_MONTH) == fechaActual.get(Calendar.DAY_OF_MONTH)
                    && fechaBanca.get(Calendar.MONTH) == fechaActual.get(Calendar.MONTH)
                    && fechaBanca.get(Calendar.YEAR) == fechaActual.get(Calendar.YEAR)) {
                btnInicio.setText("¡Hecho!");
                btnInicio.setEnabled(false);
                btnInicio.setBackgroundColor(getResources().getColor(R.color.color_layout));
                btnInicio.setTextColor(getResources().getColor(R.color.btn_send_normal));
            } else {
                btnInicio.setText("Activo");
                btnInicio.setEnabled(true);
                btnInicio.setBackgroundColor(getResources().getColor(R.color.btn_send_normal));
            }
        }
    }

    /**
     * Same rules as updateInicio, except that enabling also needs isGeo. Outside the zone the
     * button is inactive again.
     */
    public void updateIngreso() {

        if (SpUtil.getInstance().getString("banca_datatime_ingresi").isEmpty()) {
            Log.e("A ", "A ");
            if (isGeo) {
                btnIngreso.setText("Activo");
                btnIngreso.setEnabled(true);
                btnIngreso.setBackgroundColor(getResources().getColor(R.color.btn_send_normal));
                Log.e("B ", "B ");
            } else {
                btnIngreso.setText("Inactivo");
                btnIngreso.setEnabled(false);
                btnIngreso.setBackgroundColor(getResources().getColor(R.color.color_layout));
            }
        } else {
            Calendar fechaActual = Calendar.getInstance();
            Calendar fechaBanca = Calendar.getInstance();
            // The date check comes before the zone check. So an ingreso stored today shows ¡Hecho!
            // even when isGeo is false, while one from an earlier day depends on isGeo.
            fechaBanca.setTimeInMillis(Long.parseLong(SpUtil.getInstance().getString("banca_datatime_ingresi")));
            Log.e("C ", "C ");
            if (fechaBanca.get(Calendar.DAY_OF_MONTH) == fechaActual.get(Calendar.DAY_OF_MONTH)
                    && fechaBanca.get(Calendar.MONTH) == fechaActual.get(Calendar.MONTH)
                    && fechaBanca.get(Calendar.YEAR) == fechaActual.get(Calendar.YEAR)) {
                btnIngreso.setText("¡Hecho!");
                btnIngreso.setEnabled(false);
                btnIngreso.setBackgroundColor(getResources().getColor(R.color.color_layout));
                btnIngreso.setTextColor(getResources().getColor(R.color.btn_send_normal));
            } else {
                if (isGeo) {
                    btnIngreso.setText("Activo");
                    btnIngreso.setEnabled(true);
                    btnIngreso.setBackgroundColor(getResources().getColor(R.color.btn_send_normal));
                } else {
                    btnIngreso.setText("Inactivo");
                    btnIngreso.setEnabled(false);
                    btnIngreso.setBackgroundColor(getResources().getColor(R.color.color_layout));
                }
            }
        }
    }

    /**
     * A value of true registers an inicio and false an ingreso. The method hides any earlier error
     * message and shows the blocking dialog until one of the three callbacks dismisses it.
     */
    public void registraBanca(final boolean value) {
        txtMessage.setVisibility(View.GONE);
        dialog.show();
        // The time is captured before the request, so the stored timestamp is the click time, not
        // the response time.
        final Calendar current = Calendar.getInstance();
        BankResponse bankResponse = new BankResponse();
        bankResponse.setOnDataListener(new BankResponse.DataInterface() {
            @Override
            public void responseData(JsonObject jo) {
                dialog.dismiss();
                // A fresh location refreshes isGeo and both buttons, in addition to the direct
                // update of the clicked button below.
                obtenerLocation();
                if (value) {
                    ToastUtil.showToast("Inicio registrado");
                    // The millisecond string written here is what updateInicio parses. A same-day
                    // value keeps the button at ¡Hecho! and disabled until the date changes.
                    SpUtil.getInstance().putString("banca_datatime_inicio", String.valueOf(current.getTimeInMillis()));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateInicio();
                        }
                    });
                } else {
                    ToastUtil.showToast("Ingreso registrado");
                    SpUtil.getInstance().putString("banca_datatime_ingresi", String.valueOf(current.getTimeInMillis()));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateIngreso();
                        }
                    });
                }
            }

            @Override
            public void responseFailed(String responseFailure) {
                // Nothing is stored on a failure response, so the button keeps its state and the
                // user can press it again. The server message is shown in txtMessage.
                messageText(responseFailure);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String responseFailure) {
                // A network error takes the same path as success: the toast is shown, the mark is
                // stored locally and the button is updated. Unlike the success path, no new
                // location is requested here.
                dialog.dismiss();
                if (value) {
                    ToastUtil.showToast("Inicio registrado");
                    SpUtil.getInstance().putString("banca_datatime_inicio", String.valueOf(current.getTimeInMillis()));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateInicio();
                        }
                    });
                } else {
                    ToastUtil.showToast("Ingreso registrado");
                    SpUtil.getInstance().putString("banca_datatime_ingresi", String.valueOf(current.getTimeInMillis()));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateIngreso();
                        }
                    });
                }
            }
        });
        // The second argument is false on every call from this screen; only the first one varies
        // with the button.
        bankResponse.create(value, false);
    }

    /**
     * Shows the error text. Each new registraBanca call hides it again first.
     */
    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

    Bitmap bitmapAux;
    View mCustomMarkerView;
    Bitmap bitmapAuxBus;
    View mCustomMarkerViewB;
    LatLng mDummyLatLngB;
    private GoogleMap mMap;
}
