package com.jalravia.security.model;

/**
 * A checklist of Checklist/ListForSite ("Data" array). Field names are the JSON keys. The
 * questions ("CheckListQuestions") are read from the raw JSON, not through this class.
 */
public class Checklist {

    private String CheckListId;
    private String Name;
    /**
     * Optional in the JSON; empty when absent, because the adapter's filter lower-cases it.
     */
    private String Estado = "";

    public String getCheckListId() {
        return CheckListId;
    }

    public String getName() {
        return Name;
    }

    public String getEstado() {
        return Estado;
    }
}
