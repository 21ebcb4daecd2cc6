package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response with no payload of its own. save writes only the base fields, so
 * QUASAVO_RESPONSE_ENABLE_QUASAVO_LOG is all a receiver gets.
 */
public class QuasavoResponseEnableQuasavoLogCmd extends BaseCommand {

    public QuasavoResponseEnableQuasavoLogCmd(Builder builder) {
        super(builder);
    }

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_ENABLE_QUASAVO_LOG.getType();
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
    }

    public static class Builder extends BaseCommandBuilder<QuasavoResponseEnableQuasavoLogCmd> {

        @Override
        public QuasavoResponseEnableQuasavoLogCmd build() {
           return new QuasavoResponseEnableQuasavoLogCmd(this);
        }
    }
}
