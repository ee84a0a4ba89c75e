package com.jalravia.security.locations;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalravia.security.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;

import static com.jalravia.security.base.TrackerContants.ST_LAST_LOCATION;
import static com.jalravia.security.base.TrackerContants.ST_LOCATION_DATETIME_GPS;

/**
 * Gets the device position from the GPS and network providers and stores every fix in
 * "last_location" as {"Latitude","Longitude","Accuracy","Altitude"} (numbers), with the fix time
 * in ms under "location_datetime_gps".
 *
 * A request first takes the newest last-known location, when there is one, and stores and
 * delivers it at once; it then asks the enabled providers for one fresh fix, delivered on the main
 * thread when it arrives. The two-argument constructor starts a request itself, so building a
 * Locator is enough to refresh "last_location".
 */
public class Locator implements LocationListener {

    private DataInterface mListener;
    private LocationManager mLocationManager;
    // True when built right after the GPS check: the fresh fix is asked from the GPS provider,
    // or from the network when GPS is off. Otherwise every enabled provider is asked.
    private boolean mIsGps;
    private boolean mIsListening;
    private Location mLocation;

    public Locator() {
    }

    public Locator(Context context, boolean isGps) {
        this.mIsGps = isGps;
        request(context);
    }

    public void setOnDataListener(DataInterface listener) {
        this.mListener = listener;
    }

    /**
     * Delivers a position to the listener: the one this Locator already has, if any, and the
     * fresh fix of a request, which is started here unless one is already waiting.
     */
    public void getLocation(Context context) {
        if (mIsListening) {
            if (mLocation != null) deliver(mLocation);
            return;
        }
        request(context);
    }

    private void request(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        Location last = lastKnown();
        if (last != null) {
            onFix(last);
        }

        List<String> providers = new ArrayList<>();
        if (mIsGps && isEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        } else {
            if (isEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
            if (isEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        }
        for (String provider : providers) {
            mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            mIsListening = true;
        }
    }

    /**
     * The newest of the GPS and network last-known locations, or null.
     */
    private Location lastKnown() {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private boolean isEnabled(String provider) {
        return mLocationManager.isProviderEnabled(provider);
    }

    private void onFix(Location location) {
        mLocation = location;
        save(location);
        deliver(location);
    }

    private void deliver(Location location) {
        if (mListener != null) mListener.responseData(location);
    }

    private static void save(Location location) {
        JsonObject json = new JsonObject();
        json.addProperty("Latitude", location.getLatitude());
        json.addProperty("Longitude", location.getLongitude());
        json.addProperty("Accuracy", location.getAccuracy());
        json.addProperty("Altitude", location.getAltitude());
        SpUtil.getInstance().putString(ST_LAST_LOCATION, json.toString());
        SpUtil.getInstance().putLong(ST_LOCATION_DATETIME_GPS,
                location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
    }

    /**
     * The first fresh fix ends the request on every provider.
     */
    @Override
    public void onLocationChanged(Location location) {
        mIsListening = false;
        mLocationManager.removeUpdates(this);
        onFix(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public interface DataInterface {
        void responseData(Location location);
    }
}
