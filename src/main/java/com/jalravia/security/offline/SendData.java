/*
 * Checks each offline queue that DataInOff fills and, when a queue holds at least one entry, hands
 * off to the matching response class. Each method returns false for an empty stored string or an
 * empty parsed array and true otherwise. So true means entries were pending and the response
 * object was invoked, not that sending succeeded. The methods are static and independent, so
 * callers choose which queues to flush and in what order.
 */
package com.jalravia.security.offline;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jalravia.security.api.responses.BankResponse;
import com.jalravia.security.api.responses.ControlResponse;
import com.jalravia.security.api.responses.LocationResponse;
import com.jalravia.security.api.responses.NoveltyResponse;
import com.jalravia.security.api.responses.RoundResponse;
import com.jalravia.security.utils.SpUtil;

/**
 * Sends the data stored while offline, if any is pending.
 */
public class SendData {

    public static boolean location(Context context) {

        // The string check comes first so an empty value is never handed to the parser. A stored
        // "[]" passes it and is caught by the size check below.
        if(SpUtil.getInstance().getString("location_array_off").isEmpty()){return false;}

        //obtenemos los datos de la data array location
        JsonParser parser = new JsonParser();
        JsonArray locationArray  = parser.parse(SpUtil.getInstance().getString("location_array_off")).getAsJsonArray();

        if(locationArray.size() == 0){return false;}

        // Only the constructor is invoked, with the context and true, and the result returned
        // below depends only on the two checks above.
        LocationResponse mLocationResponse = new LocationResponse(context,true);

        return true;

    }



    public static boolean novedades() {

        if(SpUtil.getInstance().getString("novelty_array_off").isEmpty()){return false;}

        JsonParser parser = new JsonParser();
        JsonArray array  = parser.parse(SpUtil.getInstance().getString("novelty_array_off")).getAsJsonArray();

        if(array.size() == 0){return false;}
        Log.e("NOVEDAD SIZE ", String.valueOf(array.size()));

        // The three empty strings and true are passed as given, and the queued entries themselves
        // are not passed in.
        NoveltyResponse mNoveltyResponse = new NoveltyResponse();
        mNoveltyResponse.createNovedad("","","",true);

        return true;

    }


    public static boolean rondas() {
        if(SpUtil.getInstance().getString("round_array_off").isEmpty()){return false;}

        JsonParser parser = new JsonParser();
        JsonArray array  = parser.parse(SpUtil.getInstance().getString("round_array_off")).getAsJsonArray();
        if(array.size() == 0){return false;}
        Log.e("RONDAS SIZE ", String.valueOf(array.size()));

        RoundResponse mRoundResponse = new RoundResponse();
        mRoundResponse.createRondaSync();
        return true;

    }

    public static boolean control(){

        if(SpUtil.getInstance().getString("control_array_off").isEmpty()){return false;}
        JsonParser parser = new JsonParser();
        JsonArray controlArray  = parser.parse(SpUtil.getInstance().getString("control_array_off")).getAsJsonArray();
        if(controlArray.size() == 0){return false;}
        Log.e("SendData CONTROL SIZE ", String.valueOf(controlArray.size()));

        ControlResponse mControlResponse = new ControlResponse();
        // Unlike the other methods, this one passes the parsed array itself, so ControlResponse
        // receives exactly the entries counted above.
        mControlResponse.createOff(controlArray);

        return true;
    }



    public static boolean banca(){

        if(SpUtil.getInstance().getString("banca_array_off").isEmpty()){return false;}

        JsonParser parser = new JsonParser();
        JsonArray bancaArray  = parser.parse(SpUtil.getInstance().getString("banca_array_off")).getAsJsonArray();
        if(bancaArray.size() == 0){return false;}
        Log.e("BANCA SIZE ", String.valueOf(bancaArray.size()));

        BankResponse bankResponse = new BankResponse();
        // Called with false and true, while bancaArray serves only the size check and the log
        // line.
        bankResponse.create(false,true);

        return true;

    }

}
