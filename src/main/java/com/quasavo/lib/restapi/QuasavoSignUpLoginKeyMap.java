/*
 * Collects sign-up or login fields through a chained builder and fixes them into an object. Each
 * setter stores one value and returns the same builder, and build() hands the builder to the
 * constructor. Any field that was never set stays null.
 */
package com.quasavo.lib.restapi;

public class QuasavoSignUpLoginKeyMap {
    private String first_name, last_name;
    private String email;
    private String password;

    /**
     * Reads the builder's private fields directly, which the nesting allows. The references are
     * copied at this point, so a later setter call on the builder does not change an object that
     * was already built.
     */
    public QuasavoSignUpLoginKeyMap(QuasavoSignUpLoginKeyMapBuilder builder) {
        this.first_name = builder.first_name;
        this.last_name = builder.last_name;
        this.email = builder.email;
        this.password = builder.password;
    }

    public static class QuasavoSignUpLoginKeyMapBuilder {
        private String first_name, last_name;
        private String email;
        private String password;

        public QuasavoSignUpLoginKeyMapBuilder setFirstName(String name) {
            this.first_name = name;
            return this;
        }

        public QuasavoSignUpLoginKeyMapBuilder setLastName(String name) {
            this.last_name = name;
            return this;
        }

        public QuasavoSignUpLoginKeyMapBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public QuasavoSignUpLoginKeyMapBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public QuasavoSignUpLoginKeyMap build() {
            return new QuasavoSignUpLoginKeyMap(this);
        }
    }


}
