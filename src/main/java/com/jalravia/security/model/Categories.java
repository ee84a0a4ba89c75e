package com.jalravia.security.model;

/**
 * A menu tile on the profile screen; the text is both the label and what the adapters match on.
 */
public class Categories {

    private String text;

    public Categories(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
