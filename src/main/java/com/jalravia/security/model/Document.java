package com.jalravia.security.model;

/**
 * A document of Documentation/List ("Data" array). Field names are the JSON keys.
 */
public class Document {

    private String DocumentationId;
    private String Name;
    private String Company;

    public String getDocumentationId() {
        return DocumentationId;
    }

    public String getName() {
        return Name;
    }

    public String getCompany() {
        return Company;
    }
}
