package com.jalravia.security.db.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

/**
 * A round as sent by Round/ListForSite. Field names are the JSON keys and the Realm query names.
 * Date_Inicio and Date_Fin are local only: the round's window, computed from HourStart and
 * HourEnd when the round is saved.
 */
public class Rounds extends RealmObject {

    @PrimaryKey
    private String RoundId;
    private String Name;
    private String Description;
    private String DateStart;
    private String DateEnd;
    /**
     * "HH:mm".
     */
    private String HourStart;
    private String HourEnd;
    private boolean Monday;
    private boolean Tuesday;
    private boolean Wednesday;
    private boolean Thursday;
    private boolean Friday;
    private boolean Saturday;
    private boolean Sunday;
    /**
     * True while the round is scheduled for today.
     */
    private boolean State;
    private Date Date_Inicio;
    private Date Date_Fin;

    public Rounds() {
    }

    public String getRoundId() {
        return RoundId;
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

    public String getDateStart() {
        return DateStart;
    }

    public void setDateStart(String DateStart) {
        this.DateStart = DateStart;
    }

    public String getDateEnd() {
        return DateEnd;
    }

    public void setDateEnd(String DateEnd) {
        this.DateEnd = DateEnd;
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

    public boolean isMonday() {
        return Monday;
    }

    public void setMonday(boolean Monday) {
        this.Monday = Monday;
    }

    public boolean isTuesday() {
        return Tuesday;
    }

    public void setTuesday(boolean Tuesday) {
        this.Tuesday = Tuesday;
    }

    public boolean isWednesday() {
        return Wednesday;
    }

    public void setWednesday(boolean Wednesday) {
        this.Wednesday = Wednesday;
    }

    public boolean isThursday() {
        return Thursday;
    }

    public void setThursday(boolean Thursday) {
        this.Thursday = Thursday;
    }

    public boolean isFriday() {
        return Friday;
    }

    public void setFriday(boolean Friday) {
        this.Friday = Friday;
    }

    public boolean isSaturday() {
        return Saturday;
    }

    public void setSaturday(boolean Saturday) {
        this.Saturday = Saturday;
    }

    public boolean isSunday() {
        return Sunday;
    }

    public void setSunday(boolean Sunday) {
        this.Sunday = Sunday;
    }

    public void setState(boolean State) {
        this.State = State;
    }

    public Date getDate_Inicio() {
        return Date_Inicio;
    }

    public void setDate_Inicio(Date Date_Inicio) {
        this.Date_Inicio = Date_Inicio;
    }

    public Date getDate_Fin() {
        return Date_Fin;
    }

    public void setDate_Fin(Date Date_Fin) {
        this.Date_Fin = Date_Fin;
    }

    // The window start: today at hourStart ("HH:mm"), seconds and millis zeroed.
    public Date toDateInicio(String hourStart) {
        return toDate(hourStart);
    }

    // The window end: today at hourEnd ("HH:mm"). When it falls before this round's HourStart the
    // window crosses midnight, so the end is on the next day, e.g. "22:00" to "06:00".
    public Date toDateFin(String hourEnd) {
        Date fin = toDate(hourEnd);
        if (getHourStart() != null && fin.before(toDate(getHourStart()))) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(fin);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            fin = cal.getTime();
        }
        return fin;
    }

    // Parses "HH:mm" into today's date at that time, as Points.toDate does.
    private Date toDate(String time) {
        String[] parts = time.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
