/*
 * Carries a request tagged MOBILE_REQUEST_START_LIVE_RECORDING that has no fields of its own; the
 * nested Builder creates it from its base state and getType returns the message code.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileRequestStartLiveRecordingCmd extends BaseCommand {

    public MobileRequestStartLiveRecordingCmd(Builder builder) {
        super(builder);
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_REQUEST_START_LIVE_RECORDING.getType();
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        // Writes only what the base save writes; there is no recording-specific key.
        super.save(jsonInfo);
    }

    public static class Builder extends BaseCommandBuilder<MobileRequestStartLiveRecordingCmd> {

        @Override
        public MobileRequestStartLiveRecordingCmd build() {
            return new MobileRequestStartLiveRecordingCmd(this);
        }

    }
}
