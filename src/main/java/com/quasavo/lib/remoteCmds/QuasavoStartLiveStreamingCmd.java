/*
 * Carries the result of creating a live stream as a boolean under create_stream_state. The Builder
 * reads that flag and the quasavo_id key in fromJSON, build copies the flag, and save writes it
 * back after super.save.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoStartLiveStreamingCmd extends BaseCommand {

    public QuasavoStartLiveStreamingCmd(Builder builder) {
        super(builder);
        this.isCreateStreamSuccess = builder.isCreateStreamSuccess;
    }

    public boolean isCreateStreamSuccess() {
        return isCreateStreamSuccess;
    }

    /**
     * True if the stream was created successfully.
     */
    private boolean isCreateStreamSuccess = false;

    public int getType() {
        return MessageEnum.QUASAVO_START_LIVE_STREAMING.getType();
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // Always writes the flag, so a command built without setCreateStreamState sends false.
        json.put("create_stream_state", isCreateStreamSuccess());
    }




    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoStartLiveStreamingCmd> {

        private boolean isCreateStreamSuccess = false;

        /**
         * Returns void, so it cannot be chained the way the setters in sibling builders can.
         */
        public void setCreateStreamState(boolean isSuccess) {
            this.isCreateStreamSuccess = isSuccess;
        }

        @Override
        public QuasavoStartLiveStreamingCmd build() {
            return new QuasavoStartLiveStreamingCmd(this);
        }

        @Override
        public QuasavoStartLiveStreamingCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // A missing or non-boolean create_stream_state gives false, which reads the same as a
            // failed stream creation.
            this.setCreateStreamState(jsonObject.optBoolean("create_stream_state"));
            // The quasavo ID is read from quasavo_id. A missing key gives an empty string.
            this.setQuasavoId(jsonObject.optString("quasavo_id"));
            return build();
        }

    }
}
