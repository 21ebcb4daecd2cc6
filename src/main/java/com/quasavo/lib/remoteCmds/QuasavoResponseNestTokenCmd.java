/*
 * Answers the mobile side with a token and its expiry under QUASAVO_RESPONSE_NEST_TOKEN, using the
 * same "nest_auth_token" and "nest_auth_expires_in" keys as MobileUpdateNestTokenCmd. The Builder
 * fills both values through its setters or fromJSON, the constructor copies them, and save writes
 * them back under those keys.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to response nest token to mobile
 */
public class QuasavoResponseNestTokenCmd extends BaseCommand {
    private String token;
    /**
     * Boxed, so it stays null until a setter or fromJSON runs; getExpiresIn unboxes it to a long.
     */
    private Long expiresIn;
    public QuasavoResponseNestTokenCmd(Builder builder) {
        super(builder);
        this.token = builder.token;
        this.expiresIn = builder.expiresIn;
    }

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_NEST_TOKEN.getType();
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getToken() {
        return token;
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        String KEY_NEST_TOKEN = "nest_auth_token";
        jsonInfo.put(KEY_NEST_TOKEN, token);
        String KEY_NEST_EXPIRES = "nest_auth_expires_in";
        jsonInfo.put(KEY_NEST_EXPIRES, expiresIn);
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseNestTokenCmd> {

        private String token;
        private Long expiresIn;
        public Builder() {
        }

        @Override
        public QuasavoResponseNestTokenCmd build() {
            return new QuasavoResponseNestTokenCmd(this);
        }

        @Override
        public QuasavoResponseNestTokenCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_NEST_TOKEN = "nest_auth_token";
            // Missing keys fall back to an empty token and 0 expiry, so after fromJSON neither
            // field is null; {"nest_auth_expires_in":3600} gives token "" and expiresIn 3600.
            if(jsonObject.has(KEY_NEST_TOKEN)) {
                setAuthToken(jsonObject.optString(KEY_NEST_TOKEN));
            }
            else {
                setAuthToken("");
            }
            String KEY_NEST_EXPIRES = "nest_auth_expires_in";
            if(jsonObject.has(KEY_NEST_EXPIRES)) {
                setAuthExpiresIn(jsonObject.optLong(KEY_NEST_EXPIRES));
            }
            else {
                setAuthExpiresIn(0L);
            }
            return build();
        }

        public Builder setAuthToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Takes a primitive long, which autoboxes into the Long field.
         */
        public Builder setAuthExpiresIn(long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }
    }
}
