package com.quasavo.lib.content;

/**
 * Holds a single quasavo_id, named in the same snake_case form as the upload item fields.
 */
public class QuasavoIDBodyClass {
    private String quasavo_id;

    public String getQuasavo_id() {
        return quasavo_id;
    }

    public void setQuasavo_id(String quasavo_id) {
        this.quasavo_id = quasavo_id;
    }
}
