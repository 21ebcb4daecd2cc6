/*
 * Collects OOBE request parameters through a fluent builder. Each setter on OobeRequestKeyBuilder
 * stores one value and returns the builder, so calls can be chained. build() then copies every
 * builder field into a new OobeRequestKeyMap. Fields that are never set stay null, so an omitted
 * value can be told apart from an empty one. The built object holds its own copies of the field
 * references, so setter calls made after build() do not change maps that were already built.
 */
package com.quasavo.lib.restapi;

/**
 * This is OOBE request key map, which can save bunch of params packed together with builder
 */

public class OobeRequestKeyMap {
    private String quasavo_id= null;
    private String public_key = null;
    private String quasavo_name = null;
    private String secret_string= null;
    /**
     * grant is a boxed Boolean so that it stays null until setGrant is called; a plain boolean
     * would default to false and hide whether a value was ever given.
     */
    private Boolean grant = null;
    private String email = null;
    private String password = null;
    private String first_name = null;
    private String last_name = null;
    private String version =null;

    /**
     * Copies every field from the builder at the moment build() runs; because Strings are
     * immutable, reassigning builder fields afterwards leaves this object unchanged.
     */
    public OobeRequestKeyMap(OobeRequestKeyBuilder builder){
        this.quasavo_id = builder.quasavo_id;
        this.public_key = builder.public_key;
        this.quasavo_name = builder.quasavo_name;
        this.secret_string = builder.secret_string;
        this.grant = builder.grant;
        this.email = builder.email;
        this.password = builder.password;
        this.first_name = builder.first_name;
        this.last_name = builder.last_name;
        this.version = builder.version;
    }


    public static class OobeRequestKeyBuilder {
        private String quasavo_id= null;
        private String public_key = null;
        private String quasavo_name =null;
        private String secret_string= null;
        private Boolean grant = null;
        private String email = null;
        private String password = null;
        private String first_name = null;
        private String last_name = null;
        private String version =null;

        public OobeRequestKeyBuilder(){}

        public OobeRequestKeyBuilder setQuasavoId(String quasavo_id){
            this.quasavo_id = quasavo_id;
            return this;
        }
        public OobeRequestKeyBuilder setPublicKey(String public_key){
            this.public_key = public_key;
            return this;
        }
        public OobeRequestKeyBuilder setQuasavoName(String quasavo_name){
            this.quasavo_name = quasavo_name;
            return this;
        }
        public OobeRequestKeyBuilder setSecretString(String secret_string){
            this.secret_string = secret_string;
            return this;
        }
        /**
         * Takes a primitive boolean, which autoboxes into the Boolean field, so after this call
         * the field holds true or false and can no longer be reset to null.
         */
        public OobeRequestKeyBuilder setGrant(boolean grant){
            this.grant = grant;
            return this;
        }
        public OobeRequestKeyBuilder setEmail(String email){
            this.email = email;
            return this;
        }
        public OobeRequestKeyBuilder setPassword(String password){
            this.password = password;
            return this;
        }
        public OobeRequestKeyBuilder setFirstName(String first_name){
            this.first_name = first_name;
            return this;
        }
        public OobeRequestKeyBuilder setLastName(String last_name){
            this.last_name = last_name;
            return this;
        }    public OobeRequestKeyBuilder setQuasavoVersion(String version){
            this.version = version;
            return this;
        }

        public OobeRequestKeyMap build() {
            return new OobeRequestKeyMap(this);
        }
    }
}
