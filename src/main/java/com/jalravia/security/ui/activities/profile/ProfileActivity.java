/*
 * Home screen of a signed-in session: it shows the user's profile, builds two menus of feature
 * tiles that depend on the stored role, and routes tile taps to other screens. initViews finds the
 * views, initData checks the login flag and fills the profile from JSON strings in SpUtil, and
 * cargandoVista builds both lists; onStart rebuilds them when refresh flags are set and always
 * redraws the control panel via updateControl. Holding the panic button for two seconds sends an
 * SOS. Logout runs cerrarSesion, the bottom sheet, the attendance check, registrarSalida and then
 * gotoProfileActivity, which wipes local data and opens LoginActivity. The static mainActivity and
 * isVisible expose the live instance, and ToastNotify and ControlNotify move refreshes onto the
 * main thread.
 */
package com.jalravia.security.ui.activities.profile;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.AsistenciaResponse;
import com.jalravia.security.api.responses.PanicResponse;
import com.jalravia.security.azure.RegistrationIntentService;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Photos;
import com.jalravia.security.model.Categories;
import com.jalravia.security.ui.activities.banca.BancaActivity;
import com.jalravia.security.ui.activities.checklist.ChecklistActivity;
import com.jalravia.security.ui.activities.communicate.CommunicateActivity;
import com.jalravia.security.ui.activities.contact.ContactsActivity;
import com.jalravia.security.ui.activities.control.ControlProgramacion;
import com.jalravia.security.ui.activities.documents.DocumentsActivity;
import com.jalravia.security.ui.activities.event.EventActivity;
import com.jalravia.security.ui.activities.historical.HistoricalActivity;
import com.jalravia.security.ui.activities.lock.GestureSelfUnlockActivity;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.ui.activities.multiasistencia.MultiasistenciaActivity;
import com.jalravia.security.ui.activities.novelty.NoveltyActivity;
import com.jalravia.security.ui.activities.novelty.NoveltyListActivity;
import com.jalravia.security.ui.activities.pwd.CreatePwdActivity;
import com.jalravia.security.ui.activities.round.RoundsActivity;
import com.jalravia.security.ui.activities.visit.VisitMenuActivity;
import com.jalravia.security.ui.activities.visit.VisitQrActivity;
import com.jalravia.security.ui.activities.visit.VisitScanActivity;
import com.jalravia.security.ui.adapters.GeneralAdapter;
import com.jalravia.security.ui.adapters.OperacionAdapter;
import com.jalravia.security.utils.CaptchaUtils;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.LockUtil;
import com.jalravia.security.utils.PhotoStUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.CircleImageView;
import com.jalravia.security.widget.DialogPermission;
import com.jalravia.security.widget.IOSDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for both tile adapters (onClickedGnrl, onClickedOp) and for the
 * control panel (onClick). The layout and lifecycle order come from BaseActivity: getLayoutId,
 * initViews, initData and initAction.
 */
public class ProfileActivity extends BaseActivity implements GeneralAdapter.MessageAdapterListener, OperacionAdapter.MessageAdapterListener, View.OnClickListener{
    private Toolbar toolbar;

    private CustomTextView btnPanic;
    private RecyclerView recyclerviewGral;
    private RecyclerView recyclerviewOp;
    private CircleImageView circleImageView;

    // PREFIL USER
    private CustomTextView txtNameUser;
    private CustomTextView txtSede;
    private CustomTextView txtCompany;
    private CustomTextView txtApi;
    private CustomTextView txtModel;
    private CustomTextView txtNumber;

    private GeneralAdapter generalAdapter;
    private OperacionAdapter operacionAdapter;
    private BottomSheetDialog dialogMsj;
    private IOSDialog exitDialog;
    private IOSDialog sosDialog;
    private IOSDialog controlDialog;
    private List<Categories> categoriesGralList;

    private List<Categories> categoriesListOp;
    private CustomTextView toolbar_title;

    private static final int RESULT_ACTION_USAGE_ACCESS_SETTINGS = 1;
    /**
     * Holds two different values: the ACTION_DOWN timestamp while the panic button is held, then
     * the press length once ACTION_UP arrives. It is reset to 0 after each release.
     */
    private long timeElapsed = 2000;
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set to the current instance in initData and cleared in onDestroy only if it still points to
     * that instance.
     */
    public static ProfileActivity mainActivity;
    /**
     * Set to true in onStart and onResume and to false in onPause and onStop, so it is true only
     * between onResume and onPause, or between onStart and onStop.
     */
    public static Boolean isVisible = false;

