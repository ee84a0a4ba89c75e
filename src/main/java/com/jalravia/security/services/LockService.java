package com.jalravia.security.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.jalravia.security.api.validationsend.TrackerValidation;
import com.jalravia.security.ui.activities.control.ControlProgramacion;
import com.jalravia.security.utils.SpUtil;

import static com.jalravia.security.base.TrackerContants.ST_IS_CONTROL_ACTIVE;

/**
 * Runs one background pass on every start (from the splash and from the BackgroundManager alarm):
 * the tracking checks of TrackerValidation and, while the time control is active, the sending of
 * missed control marks. A failing step is logged so the next start runs again.
 */
public class LockService extends Service {

    private static final String TAG = "LockService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            new TrackerValidation(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "TrackerValidation", e);
        }

        if (SpUtil.getInstance().getBoolean(ST_IS_CONTROL_ACTIVE)) {
            try {
                ControlProgramacion.verificarEnvio();
            } catch (RuntimeException e) {
                Log.e(TAG, "verificarEnvio", e);
            }
        }
        return START_STICKY;
    }
}
