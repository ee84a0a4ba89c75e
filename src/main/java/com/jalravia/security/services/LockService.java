package com.jalravia.security.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalravia.security.api.validationsend.TrackerValidation;
import com.jalravia.security.ui.activities.control.ControlProgramacion;
import com.jalravia.security.utils.SpUtil;

import static com.jalravia.security.base.TrackerContants.ST_IS_CONTROL_ACTIVE;

/**
 * Runs one background pass on every start (from the splash and from the BackgroundManager alarm):
 * the tracking checks of TrackerValidation and, while the time control is active, the sending of
 * missed control marks.
 */
public class LockService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new TrackerValidation(this);

        if (SpUtil.getInstance().getBoolean(ST_IS_CONTROL_ACTIVE)) {
            ControlProgramacion.verificarEnvio();
        }
        return START_STICKY;
    }
}