    // Botón
    private CustomTextView TxtControlMin;
    private CustomTextView TxtControlFecha;
    private CustomTextView TxtControlHour;
    LinearLayout lyControl;
    private CardView vUserControl;
    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        recyclerviewGral = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerviewOp = (RecyclerView) findViewById(R.id.recyclerviewOp);
        circleImageView = (CircleImageView) findViewById(R.id.profile_image);

        txtNameUser = (CustomTextView) findViewById(R.id.TxtNameUser);
        txtSede = (CustomTextView) findViewById(R.id.TxtSede);
        txtCompany = (CustomTextView) findViewById(R.id.TxtCompany);
        btnPanic = (CustomTextView) findViewById(R.id.btnPanic);

        TxtControlMin = (CustomTextView) findViewById(R.id.TxtControlMin);
        TxtControlFecha = (CustomTextView) findViewById(R.id.TxtControlFecha);
        TxtControlHour = (CustomTextView) findViewById(R.id.TxtControlHour);

        txtApi = (CustomTextView)findViewById(R.id.txtApi);
        txtModel = (CustomTextView)findViewById(R.id.txtModel);
        txtNumber = (CustomTextView)findViewById(R.id.txtNumber);

        lyControl   = (LinearLayout) findViewById(R.id.lyControl);
        // The control panel starts disabled and accepts taps only after updateControl finds an
        // active marking.
        lyControl.setEnabled(false);

        vUserControl = (CardView) findViewById(R.id.vUserControl);
        // Hidden until cargandoVista finds the Guard role.
        vUserControl.setVisibility(View.GONE);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void initData() {
        toolbar_title.setText("Security Tracker");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Published before the login check, so even an instance that finishes at once is reachable
        // until onDestroy clears it.
        mainActivity = this;

        Log.e("LOGIN? ", String.valueOf(SpUtil.getInstance().getBoolean("is_login")));

        // A cleared login flag, which gotoProfileActivity sets on logout, closes this screen at
        // once. In that case no notification registration, Realm open or list setup happens.
        if(!SpUtil.getInstance().getBoolean("is_login")){
            finish();
        }else{

            registerWithNotificationHubs();

            // Opened here and closed in onDestroy. cargandoVista and comprobarMultiasistencia
            // depend on the database being open.
            RealmManager.open();

            try {
                Field[] fields = Build.VERSION_CODES.class.getFields();
                // Takes the public constant of Build.VERSION_CODES at array position SDK_INT + 1
                // and shows its field name. It relies on the order returned by getFields.
                String osName = fields[Build.VERSION.SDK_INT + 1].getName();

                txtApi.setText(osName);

            }catch(RuntimeException e){
                // Any RuntimeException, such as an index past the end of the fields array, falls
                // back to the fixed text "9".
                txtApi.setText(String.valueOf("9"));
            }
            txtModel.setText(Build.MODEL.toUpperCase());
            txtNumber.setText(SpUtil.getInstance().getString("is_number"));

            // Contenido del Json para asistencia
            try{
                JsonParser parserUser = new JsonParser();
                JsonObject user_info;
                user_info = parserUser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
                JsonParser parserCompany = new JsonParser();
                JsonObject company_info;
                company_info = parserCompany.parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();
                JsonParser parserAsistencia = new JsonParser();
                JsonObject asistencia_info;
                // All three JSON strings must parse as objects. getAsJsonObject throws
                // IllegalStateException otherwise, and the catch below closes the screen.
                asistencia_info = parserAsistencia.parse(SpUtil.getInstance().getString("asistencia_info")).getAsJsonObject();

                txtNameUser.setText(user_info.get("CompleteName").getAsString());
                txtCompany.setText(company_info.get("Name").getAsString().toUpperCase());
                txtSede.setText(asistencia_info.get("Sede").getAsString().toUpperCase());

            }catch (IllegalStateException e){
                finish();
                // Returning here means the lists, adapters and control panel are never set up for
                // this instance.
                return;
            }
            try{
                // Any exception while loading the photo is swallowed, so the profile image keeps
                // its layout default.
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(SpUtil.getInstance().getString("user_url_photo"))
                        .transition(GenericTransitionOptions.with(R.anim.zoom_in))
                        .into(circleImageView);
            }catch (Exception ignored){

            }

            LinearLayoutManager recyclerviewMensajesLayout = new LinearLayoutManager(this);
            // Both menus scroll sideways in portrait and stack vertically in landscape. The
            // orientation is read once, when the data is initialised.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //for Portrait
                recyclerviewMensajesLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                //for Landscape
                recyclerviewMensajesLayout.setOrientation(LinearLayoutManager.VERTICAL);
            }
            recyclerviewGral.setLayoutManager(recyclerviewMensajesLayout);
            recyclerviewGral.setItemAnimator(new DefaultItemAnimator());
            recyclerviewGral.setHasFixedSize(true);

            LinearLayoutManager recyclerviewOpLayout = new LinearLayoutManager(this);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //for Portrait
                recyclerviewOpLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                //for Landscape
                recyclerviewOpLayout.setOrientation(LinearLayoutManager.VERTICAL);
            }
            recyclerviewOp.setLayoutManager(recyclerviewOpLayout);
            recyclerviewOp.setItemAnimator(new DefaultItemAnimator());
            recyclerviewOp.setHasFixedSize(true);

