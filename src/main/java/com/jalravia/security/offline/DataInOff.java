/*
 * Queues records captured while offline by appending each JsonObject to a JSON array kept as a
 * string in SpUtil, with one key per record kind: location, control, round, visit, visit finish,
 * novelty, historical and bank. Every append method reads the stored string, parses it with Gson,
 * adds the object and writes the whole array back. When the stored string is empty, it starts a
 * fresh one-element array instead. controlRemove is the only method here that takes an entry out,
 * and SendData reads the same keys to decide whether anything is pending.
 */
package com.jalravia.security.offline;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.utils.SpUtil;

public class DataInOff {

    /**
     * A non-empty stored value must parse as a JSON array, since Gson throws on malformed text or
     * on any other element kind. Example: stored [{"a":1}] plus {"b":2} is written back as
     * [{"a":1},{"b":2}].
     */
    public  void  locationOff(JsonObject newUserJsonObject){

        if(!SpUtil.getInstance().getString("location_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray locationArray  = parser.parse(SpUtil.getInstance().getString("location_array_off")).getAsJsonArray();
            //insert element
            locationArray.add(newUserJsonObject);
            // The whole array is re-serialized and overwrites the key, so the stored value grows
            // with every queued record until entries are removed.
            SpUtil.getInstance().putString("location_array_off",locationArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("location_array_off",array.toString());
        }


    }

    /**
     * Same append pattern for control_array_off, which SendData.control later reads and passes
     * whole to ControlResponse.
     */
    public  void controlOff(JsonObject newUserJsonObject) {

        if(!SpUtil.getInstance().getString("control_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray controlArray  = parser.parse(SpUtil.getInstance().getString("control_array_off")).getAsJsonArray();
            //insert element
            controlArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("control_array_off",controlArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("control_array_off",array.toString());
        }

    }

    /**
     * Removes the first element of control_array_off that equals the given object, comparing JSON
     * content through Gson's JsonArray.remove. The stored string is parsed without an emptiness
     * check, so the key must already hold an array. If nothing matches, the array is written back
     * unchanged.
     */
    public  void controlRemove(JsonObject newUserJsonObject){

        Log.e("CONTROL REMOVE", newUserJsonObject.toString());

        JsonParser parser = new JsonParser();
        JsonArray controlArray  = parser.parse(SpUtil.getInstance().getString("control_array_off")).getAsJsonArray();
        //remove element
        controlArray.remove(newUserJsonObject);

        // Logs the argument rather than the updated array, so the entry shows which record was
        // targeted, not what remains.
        Log.e("CONTROL UPDATE", newUserJsonObject.toString());

        SpUtil.getInstance().putString("control_array_off",controlArray.toString());
    }


    /**
     * Append pattern for round_array_off, the key SendData.rondas checks.
     */
    public  void rondaOff(JsonObject newUserJsonObject){

        if(!SpUtil.getInstance().getString("round_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray rondaArray  = parser.parse(SpUtil.getInstance().getString("round_array_off")).getAsJsonArray();
            //insert element
            rondaArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("round_array_off",rondaArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("round_array_off",array.toString());
        }

    }

    public  void visitOff(JsonObject newUserJsonObject){
        if(!SpUtil.getInstance().getString("visit_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray visitArray  = parser.parse(SpUtil.getInstance().getString("visit_array_off")).getAsJsonArray();
            //insert element
            visitArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("visit_array_off",visitArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("visit_array_off",array.toString());
        }
    }

    /**
     * Uses its own key, visit_finish_array_off, so these records never mix with those in
     * visit_array_off.
     */
    public  void visitFinishOff(JsonObject newUserJsonObject){
        if(!SpUtil.getInstance().getString("visit_finish_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray visitArray  = parser.parse(SpUtil.getInstance().getString("visit_finish_array_off")).getAsJsonArray();
            //insert element
            visitArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("visit_finish_array_off",visitArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("visit_finish_array_off",array.toString());
        }
    }

    /**
     * Append pattern for novelty_array_off, checked by SendData.novedades.
     */
    public  void noveltyOff(JsonObject newUserJsonObject){

        if(!SpUtil.getInstance().getString("novelty_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray noveltyArray  = parser.parse(SpUtil.getInstance().getString("novelty_array_off")).getAsJsonArray();
            //insert element
            noveltyArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("novelty_array_off",noveltyArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("novelty_array_off",array.toString());
        }

    }

    /**
     * Unlike the other appenders, this method is static and needs no instance. It appends to
     * historical_array, which has no _off suffix, and returns true on every path because no branch
     * reports failure.
     */
    public static boolean historical(JsonObject newUserJsonObject){

        if(!SpUtil.getInstance().getString("historical_array").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray rondaArray  = parser.parse(SpUtil.getInstance().getString("historical_array")).getAsJsonArray();
            //insert element
            rondaArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("historical_array",rondaArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("historical_array",array.toString());
        }
        return true;

    }

    /**
     * Append pattern for banca_array_off, checked by SendData.banca.
     */
    public  void bancaOff(JsonObject newUserJsonObject){

        if(!SpUtil.getInstance().getString("banca_array_off").isEmpty()){

            JsonParser parser = new JsonParser();
            JsonArray bancaArray  = parser.parse(SpUtil.getInstance().getString("banca_array_off")).getAsJsonArray();
            //insert element
            bancaArray.add(newUserJsonObject);
            SpUtil.getInstance().putString("banca_array_off",bancaArray.toString());
        }
        else{
            JsonArray array = new JsonArray();
            array.add(newUserJsonObject);
            SpUtil.getInstance().putString("banca_array_off",array.toString());
        }

    }

}
