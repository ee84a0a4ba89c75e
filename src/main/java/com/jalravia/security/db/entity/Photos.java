/*
 * Defines a Realm-persisted photo entry, keyed by PhotoId, that pairs a Module label and a Name
 * with a Url string; it only stores and exposes these four fields.
 */
package com.jalravia.security.db.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Photos extends RealmObject {

    @PrimaryKey
    private String PhotoId;
    private String Module;
    private String Name;
    private String Url;

    public Photos(){}

    /**
     * All four values are stored as given with no validation, so a null or empty Url is accepted.
     */
    public Photos(String PhotoId, String Module, String Name, String Url) {
        this.PhotoId = PhotoId;
        this.Module = Module;
        this.Name = Name;
        this.Url = Url;
    }

    public String getPhotoId() {
        return PhotoId;
    }

    public void setPhotoId(String PhotoId) {
        this.PhotoId = PhotoId;
    }

    public String getModule() {
        return Module;
    }

    public void setModule(String Module) {
        this.Module = Module;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }
}
