/*
 * Stop-live-streaming message whose JSON has no keys of its own; the Builder's fromJSON only adds
 * the quasavo_id read on top of the base parse.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoStopLiveStreamingCmd extends BaseCommand {

    public QuasavoStopLiveStreamingCmd(Builder builder) {
        super(builder);
    }

    public int getType() {
        return MessageEnum.QUASAVO_STOP_LIVE_STREAMING.getType();
    }

    /**
     * Adds nothing to the base output, so quasavo_id appears in the JSON only if super.save writes
     * it.
     */
    protected void save(JSONObject json) throws JSONException {
        super.save(json);
    }

    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoStopLiveStreamingCmd> {

        @Override
        public QuasavoStopLiveStreamingCmd build() {
            return new QuasavoStopLiveStreamingCmd(this);
        }

        @Override
        public QuasavoStopLiveStreamingCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // The quasavo ID is read from quasavo_id. A missing key gives an empty string.
            this.setQuasavoId(jsonObject.optString("quasavo_id"));
            return build();
        }

    }
}
