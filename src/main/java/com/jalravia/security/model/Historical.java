package com.jalravia.security.model;

/**
 * An entry of "historical_array", as DataInOff.historical stores it: Type is "Control",
 * "Novedad" or "Visita"; State "1" valid, "0" not valid, "3" sent.
 */
public class Historical {

    private String Name;
    private String Type;
    private String Date;
    private String State;

    public String getName() {
        return Name;
    }

    public String getType() {
        return Type;
    }

    public String getDate() {
        return Date;
    }

    public String getState() {
        return State;
    }
}
