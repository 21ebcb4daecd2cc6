/*
 * Reports whether stopping a live recording succeeded, as one boolean under
 * stop_live_recording_state. fromJSON reads that flag and the quasavo_id key into the Builder,
 * build copies the flag, and save writes it back after super.save.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseStopLiveRecordingCmd extends BaseCommand {
    private boolean isSuccess = false;

    public QuasavoResponseStopLiveRecordingCmd(Builder builder) {
        super(builder);
        this.isSuccess = builder.isSuccess;

    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_STOP_LIVE_RECORDING.getType();
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // The flag is always written, so a command whose builder was never given a state sends
        // false.
        json.put("stop_live_recording_state", isSuccess());
    }


    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseStopLiveRecordingCmd> {

        private boolean isSuccess = false;

        /**
         * Returns void, so unlike a chaining setter its result cannot be used for the next builder
         * call.
         */
        public void setResultState(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        @Override
        public QuasavoResponseStopLiveRecordingCmd build() {
            return new QuasavoResponseStopLiveRecordingCmd(this);
        }

        @Override
        public QuasavoResponseStopLiveRecordingCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // A missing or unreadable key gives false from optBoolean, the same as a reported
            // failure.
            this.setResultState(jsonObject.optBoolean("stop_live_recording_state"));
            // The quasavo ID is read from quasavo_id. A missing key gives an empty string.
            this.setQuasavoId(jsonObject.optString("quasavo_id"));
            return build();
        }
    }
}
