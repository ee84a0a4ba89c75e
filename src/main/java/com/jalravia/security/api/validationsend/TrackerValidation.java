/*
 * Runs one pass of background work each time it is constructed: it creates a Locator, seeds stored
 * defaults, may build a LocationResponse, runs the logged-in and Guard-only calls, then tries the
 * SendData senders in order. Each logged-in step has its own catch, so a throw in one does not
 * skip the rest.
 */
package com.jalravia.security.api.validationsend;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.api.responses.LocationResponse;
import com.jalravia.security.locations.Locator;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.TrackerCalculationUtils;

import static com.jalravia.security.base.TrackerContants.*;

public class TrackerValidation {

    public TrackerValidation(Context context) {

        new Locator(context, false);

        if(!SpUtil.getInstance().getBoolean(ST_IS_LOGIN)){
            // Rewritten on every pass while logged out, replacing any stored interval with 3.
            SpUtil.getInstance().putInt(ST_LOCATION_INTEVALO, 3);
        }

        if(SpUtil.getInstance().getLong(ST_LOCATION_DATETIME) == 0){
            // Runs only while the stored value reads 0, so later passes keep whatever value is
            // stored.
            SpUtil.getInstance().putLong(ST_LOCATION_DATETIME, System.currentTimeMillis()-5000);
        }

        if (TrackerCalculationUtils.sendLocation()){
            new LocationResponse(context, false);
        }

        if (SpUtil.getInstance().getBoolean(ST_IS_LOGIN)){

            try{
                TrackerCalculationUtils.sendBateria(context);
            }catch (Exception e){}

            try{
                TrackerCalculationUtils.verificarSim(context);
            }catch (Exception e){}


            try{
                // A missing or malformed user JSON, or one without Role, throws and is swallowed
                // here, so the Guard-only calls are skipped.
                JsonObject mObject = new JsonParser().parse(SpUtil.getInstance().getString(ST_USER_INFO)).getAsJsonObject();

                String mRole = mObject.get("Role").getAsString();

                if (mRole.equalsIgnoreCase("Guard")){
                    TrackerCalculationUtils.notificacionRonda(context);
                    TrackerCalculationUtils.sendZona();
                }
            }catch (Exception e){}
        }

        // Send pending offline data, one kind per pass
        if (SendData.banca()) return;

        if (SendData.novedades()) return;

        // A true return ends the constructor: if novedades() returns true, rondas, control and
        // location wait for a later construction.
        if (SendData.rondas()) return;

        if (SendData.control()) return;

        if (SendData.location(context)) return;

    }
}
