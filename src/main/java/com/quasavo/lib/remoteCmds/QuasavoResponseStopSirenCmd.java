/*
 * Stop-siren response with no fields of its own; only its getType value tells it apart from other
 * commands.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseStopSirenCmd extends BaseCommand {

    public QuasavoResponseStopSirenCmd(Builder builder) {
        super(builder);
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_STOP_SIREN.getType();
    }

    /**
     * Delegates to super.save and adds no keys.
     */
    @Override
    protected void save(JSONObject json) throws JSONException {
        super.save(json);
    }

    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseStopSirenCmd> {

        /**
         * Only build is overridden, so parsing uses the inherited fromJSON.
         */
        @Override
        public QuasavoResponseStopSirenCmd build() {
            return new QuasavoResponseStopSirenCmd(this);
        }

    }
}
