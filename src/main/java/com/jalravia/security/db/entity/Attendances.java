/*
 * Defines a Realm-persisted attendance record, keyed by AttendanceId, that holds a person's name,
 * company, Dni and a start timestamp; it is a plain data holder with constructors and accessors
 * only.
 */
package com.jalravia.security.db.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Attendances extends RealmObject {
    /**
     * Realm treats this as the unique key, so each attendance needs its own id.
     */
    @PrimaryKey
    private String AttendanceId;
    private String Name;
    private String CompanyName;
    private String Dni;
    /**
     * This is a full java.util.Date, so it keeps both the day and the time of day.
     */
    private Date DateInicio;

    /**
     * Realm requires this no-argument constructor to instantiate the objects it reads back.
     */
    public Attendances() {
    }

    public Attendances(String attendanceId, String name, String companyName, String dni, Date dateInicio) {
        this.AttendanceId = attendanceId;
        this.Name = name;
        this.CompanyName = companyName;
        this.Dni = dni;
        this.DateInicio = dateInicio;
    }

    public String getAttendanceId() {
        return AttendanceId;
    }

    public void setAttendanceId(String attendanceId) {
        AttendanceId = attendanceId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getDni() {
        return Dni;
    }

    public void setDni(String dni) {
        Dni = dni;
    }

    public Date getDateInicio() {
        return DateInicio;
    }

    public void setDateInicio(Date dateInicio) {
        DateInicio = dateInicio;
    }
}