            categoriesGralList = new ArrayList<>();
            categoriesListOp = new ArrayList<>();

            // runOnUiThread runs the body at once on the main thread and otherwise posts it.
            // cargandoVista must run before updateControl because it sets the visibility of
            // vUserControl.
            ProfileActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cargandoVista();
                    updateControl();
                }
            });
        }
    }

    @Override
    protected void initAction() {
        lyControl.setOnClickListener(this);
        // Only press duration matters: the panic request fires on release and only after the
        // button has been held long enough.
        btnPanic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // getDownTime is the uptime in milliseconds when the gesture began, the
                        // same clock that getEventTime uses at ACTION_UP.
                        timeElapsed = event.getDownTime();
                        Log.d("setOnTouchListener", "ACTION_DOWN at>>>" + event.getDownTime());
                        break;
                    case MotionEvent.ACTION_UP:
                        // Press length in milliseconds: the event time at release minus the stored
                        // down time.
                        timeElapsed = (event.getEventTime() - timeElapsed);
                        Log.d("setOnTouchListener", "ACTION_UP at>>>" + event.getEventTime());
                        Log.d("setOnTouchListener", "Period of time the view is pressed>>>" + timeElapsed/1000);

                        // Integer division ignores partial seconds, so the threshold is 2000 ms.
                        // Down at 10000 and up at 12400 gives 2400 / 1000 = 2 and sends the SOS; a
                        // 1999 ms hold gives 1 and does nothing.
                        if(timeElapsed/1000 >= 2){
                            registrarPanico();
                        }

                        timeElapsed = 0;
                        break;
                }
                // Every touch event is consumed, so the button never produces a normal click.
                return true;
            }
        });

        // Three non-cancelable progress dialogs, shown while the logout, SOS and control requests
        // are in flight and dismissed by the callbacks that own them.
        exitDialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("saliendo")
                .setCancelable(false).build();

        sosDialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("enviando SOS")
                .setCancelable(false).build();

        controlDialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("enviando Control")
                .setCancelable(false).build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each tap makes a fresh code with CaptchaUtils.generatePassword(3), so a code from an
            // earlier dialog no longer matches.
            case R.id.lyControl:
                ProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String passCaptcha = CaptchaUtils.generatePassword(3);
                        dialogoControl(passCaptcha);
                    }
                });

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout and lock settings are handled here; any other item goes to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_close) {
            cerrarSesion();
            return true;
        }

        if (id == R.id.action_setting) {
            gotoAppLock();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_profile;
    }

    /**
     * These labels are both the tile text and the keys that onClickedGnrl and onClickedOp match,
     * ignoring case. Renaming an entry here means changing the matching branch as well.
     */
    String general[] = {"Agenda", "Comunicate", "Documentos", "Multiasistencia", "Histórico"};
    String guard[] = {"Rondas", "Banca", "CheckList", "Novedades", "Visita"};
    String supervisor[] = {"CheckList", "Eventos", "Novedades", "Visita"};

    /**
     * Rebuilds both tile lists from scratch and installs new adapters, so it can be called again
     * after state changes. The general list is the same for every role. The Guard role, ignoring
     * case, gets the guard list and the control card; every other role gets the supervisor list
     * and a hidden card. It always returns true.
     */
    public boolean cargandoVista() {

        // Clearing first keeps a repeated call, for example from onStart or ToastNotify, from
        // adding the tiles twice.
        categoriesGralList.clear();
        categoriesListOp.clear();

        for (String s : this.general) {
            Categories category = new Categories(s);
            categoriesGralList.add(category);
        }

        // Reads the role fresh from SpUtil on every call, with no exception handling of its own.
        JsonObject user_info = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        String userRole = user_info.get("Role").getAsString();

        // Configuración por tipo de usuario
        if(userRole.equalsIgnoreCase("Guard")){
            vUserControl.setVisibility(View.VISIBLE);
            for (String s : this.guard) {
                Categories category = new Categories(s);
                categoriesListOp.add(category);
            }
        }else{
            vUserControl.setVisibility(View.GONE);
            for (String s : this.supervisor) {
                Categories category = new Categories(s);
                categoriesListOp.add(category);
            }
        }


        //  CARGANDO LA VISTA DE GENERAL Y OPERACION
        generalAdapter = new GeneralAdapter(this, this.categoriesGralList, this);
        recyclerviewGral.setAdapter(generalAdapter);

        operacionAdapter = new OperacionAdapter(this, this.categoriesListOp, this);
        recyclerviewOp.setAdapter(operacionAdapter);

        return true;
    }

    @Override
    public void onClickedGnrl(int position) {
        // position indexes the list given to GeneralAdapter, so the two must not change between
        // building the list and the tap. A label with no matching branch does nothing.
        final Categories category = categoriesGralList.get(position);

        if(category.getText().equalsIgnoreCase("Agenda")){

            Intent intent = new Intent(this, ContactsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("Comunicate")){

            Intent intent = new Intent(this, CommunicateActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("Documentos")){

            Intent intent = new Intent(this, DocumentsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("Multiasistencia")){

            Intent intent = new Intent(this, MultiasistenciaActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("Histórico")){
            Intent intent = new Intent(this, HistoricalActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }
    }

    @Override
    public void onClickedOp(int position) {
        // Some branches exist for only one role, since only that role's list contains the label:
        // Eventos is supervisor-only, and Banca and Rondas are guard-only.
        final Categories category = categoriesListOp.get(position);

        if(category.getText().equalsIgnoreCase("Eventos")){

            Intent intent = new Intent(this, EventActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("CheckList")){

            Intent intent = new Intent(this, ChecklistActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("Novedades")){

            JsonObject user_info = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
            String userRole = user_info.get("Role").getAsString();
            // The same Novedades tile opens the entry screen for guards and the list screen for
            // every other role.
            if (userRole.equalsIgnoreCase("Guard")) {
                Intent intent = new Intent(this, NoveltyActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }else{
                Intent intent = new Intent(this, NoveltyListActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }

        }else if(category.getText().equalsIgnoreCase("Visita")){

            JsonObject user_info = new JsonParser().parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
            String userRole = user_info.get("Role").getAsString();

            if(userRole.equalsIgnoreCase("Guard")){
                Intent intent = new Intent(this, VisitQrActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }else{
                // Supervisors go to the visit menu while a visit is open and otherwise to the
                // scanner, matching the is_visit_active check in cerrarSesion.
                if(SpUtil.getInstance().getBoolean("is_visit_active")){
                    Intent intent = new Intent(this, VisitMenuActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }else{
                    Intent intent = new Intent(this, VisitScanActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }
            }
        }else if(category.getText().equalsIgnoreCase("Banca")){

            Intent intent = new Intent(this, BancaActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        }else if(category.getText().equalsIgnoreCase("Rondas")){
            Intent intent = new Intent(this, RoundsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);


        }

    }
    // CERRAR SESIÓN Y PANÍCO
    public void cerrarSesion(){
        JsonParser parserUser = new JsonParser();
        JsonObject user_info;
        user_info = parserUser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        String userRole = user_info.get("Role").getAsString();

        if(userRole.equalsIgnoreCase("Guard")){
            showBottomSheetDialog();
        }else{
            if(SpUtil.getInstance().getBoolean("is_visit_active")){
                dialogoCerrarVisita("Tiene una visita abierta. Para continuar debe finalizarla.");
            }else{
                showBottomSheetDialog();
            }
        }
    }

    /**
     * Counts the attendance rows stored in Realm. A non-zero count only warns: the dialog's
     * Continuar button still calls registrarSalida, so logout is never blocked here.
     */
    public void comprobarMultiasistencia(){
        long users = RealmManager.AttendancesDao().count();
        Log.e("CANT MULTIASISTENCIAS ", String.valueOf(users));
        if(users != 0){
            dialogoCerrarMultiasistencia("Recuerde que existen asistencias aún sin cerrar " +
                    "en este dispositivo. Por favor comunique al personal que cierren sus " +
                    "asistencias antes de salir del servicio.");
        } else{
            registrarSalida();
        }

    }

    /**
     * Only the accept button ("Ir a ver") is visible and the dialog cannot be cancelled, so
     * leaving it means opening VisitMenuActivity.
     */
    public void dialogoCerrarVisita(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.popup_checklist_open, null);
        builder.setCancelable(false);
        final CustomTextView txtPopUpTitle = (CustomTextView) mView.findViewById(R.id.txtPopUpTitle);
        final CustomTextView txtPopUpMsg = (CustomTextView) mView.findViewById(R.id.txtPopUpMsg);
        final CustomTextView btnPopUpAceptar = (CustomTextView) mView.findViewById(R.id.btnPopUpAceptar);
        final CustomTextView btnPopUpCancelar = (CustomTextView) mView.findViewById(R.id.btnPopUpCancelar);

        // The cancel button is hidden even though it gets text and a listener below, so those have
        // no visible effect.
        btnPopUpCancelar.setVisibility(View.GONE);

        txtPopUpTitle.setText("Advertencia");
        txtPopUpMsg.setText(message);
        btnPopUpAceptar.setText("Ir a ver");
        btnPopUpCancelar.setText("Cerrar");

        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        try {
            btnPopUpAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(ProfileActivity.this, VisitMenuActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }
            });
            btnPopUpCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable notice whose only visible button dismisses it and carries on with
     * registrarSalida.
     */
    public void dialogoCerrarMultiasistencia(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.popup_checklist_open, null);
        builder.setCancelable(false);
        final CustomTextView txtPopUpTitle = (CustomTextView) mView.findViewById(R.id.txtPopUpTitle);
        final CustomTextView txtPopUpMsg = (CustomTextView) mView.findViewById(R.id.txtPopUpMsg);
        final CustomTextView btnPopUpAceptar = (CustomTextView) mView.findViewById(R.id.btnPopUpAceptar);
        final CustomTextView btnPopUpCancelar = (CustomTextView) mView.findViewById(R.id.btnPopUpCancelar);

        txtPopUpTitle.setText("Información");
        txtPopUpMsg.setText(message);
        btnPopUpAceptar.setText("Continuar");
        btnPopUpCancelar.setText("Cerrar");

        btnPopUpCancelar.setVisibility(View.GONE);

        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        try {
            btnPopUpAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    registrarSalida();
                }

            });
            btnPopUpCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the sheet in dialogMsj, which gotoProfileActivity dismisses at the end of logout.
     * Every shown path to gotoProfileActivity starts from this sheet, which assigns dialogMsj
     * first.
     */
    public void showBottomSheetDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_sheet_salir, null);
        dialogMsj = new BottomSheetDialog(this);
        dialogMsj.setContentView(view);
        dialogMsj.show();

        final TextView btnClose = (TextView) view.findViewById(R.id.BtnContinuar);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comprobarMultiasistencia();
            }
        });
    }
    /**
     * The blink gives visual feedback while the SOS dialog blocks the screen. create(this) starts
     * the request, and each of the three callbacks only logs the outcome and dismisses the dialog,
     * so it closes whether the send succeeds, fails or hits a network error.
     */
    public void registrarPanico(){
        manageBlinkEffect();

        sosDialog.show();
        PanicResponse response = new PanicResponse();
        response.setOnDataListener(new PanicResponse.DataInterface() {
            @Override
            public void responseData(JsonObject data) {
                Log.e("responseData Panic ", String.valueOf(data));
                sosDialog.dismiss();
            }

            @Override
            public void responseFailed(String errorMsg) {
                Log.e("responseFailed Panic ", errorMsg);
                sosDialog.dismiss();
            }

            @Override
            public void responseNetwork(String errorMsg) {
                Log.e("responseNetwork Panic ", errorMsg);
                sosDialog.dismiss();
            }
        });
        response.create(this);
    }

    /**
     * The notification service is stopped before the attendance request is sent, so it stays
     * stopped even if the request hits a network error.
     */
    public void registrarSalida(){

        exitDialog.show();
        unregisterWithNotificationHubs();
        AsistenciaResponse assis = new AsistenciaResponse();
        assis.setOnDataListener(new AsistenciaResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonObject data) {
                try {
                    // new File throws NullPointerException for a null path, which the catch
                    // absorbs when no photo path is stored.
                    File file = new File(SpUtil.getInstance().getString("user_url_photo"));
                    if (file.exists())
                        file.delete();
                }catch (NullPointerException ignored){

                }
                exitDialog.dismiss();
                // A server reply, whether data or a failure, completes logout through
                // gotoProfileActivity.
                gotoProfileActivity();
            }

            @Override
            public void responseFailed(String errorMsg) {
                Log.e("responseFailed ", errorMsg);
                try{
                    File file = new File(SpUtil.getInstance().getString("user_url_photo"));
                    if (file.exists())
                        file.delete();
                }catch (NullPointerException ignored){

                }
                exitDialog.dismiss();
                gotoProfileActivity();
            }

            @Override
            public void responseNetwork(String errorMsg) {
                Log.e("responseNetwork ", errorMsg);
                // On a network error the session stays: the dialog closes, a toast shows and the
                // user remains on this screen to retry.
                ToastUtil.showToast("Error de red. Revise su conexión");
                exitDialog.dismiss();
            }
        });
        assis.finish();
    }
    /**
     * Despite its name, this ends the session: it deletes local contacts, photos and document
     * files, resets the session keys in SpUtil, dismisses the logout sheet and replaces this
     * screen with LoginActivity.
     */
    public void gotoProfileActivity(){

        RealmManager.ContactsDao().removeAll();
        File file = new File(SpUtil.getInstance().getString("user_url_photo_deleted"));
        PhotoStUtils.deletePhoto(file, this);
        List<Photos> users = RealmManager.PhotoDao().getAll();
        // For each stored photo, the file is deleted before its Realm row is removed by id.
        for (Photos user : users) {
            File file2 = new File(user.getUrl());

            Log.e("FOTO ", String.valueOf(file2));

            PhotoStUtils.deletePhoto(file2, this);
            RealmManager.PhotoDao().removeFind(user.getPhotoId());

        }

        // Three locations are emptied: two folders under the shared Pictures directory and the
        // app-specific external "doc" directory.
        File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"com.jalravia.photos");
        File photoDirStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"Tracker");
        File pdfDirStorage = this.getExternalFilesDir("doc");

        recursiveDeleteAux(photoDir);
        borrarCarpetaFotos(photoDirStorage);
        recursiveDeletePdf(pdfDirStorage);

        // Limpieza de datos almacenados de configuración
        SpUtil.getInstance().putBoolean("is_login", false);
        SpUtil.getInstance().putBoolean("is_login_photo", false);
        SpUtil.getInstance().remove("banca_datatime_inicio");
        SpUtil.getInstance().remove("banca_datatime_ingresi");

        SpUtil.getInstance().remove("asistencia_info");
        SpUtil.getInstance().remove("user_info");
        SpUtil.getInstance().remove("user_photo_name");
        SpUtil.getInstance().remove("user_url_photo");
        SpUtil.getInstance().remove("checklist_cerrados");
        SpUtil.getInstance().remove("checklist_guid_temp");
        SpUtil.getInstance().remove("checklist_id_en_curso");
        SpUtil.getInstance().remove("checklist_name_en_curso");
        SpUtil.getInstance().remove("multiasistencia_user_name_temp");
        SpUtil.getInstance().remove("multiasistencia_url_photo_temp");
        SpUtil.getInstance().remove("multiasistencia_user_info_temp");
        SpUtil.getInstance().remove("historical_array");
        // Resetting this flag makes updateControl show the inactive state.
        SpUtil.getInstance().putBoolean("is_control_active", false);
        SpUtil.getInstance().remove("round_is_finalizada");

        // dialogMsj must already be set by showBottomSheetDialog, which starts every logout path
        // shown here.
        dialogMsj.dismiss();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish after startActivity removes this screen from the back stack, so Back from the
        // login screen does not return here.
        finish();
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    /**
     * When is_lock is true, which is also the default if the key is unset, the permission check
     * and password creation path runs. Otherwise the gesture unlock screen opens with this package
     * and an origin tag as extras.
     */
    public void gotoAppLock(){
        if(SpUtil.getInstance().getBoolean("is_lock", true)){
            showDialogA();
        }else {
            Intent intent = new Intent(this, GestureSelfUnlockActivity.class);
            intent.putExtra("lock_package_name", "com.jalravia.security");
            intent.putExtra("lock_from", "lock_from_lock_main_activity");
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        }
    }

    /* Inicio - Métodos para permiso */
    private void showDialogA() {
        // The permission dialog shows only when both LockUtil checks pass; otherwise the password
        // creation screen opens directly.
        if (!LockUtil.isStatAccessPermissionSet(this) && LockUtil.isNoOption(this)) {
            DialogPermission dialogPermission = new DialogPermission(this, "", "","");
            dialogPermission.show();
            dialogPermission.setOnClickListener(new DialogPermission.onClickListener() {
                @Override
                public void onClick() {
                    // The usage access settings action needs API 21 (Lollipop); on older versions
                    // the button does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivityForResult(intent, RESULT_ACTION_USAGE_ACCESS_SETTINGS);
                    }
                }
            });
        } else {
            gotoCreatePwdActivity();
        }
    }

    private void gotoCreatePwdActivity() {
        Intent intent = new Intent(this, CreatePwdActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    private void manageBlinkEffect() {
        // ArgbEvaluator blends the integer colors channel by channel, gray to white to gray.
        // Without it the ints would be interpolated as plain numbers and give unrelated colors.
        ObjectAnimator anim = ObjectAnimator.ofInt(btnPanic, "backgroundColor", getResources().getColor(R.color.ios_gray_text), Color.WHITE, getResources().getColor(R.color.ios_gray_text));
        anim.setDuration(1500);
        anim.setEvaluator(new ArgbEvaluator());
        // A repeat count of 2 plays the animation three times, 3 × 1500 = 4500 ms in all.
        anim.setRepeatCount(2);
        anim.start();
    }

    /* Inicio - Servicio hub azure */
    public void registerWithNotificationHubs()
    {
        // The registration service starts only when Play Services is usable; checkPlayServices
        // handles the other cases and may finish this screen.
        if (checkPlayServices()) {
            // Start IntentService to register with the notification hub.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    public boolean unregisterWithNotificationHubs()
    {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Stops the registration service; the return value is always true.
        stopService(intent);

        return true;
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A fixable problem shows the Play Services dialog and keeps the screen open. An
            // unsupported device gets a toast and this screen finishes. Either way, false keeps
            // the caller from starting the service.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.e("TA", "This device is not supported by Google Play Services.");
                ToastUtil.showToast("This device is not supported by Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }
    /* Fin - Servicio hub azure */
    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;

        // Each refresh flag is cleared before the lists are rebuilt, so one setting causes one
        // rebuild. If both flags are set, cargandoVista runs twice.
        if(SpUtil.getInstance().getBoolean("communicate_is_read")){
            SpUtil.getInstance().putBoolean("communicate_is_read", false);
            cargandoVista();
        }

        if(SpUtil.getInstance().getBoolean("round_is_read")){
            SpUtil.getInstance().putBoolean("round_is_read", false);
            cargandoVista();
        }

        // Runs on every start so the control panel reflects any marking time that changed while
        // the screen was hidden.
        updateControl();

    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    /**
     * Can be called from any thread; the list rebuild always runs on the main thread.
     */
    public void ToastNotify() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargandoVista();
            }
        });
    }

    /**
     * Same as ToastNotify, but it redraws only the control panel.
     */
    public void ControlNotify() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateControl();
            }
        });
    }

    /**
     * Draws one of three states. Control off: "INACTIVO" and a disabled panel. A marking due now,
     * according to ControlProgramacion.marcacionActiva: "ACTIVADO" and a tappable panel.
     * Otherwise: the time the next window opens, with the panel disabled. The off branch does not
     * reset the text or background colours, so they keep what an earlier call set.
     */
    public void updateControl(){
        if(!SpUtil.getInstance().getBoolean("is_control_active")){
            TxtControlHour.setVisibility(View.GONE);
            TxtControlFecha.setVisibility(View.GONE);
            TxtControlMin.setText("INACTIVO");
            lyControl.setEnabled(false);
        }else{
            // Actualizar
            if(ControlProgramacion.marcacionActiva(this)){
                TxtControlMin.setVisibility(View.VISIBLE);
                TxtControlMin.setText("ACTIVADO");
                TxtControlMin.setTextColor(getResources().getColor(R.color.white));
                TxtControlHour.setVisibility(View.GONE);
                TxtControlFecha.setVisibility(View.GONE);
                lyControl.setEnabled(true);
                lyControl.setBackgroundColor(getResources().getColor(R.color.btn_send_normal));
            }else{
                // No es control Activo
                Calendar calendarLimit = Calendar.getInstance();
                // The stored marking time in epoch milliseconds, moved back by the tolerance in
                // minutes, gives the earliest time to show.
                long milliLimit = SpUtil.getInstance().getLong("control_marcacion");
                calendarLimit.setTimeInMillis(milliLimit);
                // Example: a marking at 14:05 with a tolerance of 10 shows 13:55. Calendar carries
                // the hour and date back, so 00:03 with a tolerance of 10 shows 23:53 on the
                // previous day.
                calendarLimit.add(Calendar.MINUTE, - SpUtil.getInstance().getInt("control_tolerancia"));

                int minuto = calendarLimit.get(Calendar.MINUTE);
                int hora = calendarLimit.get(Calendar.HOUR_OF_DAY);

                String minutoString = String.valueOf(minuto);
                String horaString = String.valueOf(hora);

                // Zero padding gives two digits: 08:58 shows as "08:" and "58" rather than "8:"
                // and "58".
                minutoString = minuto < 10 ? "0"+minutoString : minutoString;
                horaString   = hora < 10 ? "0"+horaString : horaString;

                TxtControlHour.setText(String.valueOf(horaString + ":"));
                TxtControlHour.setVisibility(View.VISIBLE);
                TxtControlMin.setText(String.valueOf(minutoString));
                TxtControlMin.setTextColor(getResources().getColor(R.color.colorPrimary));
                TxtControlMin.setVisibility(View.VISIBLE);
                // The date of the adjusted time is shown too, since the window can fall on another
                // day.
                TxtControlFecha.setText(DateTimeUtils.dateIso(calendarLimit));
                TxtControlFecha.setVisibility(View.VISIBLE);
                lyControl.setEnabled(false);
                lyControl.setBackgroundColor(ProfileActivity.this.getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * value is shown as the message, and the user must type it back. The comparison ignores case.
     * A match schedules the next marking and closes the dialog. A mismatch turns the input red and
     * leaves the dialog open for another try. Cancel closes it without scheduling.
     */
    public void dialogoControl(final String value){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.popup_control_captcha, null);
        builder.setCancelable(false);
        final CustomTextView txtPopUpTitle = (CustomTextView) mView.findViewById(R.id.txtPopUpTitle);
        final CustomTextView txtPopUpMsg = (CustomTextView) mView.findViewById(R.id.txtPopUpMsg);
        final CustomTextView btnPopUpAceptar = (CustomTextView) mView.findViewById(R.id.btnPopUpAceptar);
        final CustomTextView btnPopUpCancelar = (CustomTextView) mView.findViewById(R.id.btnPopUpCancelar);

        final EditText edtCaptcha = (EditText) mView.findViewById(R.id.edtCaptcha);

        txtPopUpTitle.setText("Código de validación");
        txtPopUpMsg.setText(value);
        btnPopUpAceptar.setText("Validar");
        btnPopUpCancelar.setText("Cancelar");

        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        try {
            btnPopUpAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(value.equalsIgnoreCase(edtCaptcha.getText().toString())){
                        // The dialog does not call updateControl itself, so the panel keeps its
                        // current state until another refresh such as ControlNotify or onStart.
                        ControlProgramacion.crearSiguienteMarcacionPorUsuario();
                        dialog.dismiss();
                    }else{
                        edtCaptcha.setTextColor(Color.RED);
                    }

                }
            });

            btnPopUpCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file or directory tree bottom-up. Children are deleted through recursiveDelete
     * before the folder, because File.delete does not remove a directory that still has entries.
     * It returns false only when the path does not exist; otherwise it returns true whether or not
     * each delete succeeded.
     */
    public static boolean borrarCarpetaFotos(File dir) {

        if(!dir.exists())
            return false;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                recursiveDelete(file);
            }
        }
        dir.delete();
        return true;
    }

    /**
     * Same depth-first deletion and return rule as borrarCarpetaFotos, with children passed to
     * recursiveDelete.
     */
    public static boolean recursiveDeleteStorage(File dir) {

        if(!dir.exists())
            return false;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                recursiveDelete(file);
            }
        }
        dir.delete();
        return true;
    }

    /**
     * Recurses into itself rather than recursiveDelete, so nested folders are emptied the same way
     * before their parent is removed.
     */
    public static boolean recursiveDeleteAux(File dir) {

        if(!dir.exists())
            return false;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                recursiveDeleteAux(file);
            }
        }
        dir.delete();
        return true;
    }

    /**
     * Generic depth-first delete: entries are removed before their directory, and true means only
     * that the path existed.
     */
    public static boolean recursiveDelete(File dir) {

        if(!dir.exists())
            return false;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                recursiveDelete(file);
            }
        }
        dir.delete();
        return true;
    }

    /**
     * The same depth-first delete, used on the app's "doc" directory during logout.
     */
    public static boolean recursiveDeletePdf(File dir) {

        if(!dir.exists())
            return false;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                recursiveDeletePdf(file);
            }
        }
        dir.delete();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initData. The identity check keeps a newer instance that
        // has already stored itself in mainActivity from being cleared by an older one being
        // destroyed.
        RealmManager.close();
        if (mainActivity == this) {
            mainActivity = null;
        }
    }
}
