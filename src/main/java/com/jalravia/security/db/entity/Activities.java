/*
 * Defines a Realm-persisted activity row, uniquely keyed by CheckPointActivityId. It holds the ids
 * of its checkpoint and round detail. It also holds copies of the checkpoint's name and
 * description, so those can be read from the activity alone. Points reaches these rows through its
 * activities list, and the class has no logic beyond field access.
 */
package com.jalravia.security.db.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Activities extends RealmObject {

    /**
     * Realm enforces uniqueness on this key, so storing two activities with the same id is not
     * possible as separate rows.
     */
    @PrimaryKey
    private String CheckPointActivityId;
    private String CheckPointId;
    private String RoundCheckPointDetailId;
    private String Name;
    private String CheckPointName;
    private String CheckPointDescription;
    /**
     * This is a boxed Boolean, so it may be null, and unboxing it directly in a condition would
     * throw NullPointerException.
     */
    private Boolean State;

    /**
     * Realm needs this public no-argument constructor to create instances when it reads rows back.
     */
    public Activities() {
    }

    /**
     * The second parameter shares the field's name, which is why the assignment below needs this.
     * to reach the field.
     */
    public Activities(String checkPointActivityId, String CheckPointId, String roundCheckPointDetailId, String name, String checkPointName, String checkPointDescription, Boolean state) {
        this.CheckPointActivityId = checkPointActivityId;
        this.CheckPointId = CheckPointId;
        this.RoundCheckPointDetailId = roundCheckPointDetailId;
        this.Name = name;
        this.CheckPointName = checkPointName;
        this.CheckPointDescription = checkPointDescription;
        this.State = state;
    }


    public String getCheckPointActivityId() {
        return CheckPointActivityId;
    }

    public void setCheckPointActivityId(String CheckPointActivityId) {
        this.CheckPointActivityId = CheckPointActivityId;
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

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }


    public String getCheckPointName() {
        return CheckPointName;
    }

    public void setCheckPointName(String CheckPointName) {
        this.CheckPointName = CheckPointName;
    }


    public String getCheckPointDescription() {
        return CheckPointDescription;
    }

    public void setCheckPointDescription(String CheckPointDescription) {
        this.CheckPointDescription = CheckPointDescription;
    }

    public Boolean getState() {
        return State;
    }

    public void setState(Boolean state) {
        State = state;
    }

}
