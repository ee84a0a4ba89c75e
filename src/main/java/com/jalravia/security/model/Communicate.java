package com.jalravia.security.model;

/**
 * A message of Communicate/List ("Data" array). Field names are the JSON keys.
 */
public class Communicate {

    private String CommunicateId;
    private String Name;
    private String Modified;

    public String getCommunicateId() {
        return CommunicateId;
    }

    public String getName() {
        return Name;
    }

    public String getModified() {
        return Modified;
    }
}
