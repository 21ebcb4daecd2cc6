/*
 * Start-siren response that carries no data beyond what BaseCommand handles; apart from its
 * getType value it adds nothing.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseStartSirenCmd extends BaseCommand {

    public QuasavoResponseStartSirenCmd(Builder builder) {
        super(builder);
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_START_SIREN.getType();
    }

    /**
     * Adds no keys; the override only delegates to super.save.
     */
    @Override
    protected void save(JSONObject json) throws JSONException {
        super.save(json);
    }

    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseStartSirenCmd> {

        /**
         * The Builder overrides only build, so parsing depends on the inherited fromJSON.
         */
        @Override
        public QuasavoResponseStartSirenCmd build() {
            return new QuasavoResponseStartSirenCmd(this);
        }

    }
}
