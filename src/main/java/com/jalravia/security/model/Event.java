package com.jalravia.security.model;

/**
 * An event of event/listSupervisor ("Data" array). Field names are the JSON keys. Device is
 * the phone number of the device that raised the event.
 */
public class Event {

    private String Client;
    private String Person;
    private String Type;
    private String Category;
    private String Hour;
    private String Date;
    private String Device;

    public String getClient() {
        return Client;
    }

    public String getPerson() {
        return Person;
    }

    public String getType() {
        return Type;
    }

    public String getCategory() {
        return Category;
    }

    public String getHour() {
        return Hour;
    }

    public String getDate() {
        return Date;
    }

    public String getDevice() {
        return Device;
    }
}
