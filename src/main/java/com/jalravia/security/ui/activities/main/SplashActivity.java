/*
 * Shows a splash screen, then takes the user through runtime permissions and system settings
 * before sending them to scan, login or profile. initData restarts the lock service and alarm when
 * app lock is on, then runs a 3-second fade whose end listener picks the next step. showDialog
 * handles one missing setting at a time (usage access, battery optimisation, background data) by
 * opening the matching settings screen. onActivityResult and onRequestPermissionsResult call back
 * into showDialog, so the chain repeats until every check passes and gotoRegisterOrLoginActivity
 * runs. Denied usage access, background data or runtime permissions show a toast and finish the
 * activity.
 */
package com.jalravia.security.ui.activities.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.locations.Locator;
import com.jalravia.security.services.BackgroundManager;
import com.jalravia.security.services.LockService;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.ui.activities.registration.ScanActivity;
import com.jalravia.security.utils.AppUtils;
import com.jalravia.security.utils.BlockStatusBar;
import com.jalravia.security.utils.GpsUtils;
import com.jalravia.security.utils.LockUtil;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.DialogPermission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SplashActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult compares them with each other and
     * with GpsUtils.GPS_REQUEST, so none may share a value with another or the branches would mix.
     */
    private static final int RESULT_ACTION_USAGE_ACCESS_SETTINGS = 1;
    private static final int RESULT_ACTION_ACCESSIBILITY_SETTINGS = 3;
    private static final int RESULT_ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_SETTINGS = 4;
    private static final int RESULT_ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS = 5;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int RequestPermissionCode = 15;

    private ImageView mImgSplash;
    /**
     * Kept so onDestroy can detach and cancel it; null until initData runs and again after
     * onDestroy.
     */
    @Nullable
    private ObjectAnimator animator;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        AppUtils.hideStatusBar(getWindow(), true);
        mImgSplash = findViewById(R.id.img_splash);
        // These view animations are only visual; moving on from the splash is driven by the
        // ObjectAnimator set up in initData.
        StartAnimations();
    }

    @Override
    protected void initAction() {

    }

    @Override
    protected void initData() {
        // When app lock was left on, the lock service and its alarm start before the splash
        // decides anything, so they run even if the user never gets past this screen.
        if (SpUtil.getInstance().getBoolean("app_lock_state")) {
            BackgroundManager.getInstance().init(this).startService(LockService.class);
            BackgroundManager.getInstance().init(this).startAlarmManager();
        }
        // The 0.5 to 1 alpha fade over 3000 ms is the splash delay: nothing happens until its end
        // listener fires.
        animator = ObjectAnimator.ofFloat(mImgSplash, "alpha", 0.5f, 1f);
        animator.setDuration(3000);
        animator.start();
        // Adding the listener just after start still catches the end, because the end is reported
        // on a later frame of this thread.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // is_install defaults to true, so a device with no stored value takes the
                // permission path; only a stored false goes straight to routing.
                if (SpUtil.getInstance().getBoolean("is_install", true)) {
                    SpUtil.getInstance().putBoolean("lock_is_hide_line", true);

                    // Runtime permissions come first; once they are granted,
                    // onRequestPermissionsResult calls showDialog to start the settings steps.
                    if (!checkingPermissionIsEnabledOrNot()) {
                        RequestMultiplePermission();
                    } else {
                        showDialog();
                    }
                } else {
                    gotoRegisterOrLoginActivity();
                }
            }
        });
    }

    /**
     * Settings are checked in a fixed order, and only the first missing one gets a dialog. Each
     * click opens a system screen with its own request code, and onActivityResult calls back here.
     * For example, with usage access granted but battery optimisation still on, the second branch
     * shows. When nothing is missing, permissions are checked again and the user is routed on.
     */
    private void showDialog() {

        if (!LockUtil.isStatAccessPermissionSet(this) && LockUtil.isNoOption(this)) {

            DialogPermission dialogPermission = new DialogPermission(this,
                    "Android 5.0 o superior. Para el correcto funcionamiento de la aplicación otorgue el siguiente permiso.",
                    "Acceso al uso de Aplicaciones",
                    "El Acceso al uso de Aplicaciones permite a una aplicación controlar otras aplicaciones.");
            dialogPermission.show();
            dialogPermission.setOnClickListener(new DialogPermission.onClickListener() {
                @Override
                public void onClick() {
                    // Below API 21 the click starts no activity, so no result comes back to
                    // continue the chain.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivityForResult(intent, RESULT_ACTION_USAGE_ACCESS_SETTINGS);
                    }
                }
            });
        } else if (!LockUtil.isStatBatteryAccessPermissionSet(this) && LockUtil.isNoOptionBattery(this)) {

            DialogPermission dialogPermission = new DialogPermission(this,
                    "Android 5.0 o superior. Para el correcto funcionamiento de la aplicación otorgue el siguiente permiso.",
                    "Optimización de Batería",
                    "Esto ayudará a que la aplicación funcione de forma predeterminada.");
            dialogPermission.show();
            dialogPermission.setOnClickListener(new DialogPermission.onClickListener() {
                @Override
                public void onClick() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The package: URI asks the system about this app only, rather than
                        // opening the general battery list.
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, RESULT_ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_SETTINGS);
                    }
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SpUtil.getInstance().getBoolean("data_background")) {
            DialogPermission dialogPermission = new DialogPermission(this,
                    "Android 5.0 o superior. Para el correcto funcionamiento de la aplicación otorgue el siguiente permiso.",
                    "Restricción de Datos",
                    "Restricción de Datos ayuda a la aplicación a estar actualizada de forma predeterminada.");
            dialogPermission.show();
            dialogPermission.setOnClickListener(new DialogPermission.onClickListener() {
                @Override
                public void onClick() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, RESULT_ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                    }
                }
            });
        } else {
            // Every setting is in place; if runtime permissions were revoked meanwhile they are
            // requested again, otherwise the user is routed.
            if (!checkingPermissionIsEnabledOrNot()) {
                RequestMultiplePermission();
            } else {
                gotoRegisterOrLoginActivity();
            }
        }
    }

    /**
     * Tells the user GPS is off. The accept button is hidden and the cancel button relabelled, so
     * the one visible button dismisses the dialog and finishes the activity.
     */
    public void dialogoGps() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.popup_gps, null);
        // Not cancelable, so Back and taps outside cannot close it; the button is the only way
        // out.
        dialog.setCancelable(false);
        CustomTextView btnAceptar = (CustomTextView) view.findViewById(R.id.btnPopUpAceptar);
        CustomTextView btnCancelar = (CustomTextView) view.findViewById(R.id.btnPopUpCancelar);
        btnCancelar.setText("Aceptar");
        btnAceptar.setVisibility(View.GONE);


        dialog.setView(view);

        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        try {
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Results arrive from the settings screens and from GpsUtils.GPS_REQUEST. Every code except the
     * accessibility one also starts a GPS enable prompt in the final else, so one result can
     * trigger both a dialog step and a GPS check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result whose code is not GpsUtils.GPS_REQUEST shows the GPS notice only while GPS is off.
        if (resultCode == RESULT_OK) {
            // The GPS prompt succeeded: location is read and the permission and settings chain
            // resumes.
            if (requestCode == GpsUtils.GPS_REQUEST) {
                getGps();
                if (!checkingPermissionIsEnabledOrNot()) {
                    RequestMultiplePermission();
                } else {
                    showDialog();
                }
            } else if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                dialogoGps();
            }
        } else {

            // The GPS prompt was refused, which leads to the notice that finishes the activity.
            if (requestCode == GpsUtils.GPS_REQUEST) {
                dialogoGps();
            }
        }
        // Access is checked live here and resultCode is ignored; granted moves on to the next
        // setting, missing ends the splash.
        if (requestCode == RESULT_ACTION_USAGE_ACCESS_SETTINGS) {
            if (LockUtil.isStatAccessPermissionSet(this)) {
                showDialog();
            } else {
                ToastUtil.showToast("Permiso denegado");
                finish();
            }
        }
        // Checked only through showDialog: if optimisation is still on, the battery dialog appears
        // again.
        if (requestCode == RESULT_ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_SETTINGS) {
            showDialog();
        }
        if (requestCode == RESULT_ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS) {
            // Any status except RESTRICT_BACKGROUND_STATUS_ENABLED, such as whitelisted or
            // disabled, counts as granted and is stored; ENABLED means the user left the
            // restriction on.
            if (((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getRestrictBackgroundStatus()
                    != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                SpUtil.getInstance().putBoolean("data_background", true);
                showDialog();
            } else {
                ToastUtil.showToast("Permiso denegado");
                finish();
            }
        }
        if (requestCode == RESULT_ACTION_ACCESSIBILITY_SETTINGS) {
            if (checkingPermissionIsEnabledOrNot()) {
                // The GPS prompt only follows once every runtime permission is held; otherwise
                // they are requested again first.
                GpsUtils gpsUtils = new GpsUtils(this);
                gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {
                        if (isGPSEnable) {
                            getGps();
                        } else {
                            dialogoGps();
                        }
                    }
                });
            } else {
                RequestMultiplePermission();
            }
        } else {
            // This branch runs for every other request code, GpsUtils.GPS_REQUEST included, so a
            // GPS result also asks for GPS again. true reads the location and false shows the
            // finishing notice.
            GpsUtils gpsUtils = new GpsUtils(this);
            gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    if (isGPSEnable) {
                        getGps();
                    } else {
                        dialogoGps();
                    }
                }
            });
        }
    }

    /**
     * Without a stored is_registration the user goes to ScanActivity with a fade. A registered
     * user goes to LoginActivity, or to ProfileActivity when is_login is true. finish removes the
     * splash from the back stack either way.
     */
    private void gotoRegisterOrLoginActivity() {

        if (!SpUtil.getInstance().getBoolean("is_registration")) {
            startActivity(new Intent(SplashActivity.this, ScanActivity.class));
            finish();
            // Called right after startActivity and finish so the fade replaces the default
            // transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            Log.e("LOGIN SPLASH? ", String.valueOf(SpUtil.getInstance().getBoolean("is_login")));
            startActivity(!SpUtil.getInstance().getBoolean("is_login") ? new Intent(SplashActivity.this, LoginActivity.class)
                    : new Intent(SplashActivity.this, ProfileActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the fade ends, e.g. with Back, must not route or show dialogs from a
        // destroyed screen, so the end listener is dropped before cancelling.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = null;
    }

    // SPLASH
    private void StartAnimations() {
        // reset before start makes a loaded animation begin at its first frame. The single
        // translate instance is shared by the image and the text, so the two move in step.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();
        LinearLayout l = findViewById(R.id.lin_lay);
        l.clearAnimation();
        l.startAnimation(anim);

        Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.translate);
        anim1.reset();
        ImageView iv = findViewById(R.id.img_splash);
        TextView iv1 = findViewById(R.id.txt_splash);
        iv.clearAnimation();
        iv.startAnimation(anim1);
        iv1.clearAnimation();
        iv1.startAnimation(anim1);
    }

    //REQUEST PERMISSION
    private void RequestMultiplePermission() {
        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(this, new String[]
                {
                        ACCESS_FINE_LOCATION,
                        CAMERA,
                        WRITE_EXTERNAL_STORAGE,
                        CALL_PHONE,
                        READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                }, RequestPermissionCode);
    }

    /**
     * grantResults follow the order of the array in RequestMultiplePermission: 0 fine location, 1
     * camera, 2 write storage, 3 call phone, 4 read storage, 5 coarse location, 6 phone state.
     * Change both together. An empty array does nothing and leaves the splash on screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:

                if (grantResults.length > 0) {
                    boolean location = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean camera = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean storage_ = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean camera_phone = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean read_storage = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean course_lcoation = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean phone_state = grantResults[6] == PackageManager.PERMISSION_GRANTED;

                    // All seven must be granted; one denial shows a toast and ends the activity.
                    if (location && camera && storage_ && camera_phone && read_storage && course_lcoation && phone_state) {
                        showDialog();
                    } else {
                        ToastUtil.showToast("Permiso Denegados");
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Checks the same seven permissions that RequestMultiplePermission asks for, against the
     * application context; true only when every one is granted.
     */
    public boolean checkingPermissionIsEnabledOrNot() {
        int first_location = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION);
        int first_camera = ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA);
        int first_storage = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int first_phone = ContextCompat.checkSelfPermission(getApplicationContext(), CALL_PHONE);
        int first_read = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int first_phone_one = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        int first_phone_two = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

        return first_location == PackageManager.PERMISSION_GRANTED &&
                first_camera == PackageManager.PERMISSION_GRANTED &&
                first_storage == PackageManager.PERMISSION_GRANTED &&
                first_phone == PackageManager.PERMISSION_GRANTED &&
                first_read == PackageManager.PERMISSION_GRANTED &&
                first_phone_one == PackageManager.PERMISSION_GRANTED &&
                first_phone_two == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts a location request through Locator; the callback set here discards the Location it
     * receives.
     */
    public void getGps() {
        Locator locator = new Locator(this, true);
        locator.setOnDataListener(new Locator.DataInterface() {
            @Override
            public void responseData(Location location1) {
            }
        });
        locator.getLocation(this);
    }

    /**
     * Runs only when the window loses focus, for example when a system dialog or the notification
     * shade opens. locked_power sends ACTION_CLOSE_SYSTEM_DIALOGS, and locked_toolbar collapses
     * the status bar.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            if (SpUtil.getInstance().getBoolean("locked_power")) {
                Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeIntent);
            }
            if (SpUtil.getInstance().getBoolean("locked_toolbar")) {
                new BlockStatusBar(this, false).collapseNow();
            }
        }
    }

    /**
     * Returns the layout used for this screen.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

}
