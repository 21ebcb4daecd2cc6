/*
 * Carries an optional user string under QUASAVO_ASK_SET_ARM_MODE_NOW. The Builder takes it from
 * setUser or from the "user_info" key in fromJSON, the constructor copies it, and save writes it
 * back under the same key.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoAskSetArmNowCmd extends BaseCommand {
    private String user = null;

    public QuasavoAskSetArmNowCmd(Builder builder) {
        super(builder);
        user = builder.user;
    }

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_ASK_SET_ARM_MODE_NOW.getType();
    }

    public String getUser() {
        return user;
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        String KEY_USER = "user_info";
        jsonInfo.put(KEY_USER, user);
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<QuasavoAskSetArmNowCmd> {

        private String user = null;

        @Override
        public QuasavoAskSetArmNowCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_USER = "user_info";
            // opt gives null for a missing key, and a null user is then left out by save because
            // put with null removes the key; a non-string value fails the cast.
            setUser((String) jsonObject.opt(KEY_USER));
            return build();
        }

        @Override
        public QuasavoAskSetArmNowCmd build() {
            return new QuasavoAskSetArmNowCmd(this);
        }

        public Builder setUser(String user) {
            this.user = user;
            return this;
        }
    }
}
