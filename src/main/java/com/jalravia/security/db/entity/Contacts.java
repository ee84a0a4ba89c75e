/*
 * Defines a Realm-persisted contact, keyed by ContactId, with a name, last name and phone number.
 */
package com.jalravia.security.db.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Contacts extends RealmObject {

    @PrimaryKey
    private String ContactId;
    private String Name;
    private String LastName;
    private String Phone;

    public Contacts(){}

    /**
     * This class has no setter for ContactId, so this constructor is its only assignment here, and
     * the value must be unique among stored contacts.
     */
    public Contacts(String ContactId, String Name, String LastName, String Phone) {
        this.ContactId = ContactId;
        this.Name = Name;
        this.LastName = LastName;
        this.Phone = Phone;
    }

    public String getContactId() {
        return ContactId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String LastName) {
        this.LastName = LastName;
    }

    /**
     * The phone is kept as free text with no format check.
     */
    public String getPhone() {
        return Phone;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }

}
