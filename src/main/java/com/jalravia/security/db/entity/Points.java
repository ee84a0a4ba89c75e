/*
 * Defines a Realm-persisted checkpoint within a round, keyed by CheckPointId. It holds textual
 * start and end hours, matching Date fields, a state flag and a Realm list of Activities. toDate
 * turns an hours:minutes string such as HourStart into a Date on the current day, which can be
 * compared with the current time. Activities rows carry fields with the same names, CheckPointId
 * and RoundCheckPointDetailId.
 */
package com.jalravia.security.db.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

public class Points extends RealmObject {

    @PrimaryKey
    private String CheckPointId;
    private String RoundCheckPointDetailId;
    private String RoundId;
    private String Name;
    private String Description;
    private String DescriptionTotal;
    /**
     * These hours are kept as text, and toDate converts them using an hours:minutes form.
     */
    private String HourStart;
    private String HourEnd;
    private String Start;
    private String End;
    private Date Date_Start;
    private Date Date_End;
    private Boolean State;

    public Points() {
    }

    public Points(String CheckPointId, String RoundCheckPointDetailId, String RoundId, String Name, String Description, String DescriptionTotal, String HourStart, String HourEnd, String Start, String End, Date Date_Start, Date Date_End, Boolean State) {
        this.CheckPointId = CheckPointId;
        this.RoundCheckPointDetailId = RoundCheckPointDetailId;
        this.RoundId = RoundId;
        this.Name = Name;
        this.Description = Description;
        this.DescriptionTotal = DescriptionTotal;
        this.HourStart = HourStart;
        this.HourEnd = HourEnd;
        this.Start = Start;
        this.End = End;
        this.Date_Start = Date_Start;
        this.Date_End = Date_End;
        this.State = State;
    }

    public String getCheckPointId() {
        return CheckPointId;
    }

    public void setCheckPointId(String CheckPointId) {
        this.CheckPointId = CheckPointId;
    }

    public String getRoundCheckPointDetailId() {
        return RoundCheckPointDetailId;
    }

    public void setRoundCheckPointDetailId(String RoundCheckPointDetailId) {
        this.RoundCheckPointDetailId = RoundCheckPointDetailId;
    }

    public String getRoundId() {
        return RoundId;
    }

    public void setRoundId(String RoundId) {
        this.RoundId = RoundId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getDescriptionTotal() {
        return DescriptionTotal;
    }

    public void setDescriptionTotal(String DescriptionTotal) {
        this.DescriptionTotal = DescriptionTotal;
    }

    public String getHourStart() {
        return HourStart;
    }

    public void setHourStart(String HourStart) {
        this.HourStart = HourStart;
    }

    public String getHourEnd() {
        return HourEnd;
    }

    public void setHourEnd(String HourEnd) {
        this.HourEnd = HourEnd;
    }

    public String getStart() {
        return Start;
    }

    public void setStart(String Start) {
        this.Start = Start;
    }

    public String getEnd() {
        return End;
    }

    public void setEnd(String End) {
        this.End = End;
    }

    public Date getDate_Start() {
        return Date_Start;
    }

    public void setDate_Start(Date Date_Start) {
        this.Date_Start = Date_Start;
    }

    public Date getDate_End() {
        return Date_End;
    }

    public void setDate_End(Date Date_End) {
        this.Date_End = Date_End;
    }

    public Boolean getState() {
        return State;
    }

    public void setState(Boolean state) {
        State = state;
    }

    /**
     * Realm manages this list as links to Activities objects. On an unmanaged instance it stays
     * null until it is set, so check it before iterating.
     */
    public RealmList<Activities> activities;

    public RealmList<Activities> getActivities() {
        return activities;
    }

    public void setActivities(RealmList<Activities> activities) {
        this.activities = activities;
    }

    // Parses "HH:mm" into today's date at that time, seconds and millis zeroed.
    public Date toDate(String time){
        // A value with no colon gives a one-element array, so parts[1] throws
        // ArrayIndexOutOfBoundsException. Any third part, such as seconds, is ignored, and a null
        // time throws NullPointerException.
        String[] parts = time.split(":");
        // parseInt rejects spaces and non-digits with NumberFormatException; for example, " 8:30"
        // fails.
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);

        // The calendar starts from the current date and time in the default time zone, which is
        // why the result falls on today.
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range values roll over; for example, "25:10"
        // becomes 01:10 on the next day instead of failing.
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        // Zeroing seconds and milliseconds maps "07:30" to exactly 07:30:00.000, so two calls on
        // the same day give equal Dates.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date timeZero = new Date(cal.getTimeInMillis());
        return timeZero;
    }

}
