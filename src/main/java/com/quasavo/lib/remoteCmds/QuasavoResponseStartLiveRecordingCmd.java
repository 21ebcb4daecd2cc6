/*
 * Reports whether starting a live recording succeeded, as one boolean under
 * start_live_recording_state. fromJSON reads that flag and the quasavo_id key into the Builder,
 * build copies the flag, and save writes it back after super.save.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseStartLiveRecordingCmd extends BaseCommand {
    private boolean isSuccess = false;

    public QuasavoResponseStartLiveRecordingCmd(Builder builder) {
        super(builder);
        this.isSuccess = builder.isSuccess;

    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_START_LIVE_RECORDING.getType();
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // The flag is always written, so a command built without calling the setter sends false.
        json.put("start_live_recording_state", isSuccess());
    }


    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseStartLiveRecordingCmd> {

        private boolean isSuccess = false;

        /**
         * Returns void rather than the Builder, so it cannot be chained with the other builder
         * calls.
         */
        public void setStartResultState(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        @Override
        public QuasavoResponseStartLiveRecordingCmd build() {
            return new QuasavoResponseStartLiveRecordingCmd(this);
        }

        @Override
        public QuasavoResponseStartLiveRecordingCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // optBoolean gives false when the key is missing, so an absent state reads the same as
            // a failed start.
            this.setStartResultState(jsonObject.optBoolean("start_live_recording_state"));
            // The quasavo ID is read from quasavo_id here. A missing key gives an empty string.
            this.setQuasavoId(jsonObject.optString("quasavo_id"));
            return build();
        }
    }
}
