package com.quasavo.lib.content;

/**
 * Holds only the quasavo id, which is null until set.
 */
public class JoinStreamBodyClass {
    private String quasavo_id;

    public String getQuasavo_id() {
        return quasavo_id;
    }

    public void setQuasavo_id(String quasavo_id) {
        this.quasavo_id = quasavo_id;
    }
}
