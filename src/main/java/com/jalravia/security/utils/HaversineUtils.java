package com.jalravia.security.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static com.jalravia.security.base.TrackerContants.ST_ASISTENCIA_INFO;

/**
 * Geofence of the guard's site. The site point and radius come from the attendance answer stored
 * at login ("asistencia_info"): "Latitude" and "Longitude" in degrees and "Radius" in metres.
 */
public class HaversineUtils {

    private static final double EARTH_RADIUS_M = 6371000d;

    /**
     * True when the position lies within the site's radius. When no site point or radius is
     * stored there is no zone to leave, so every position counts as inside.
     */
    public static boolean indoor(double latitude, double longitude) {
        JsonElement element = new JsonParser().parse(SpUtil.getInstance().getString(ST_ASISTENCIA_INFO));
        if (!element.isJsonObject()) return true;
        JsonObject asistencia = element.getAsJsonObject();
        if (!hasNumber(asistencia, "Latitude") || !hasNumber(asistencia, "Longitude") || !hasNumber(asistencia, "Radius")) {
            return true;
        }
        double siteLatitude = asistencia.get("Latitude").getAsDouble();
        double siteLongitude = asistencia.get("Longitude").getAsDouble();
        double radius = asistencia.get("Radius").getAsDouble();
        return distance(latitude, longitude, siteLatitude, siteLongitude) <= radius;
    }

    /**
     * Great-circle distance in metres.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean hasNumber(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive();
    }
}
