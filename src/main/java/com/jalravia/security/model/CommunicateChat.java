package com.jalravia.security.model;

/**
 * A comment of Communicate/ListComment ("Data" array). Field names are the JSON keys. UserImg is
 * the URL of the author's picture.
 */
public class CommunicateChat {

    private String UserName;
    public String Description;
    private String UserImg;

    public String getUserName() {
        return UserName;
    }

    public String getDescription() {
        return Description;
    }

    public String getUserImg() {
        return UserImg;
    }
}
