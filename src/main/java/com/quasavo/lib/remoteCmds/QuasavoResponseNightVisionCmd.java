/*
 * Reports a night vision mode as an int under QUASAVO_RESPONSE_NIGHT_VISION. The Builder starts at
 * -1, fromJSON or setNightVisonMode replaces it, the constructor copies it and save writes it
 * under "night_vision_mode", the key fromJSON reads.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseNightVisionCmd extends BaseCommand {

    private int nightVisionMode;

    public QuasavoResponseNightVisionCmd(Builder builder) {
        super(builder);
        this.nightVisionMode = builder.nightVisionMode;
    }

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_NIGHT_VISION.getType();
    }

    public int getNightVision() { return this.nightVisionMode; }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        String KEY = "night_vision_mode";
        jsonInfo.put(KEY, nightVisionMode);
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseNightVisionCmd> {

        private int nightVisionMode;

        public Builder() {
            // -1 is what a command carries when no mode was set or parsed.
            nightVisionMode = -1;
        }

        @Override
        public QuasavoResponseNightVisionCmd build() {
            return new QuasavoResponseNightVisionCmd(this);
        }

        @Override
        public QuasavoResponseNightVisionCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY = "night_vision_mode";
            // A missing key and JSON null both skip the setter and keep -1;
            // {"night_vision_mode":2} gives 2.
            if (!jsonObject.isNull(KEY)) {
                setNightVisonMode(jsonObject.optInt(KEY));
            }
            return build();
        }

        public Builder setNightVisonMode(int nightVisionMode){
            this.nightVisionMode = nightVisionMode;
            return this;
        }

    }
}
