/*
 * Runs a two-step sign-in screen. A credential is sent to the profile service, and the returned
 * JSON is stored under user_info. The screen then switches to an attendance step, where the user
 * takes a camera photo and presses continue to register attendance. Camera results are saved as
 * Photos records through RealmManager and compressed on a single worker thread; the compression
 * listener stores the photo path and sets is_login_photo, which the continue button requires. A
 * successful attendance call stores server parameters, starts several list requests and opens
 * ProfileActivity. Play Core in-app update checks run at view setup and on resume, and their
 * result arrives in the same onActivityResult as the camera's.
 */
package com.jalravia.security.ui.activities.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.AsistenciaResponse;
import com.jalravia.security.api.responses.ContactResponse;
import com.jalravia.security.api.responses.DocumentResponse;
import com.jalravia.security.api.responses.NoveltyResponse;
import com.jalravia.security.api.responses.ProfileResponse;
import com.jalravia.security.api.responses.RoundResponse;
import com.jalravia.security.api.responses.VisitResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Photos;
import com.jalravia.security.locations.Locator;
import com.jalravia.security.ui.activities.control.ControlProgramacion;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.utils.PhotoStUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.utils.photox.core.ImageCompressTask;
import com.jalravia.security.utils.photox.listener.IImageCompressTaskListener;
import com.jalravia.security.widget.CircleImageView;
import com.jalravia.security.widget.IOSDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener, so onClick tells the next, photo and continue buttons apart by
 * view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private CustomTextView TxtTitle, TxtSubtitle, TxtDescription, TxtMensaje;
    private IOSDialog validatingDialog, loggingInDialog, closingDialog, locationDialog;
    private LinearLayout BtnContinuar;
    private EditText EdtCredencial;
    private ImageView BtnNext;
    private ImageCompressTask imageCompressTask;
    /**
     * One thread, so compression tasks run one at a time in submission order. onDestroy shuts it
     * down and sets it to null.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
    Context mContext;
    private LinearLayout lyCredential;
    /**
     * Request code for the camera intent. It must differ from MY_REQUEST_CODE (108), because
     * onActivityResult tells the camera's answer from the update flow's by this code alone.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    private CircleImageView take_picture_image_view;

    AppUpdateManager appUpdateManager;
    static final int MY_REQUEST_CODE = 108;


    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Kept so the anonymous compression listener can hand a Context to Glide.
        mContext = this;
        BtnNext = findViewById(R.id.btn_next);
        EdtCredencial = findViewById(R.id.edt_credencial);
        TxtTitle = findViewById(R.id.txt_title_login);
        TxtSubtitle = findViewById(R.id.txt_sub_title_login);
        TxtDescription = findViewById(R.id.txt_description_login);
        TxtMensaje = findViewById(R.id.txt_mje);
        // The message, photo view and continue button start hidden, so only credential entry shows
        // until viewAsistencia reveals the attendance step.
        TxtMensaje.setVisibility(View.GONE);

        take_picture_image_view = findViewById(R.id.take_picture_image_view);
        take_picture_image_view.setVisibility(View.GONE);

        BtnContinuar = findViewById(R.id.ly_continuar);
        BtnContinuar.setVisibility(View.GONE);
        lyCredential = findViewById(R.id.lyCredential);

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(LoginActivity.this);

        // Checks whether an immediate update is available and starts it.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(result -> {
            // Both checks must pass: an update must be available and the immediate type allowed.
            // An available update that only allows the flexible type starts nothing here.
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            // Pass the info that is returned by 'getAppUpdateInfo()'.
                            result,
                            AppUpdateType.IMMEDIATE,
                            // The current activity making the update request.
                            LoginActivity.this,
                            // Include a request code to later monitor this update request.
                            MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Log.e("PRIME UPDATE TRY ", e.toString());
                }
            }
        });

        InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
            }
        };
        appUpdateManager.registerListener(listener);
        appUpdateManager.unregisterListener(listener);
    }

    @Override
    protected void initData() {
        // The four dialogs are built once and cannot be cancelled by the user. Each is shown
        // before a request or delay and dismissed in that request's callbacks.
        validatingDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("validando").setCancelable(false).build();
        loggingInDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("Ingresando").setCancelable(false).build();
        closingDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("Cerrando").setCancelable(false).build();
        locationDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("obteniendo localización").setCancelable(false).build();
    }

    @Override
    protected void initAction() {
        BtnNext.setOnClickListener(this);
        take_picture_image_view.setOnClickListener(this);
        BtnContinuar.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Text longer than 4 characters goes to the server; length 0 gives the empty-field
                // toast; lengths 1 to 4 give the invalid toast. For example "1234" (length 4) is
                // rejected without a request, and "12345" is sent. Spaces count toward the length.
                if (EdtCredencial.getText().length() > 4) {
                    obtenerPerfil(EdtCredencial.getText().toString());
                } else if (EdtCredencial.getText().length() == 0) {
                    ToastUtil.showToast("Campo vacío");
                } else {
                    ToastUtil.showToast("Credencial no válido");
                }
                break;
            case R.id.take_picture_image_view:
                try {
                    lanzarCamara();
                } catch (ClassCastException e) {
                }
                break;
            case R.id.ly_continuar:
                // Continue needs is_login_photo. In this class only the compression listener's
                // onComplete sets it true, while onBackPressed and the device-not-found reset set
                // it false, so a photo must finish compressing first.
                if (SpUtil.getInstance().getBoolean("is_login_photo")) {
                    registrarAsistencia();
                } else {
                    ToastUtil.showToast("No se detectó foto");
                }
                break;
        }
    }

    /**
     * Hides any earlier message, shows the validating dialog and calls responsePerfileApi. On
     * success the raw profile JSON is stored and the attendance step is shown; a failure and a
     * network error are handled alike: the dialog is dismissed and the message is shown in
     * TxtMensaje.
     */
    public void obtenerPerfil(String credencial) {
        Locator locator = new Locator(this, false);
        TxtMensaje.setVisibility(View.GONE);
        validatingDialog.show();
        ProfileResponse profileResponse = new ProfileResponse();
        profileResponse.setOnDataListener(new ProfileResponse.DataInterface() {
            @Override
            public void responseData(JsonObject response) {
                // Must be stored before viewAsistencia runs, because that method reads user_info
                // back from SpUtil instead of taking the response directly.
                SpUtil.getInstance().putString("user_info", response.toString());
                viewAsistencia();
                validatingDialog.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                Log.e("responseFailed ", message);
                validatingDialog.dismiss();
                TxtMensaje.setVisibility(View.VISIBLE);
                TxtMensaje.setText(message);
            }

            @Override
            public void responseNetwork(String message) {
                Log.e("responseNetwork ", message);
                validatingDialog.dismiss();
                TxtMensaje.setVisibility(View.VISIBLE);
                TxtMensaje.setText(message);
            }
        });
        profileResponse.responsePerfileApi(credencial);
    }

    /**
     * Switches the screen to the attendance step: it hides the credential entry, shows the photo
     * view and continue button, and greets the user by CompleteName. It is called after the
     * profile call and again after a camera photo. It always returns true.
     */
    public boolean viewAsistencia() {
        JsonParser parser = new JsonParser();
        // Requires user_info to hold a JSON object with a CompleteName string. Gson's get returns
        // null for an absent key, so getAsString would then throw.
        JsonObject user_info = parser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
        BtnContinuar.setVisibility(View.VISIBLE);
        TxtTitle.setText("Asistencia");
        TxtSubtitle.setText("Bienvenido, " + user_info.get("CompleteName").getAsString());
        TxtDescription.setText("Tómate una foto y luego dale clic en continuar");
        take_picture_image_view.setVisibility(View.VISIBLE);
        lyCredential.setVisibility(View.GONE);
        return true;
    }

    /**
     * Shows the logging-in dialog and calls asistenciOnly. On success it stores parameters and
     * routes by role; a failure shows the message and, for one server message, resets the session;
     * a network error only shows the message.
     */
    public void registrarAsistencia() {
        TxtMensaje.setVisibility(View.GONE);
        loggingInDialog.show();
        AsistenciaResponse asistenciaResponse = new AsistenciaResponse();
        asistenciaResponse.setOnDataListener(new AsistenciaResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonObject data) {
                JsonParser parser = new JsonParser();
                // Maps each Parameters entry's Code to a stored setting: 1 battery_level, 2
                // control_horario (string), 3 control_tolerancia, 4 location_intervalo, 5
                // control_is_vibration, 8 control_intervalo. Other codes are ignored. For example
                // {"Code":4,"Value":30} stores 30 under location_intervalo. Every entry needs both
                // Code and Value, and a repeated code overwrites the earlier value because entries
                // are written in array order.
                JsonArray array = data.get("Parameters").getAsJsonArray();
                for (JsonElement aux : array) {
                    JsonObject jsonObject = aux.getAsJsonObject();
                    if (jsonObject.get("Code").getAsInt() == 1) {
                        SpUtil.getInstance().putInt("battery_level", jsonObject.get("Value").getAsInt());
                    } else if (jsonObject.get("Code").getAsInt() == 2) {
                        SpUtil.getInstance().putString("control_horario", jsonObject.get("Value").getAsString());
                    } else if (jsonObject.get("Code").getAsInt() == 3) {
                        SpUtil.getInstance().putInt("control_tolerancia", jsonObject.get("Value").getAsInt());
                    } else if (jsonObject.get("Code").getAsInt() == 4) {
                        SpUtil.getInstance().putInt("location_intervalo", jsonObject.get("Value").getAsInt());
                    } else if (jsonObject.get("Code").getAsInt() == 5) {
                        SpUtil.getInstance().putInt("control_is_vibration", jsonObject.get("Value").getAsInt());
                    } else if (jsonObject.get("Code").getAsInt() == 8) {
                        SpUtil.getInstance().putInt("control_intervalo", jsonObject.get("Value").getAsInt());
                    }
                }

                // Role is compared case-insensitively. Guard runs
                // ControlProgramacion.horarioAlLogearse after the parameters above are stored, and
                // Supervisor sets is_control_active to false. Any other role shows a toast and
                // closes the screen without storing asistencia_info or opening the profile.
                JsonObject user = parser.parse(SpUtil.getInstance().getString("user_info")).getAsJsonObject();
                if (user.get("Role").getAsString().equalsIgnoreCase("Guard")) {
                    ControlProgramacion.horarioAlLogearse();
                } else if (user.get("Role").getAsString().equalsIgnoreCase("Supervisor")) {
                    SpUtil.getInstance().putBoolean("is_control_active", false);
                } else {
                    ToastUtil.showToast("Rol no admitido");
                    loggingInDialog.dismiss();
                    finish();
                    return;
                }
                // Order: store the attendance JSON, start the list requests, then open the profile
                // screen, which also finishes this activity.
                SpUtil.getInstance().putString("asistencia_info", data.toString());
                goToDescargar();
                gotoProfileActivity();
                loggingInDialog.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                Log.e("responseFailed ", message);
                loggingInDialog.dismiss();
                TxtMensaje.setVisibility(View.VISIBLE);
                TxtMensaje.setText(message);
                // Only this server Message (the part after " -AA- "), compared case-insensitively,
                // resets the session. After 3000 ms it clears the photo flag, deletes the stored
                // photo file, clears is_registration and closes the screen. Other failures only
                // show the message.
                if (message.replaceFirst("^.* -AA- ", "").equalsIgnoreCase("No se encuentra el dispositivo")) {
                    closingDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SpUtil.getInstance().putBoolean("is_login_photo", false);
                            File f = new File(SpUtil.getInstance().getString("user_url_photo"));
                            if (f.exists()) {
                                f.delete();
                            }
                            SpUtil.getInstance().putBoolean("is_registration", false);
                            closingDialog.dismiss();
                            finish();
                        }
                    }, 3000);
                }
            }

            @Override
            public void responseNetwork(String message) {
                loggingInDialog.dismiss();
                TxtMensaje.setVisibility(View.VISIBLE);
                TxtMensaje.setText(message);
            }
        });
        asistenciaResponse.asistenciOnly();
    }

    /**
     * Sets is_login true, replaces this screen with ProfileActivity and finishes it.
     * overridePendingTransition after startActivity and finish applies the fade to that switch.
     */
    public void gotoProfileActivity() {
        SpUtil.getInstance().putBoolean("is_login", true);
        startActivity(new Intent(LoginActivity.this, ProfileActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, clears the photo flag and deletes the stored photo
        // file, so a new attempt needs a new photo.
        super.onBackPressed();
        SpUtil.getInstance().putBoolean("is_login_photo", false);
        File f = new File(SpUtil.getInstance().getString("user_url_photo"));
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Fires the photo upload and the round, contact, novelty category, area and visit activity
     * requests one after another, and waits for none of them. It always returns true.
     */
    public boolean goToDescargar() {
        DocumentResponse documentResponse = new DocumentResponse();
        AsistenciaResponse asistenciaResponse = new AsistenciaResponse();
        asistenciaResponse.fotoOnly();
        RoundResponse jornalResponse = new RoundResponse();
        jornalResponse.getList(true);

        ContactResponse contactResponse = new ContactResponse();
        contactResponse.getList(true);

        NoveltyResponse noveltyResponse = new NoveltyResponse();
        noveltyResponse.getCategory(true);
        noveltyResponse.getAreas(true);
        VisitResponse visitResponse = new VisitResponse();
        visitResponse.getActivities(true);
        return true;
    }

    private void lanzarCamara()
    {
        // The photo is taken only if some activity can handle the capture intent and
        // PhotoStUtils.createImageFile returns a file. The camera writes to that file through a
        // FileProvider URI, whose authority string must match the provider declared for the app;
        // the result returns under REQUEST_TAKE_PHOTO. The log line below runs whether or not the
        // camera started.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                File photoFile = PhotoStUtils.createImageFile();
                if (photoFile != null) {
                    // Continue only if the File was successfully created
                    Uri photoURI = FileProvider.getUriForFile(this, "com.jalravia.security.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            } catch (IOException ex) {
            }
        }
        Log.e("PHOTO", "LANZAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Realm is opened on every result, and onDestroy closes it.
        RealmManager.open();
        PhotoStUtils photoStUtils = new PhotoStUtils(this);
        // Only the camera's answer names a file made for it; the update flow's answer names none.
        if (resultCode == RESULT_CANCELED && requestCode == REQUEST_TAKE_PHOTO) {
            Photos photo = new Photos();
            photo.setUrl(String.valueOf(photoStUtils.getPhotoName()));
            photo.setModule("Login");
            photo.setName("Login");
            Log.e("LOGIN PHOTO A", photo.toString());
            RealmManager.PhotoDao().save(photo);
        }

        // For the update flow, any result other than RESULT_OK shows the failure toast; for
        // example, a user who backs out of the immediate update returns RESULT_CANCELED.
        if(requestCode == MY_REQUEST_CODE){
            Log.e("MY_REQUEST_CODE ", "MY_REQUEST_CODE");
            if (resultCode != RESULT_OK) {
                Log.e("Update failed! code: ", String.valueOf(resultCode));
                ToastUtil.showLoginToast("Falló la actualización.");
            }
        }

        // Only REQUEST_TAKE_PHOTO records the photo and starts compression. The file at
        // user_url_photo_temp is compressed on the worker thread.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TAKE_PHOTO) {
            try {
                Photos photo = new Photos();
                photo.setUrl(String.valueOf(photoStUtils.getPhotoName()));
                photo.setModule("Login");
                photo.setName("Login");
                Log.e("LOGIN PHOTO ", photo.toString());
                RealmManager.PhotoDao().save(photo);

                switch (requestCode) {
                    case REQUEST_TAKE_PHOTO:
                        // The file read from user_url_photo_temp is compressed on the single
                        // worker thread, and the result comes back through
                        // iImageCompressTaskListener.
                        imageCompressTask = new ImageCompressTask(this, SpUtil.getInstance().getString("user_url_photo_temp"), iImageCompressTaskListener);
                        mExecutorService.execute(imageCompressTask);
                        // Shows the attendance step again once the camera returns, before
                        // compression completes.
                        viewAsistencia();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ERROR ", e.toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a running compression task finish but accepts no new ones.
        mExecutorService.shutdown();
        mExecutorService = null;
        imageCompressTask = null;
        RealmManager.close();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Takes the first compressed file, stores its path as user_url_photo and sets is_login_photo,
     * which allows continue. It then shows the photo in the circle view with the zoom_in
     * animation. onError only logs, so the photo flag keeps its earlier value.
     */
    private IImageCompressTaskListener iImageCompressTaskListener = new IImageCompressTaskListener() {
        @Override
        public void onComplete(List<File> compressed) {
            // Expects at least one file; get(0) on an empty list throws IndexOutOfBoundsException.
            File destination = compressed.get(0);
            Log.e("ImageCompressor", "New photo size ==> " + destination.length());//length is in bytes
            SpUtil.getInstance().putString("user_url_photo", destination.getPath());
            SpUtil.getInstance().putBoolean("is_login_photo", true);
            try {
                Glide.with(mContext)
                        .asBitmap()
                        .load(destination.getPath())
                        .transition(GenericTransitionOptions.with(R.anim.zoom_in))
                        .into(take_picture_image_view);
            } catch (Exception e) {
                Log.e(" GLIDE ", e.getMessage());
            }

        }

        @Override
        public void onError(Throwable error) {
            Log.wtf("ImageCompressor", "Error occurred", error);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts an immediate update that is already in progress, for example after the user
        // left the app during it. It uses the same MY_REQUEST_CODE, so its result is handled in
        // onActivityResult like the first request.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // If an in-app update is already running, resume the update.
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            LoginActivity.this,
                            MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Log.e("TRY UPDATE ", e.toString());
                }
            }
        });
    }
}
