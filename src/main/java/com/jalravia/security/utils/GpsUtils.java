package com.jalravia.security.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Asks for the GPS to be switched on. When it is on, the listener hears true at once. When it is
 * off, the location settings screen is opened for result with GPS_REQUEST (1001); the activity
 * gets the answer in onActivityResult and the listener is not called.
 */
public class GpsUtils {

    public static final int GPS_REQUEST = 1001;

    private Context context;
    private LocationManager locationManager;

    public GpsUtils(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void turnGPSOn(onGpsListener onGpsListener) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onGpsListener.gpsStatus(true);
            return;
        }
        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST);
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
