package com.quasavo.lib.content;

/**
 * Holds only the email of the account whose password is reset, null until set.
 */
public class ResetPasswordBodyClass {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
