/*
 * Carries a token and its expiry from the mobile side under the MOBILE_UPDATE_NEST_TOKEN code. The
 * Builder collects the two values either through its setters or from JSON in fromJSON, and build
 * copies them onto the new command after construction. save writes them back under the same two
 * keys fromJSON reads, so a saved command parses back to the same values.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUpdateNestTokenCmd extends BaseCommand {

    private String token;
    private Long expiresIn;

    public MobileUpdateNestTokenCmd(Builder builder) {
        // token and expiresIn are not read from the builder here; build assigns them once this
        // constructor returns.
        super(builder);
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_UPDATE_NEST_TOKEN.getType();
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

    public static class Builder extends BaseCommand.BaseCommandBuilder<MobileUpdateNestTokenCmd> {

        private String token;
        private Long expiresIn;
        public Builder() {
        }

        @Override
        public MobileUpdateNestTokenCmd build() {
            MobileUpdateNestTokenCmd cmd = new MobileUpdateNestTokenCmd(this);
            cmd.token = this.token;
            cmd.expiresIn = this.expiresIn;
            return cmd;
        }

        @Override
        public MobileUpdateNestTokenCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_NEST_TOKEN = "nest_auth_token";
            // A missing key yields an empty token rather than null, and a missing expiry yields
            // 0L; for example {"nest_auth_token":"abc"} gives token "abc" and expiresIn 0.
            this.token = jsonObject.has(KEY_NEST_TOKEN) ? jsonObject.optString(KEY_NEST_TOKEN) : "";
            String KEY_NEST_EXPIRES = "nest_auth_expires_in";
            this.expiresIn = jsonObject.has(KEY_NEST_EXPIRES) ? jsonObject.optLong(KEY_NEST_EXPIRES) : 0L;
            return this.build();
        }

        public Builder setAuthToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setAuthExpiresIn(Long expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }
    }
}
