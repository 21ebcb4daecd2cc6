/*
 * Carries a request tagged MOBILE_REQUEST_STOP_LIVE_STREAMING with no fields of its own;
 * Builder.build creates it from the base builder state and getType gives the message code.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileStopLiveStreamingCmd extends BaseCommand {

    public MobileStopLiveStreamingCmd(Builder builder) {
        super(builder);
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_REQUEST_STOP_LIVE_STREAMING.getType();
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        // Serializes only the base fields; no streaming-specific key is added.
        super.save(jsonInfo);
    }

    public static class Builder extends BaseCommandBuilder<MobileStopLiveStreamingCmd> {

        @Override
        public MobileStopLiveStreamingCmd build() {
            return new MobileStopLiveStreamingCmd(this);
        }

    }
}
