/*
 * Collects the phone number during registration and registers the device with it. A tap on the
 * next button checks the length, and registrarDevice calls DeviceResponse behind a modal dialog.
 * On success the returned Id and the number are saved in SpUtil, and then gotoLoginActivity
 * creates the notification channel, marks registration as done and replaces this screen with
 * LoginActivity. On failure the user stays here and sees the server or network message.
 */
package com.jalravia.security.ui.activities.registration;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.DeviceResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

public class NumberActivity extends BaseActivity implements View.OnClickListener {

    private ImageView BtnNext;
    private EditText EdtNumber;
    private TextView TxtMensaje;
    private IOSDialog dialog;
    private Context mContext;

    /**
     * Used as the user-visible channel name in gotoLoginActivity.
     */
    public static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Activar Security Tracker";

    @Override
    public int getLayoutId() {
        return R.layout.activity_number;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        BtnNext =  findViewById(R.id.btn_next);
        EdtNumber =  findViewById(R.id.edt_number);
        TxtMensaje =  findViewById(R.id.txt_mje);
        TxtMensaje.setVisibility(View.GONE);
        // Kept so the click handler can pass the activity as the Context that DeviceResponse
        // takes.
        mContext = this;
    }

    @Override
    protected void initData() {

        // Non-cancelable, so the user can't dismiss it while the request runs; each callback
        // dismisses it.
        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("Registrando")
                .setCancelable(false).build();
    }

    @Override
    protected void initAction() {
        BtnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View view) {
        if (view.getId() == R.id.btn_next) {
            // Nine or more characters go to registration. An empty field shows a toast, and a
            // shorter non-empty entry turns the text red.
            if(EdtNumber.getText().length() >= 9){
                registrarDevice(mContext, EdtNumber.getText().toString());
            }else {
                if (EdtNumber.getText().length() == 0) {
                    ToastUtil.showToast("Ingrese número");
                } else if (EdtNumber.getText().length() > 9) {
                    ToastUtil.showToast("Ingrese un número válido");
                } else {
                    EdtNumber.setTextColor(Color.RED);
                }
            }
        }
    }

    public void registrarDevice(Context context, String number) {
        dialog.show();
        DeviceResponse deviceResponse = new DeviceResponse();
        deviceResponse.setOnDataListener(new DeviceResponse.DataInterface() {
            @Override
            public void responseData(JsonObject object) {
                Log.e("responseData ", String.valueOf(object));
                // Expects the response object to carry a string Id, stored as device_id. The
                // number, as typed, is stored as is_number.
                SpUtil.getInstance().putString("device_id", object.get("Id").getAsString());
                SpUtil.getInstance().putString("is_number", number);
                dialog.dismiss();
                gotoLoginActivity();
            }

            @Override
            public void responseFailed(String response) {
                Log.e("responseFailed ", response);
                dialog.dismiss();
                // The message stays visible until another response replaces its text.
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
        deviceResponse.responseDeviceApi(context, number);
    }

    private void gotoLoginActivity() {

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = NOTIFICATION_CHANNEL_DESCRIPTION;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The first value is the wait before vibrating; the values after it alternate between
            // on and off durations in milliseconds.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

        // Set only once the channel exists and just before leaving, which marks this flow as
        // completed.
        SpUtil.getInstance().putBoolean("is_registration", true);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back from LoginActivity does not
        // return here.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
