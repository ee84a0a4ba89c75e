/*
 * Holds a person's name and company for multi-attendance, exposed only through two getters.
 */
package com.jalravia.security.model;

/**
 * A person registered through multi-attendance.
 */
public class Multiattendance {

    private String Name;
    private String CompanyName;

    public String getName() {
        return Name;
    }

    public String getCompanyName() {
        return CompanyName;
    }
}
