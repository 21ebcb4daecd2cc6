/*
 * Carries up to four settings from the mobile side (arm mode, temperature unit, name and night
 * vision mode) under MOBILE_UPDATE_SETTINGS. Each is a nullable boxed value: the Builder setters
 * or fromJSON fill them, the constructor copies all four from the builder, and save writes them
 * back under the keys fromJSON reads. A null field produces no key on save and a missing key
 * produces null on parse, so absent settings round-trip as absent.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUpdateSettingCmd extends BaseCommand {
    private Integer armMode = null;
    private Integer tempUnit = null;
    private String quasavoName = null;
    private Integer nightVisionMode = null;

    public MobileUpdateSettingCmd(Builder builder) {
        super(builder);
        this.armMode = builder.armMode;
        this.tempUnit = builder.tempUnit;
        this.quasavoName = builder.quasavoName;
        this.nightVisionMode = builder.nightVisionMode;
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_UPDATE_SETTINGS.getType();
    }

    public Integer getArmMode() {
        return armMode;
    }
    public String getQuasavoName() {
        return quasavoName;
    }
    public Integer getTempUnit() { return tempUnit; }
    public Integer getNightVisionMode() {
        return this.nightVisionMode;
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        // armMode travels under "is_arm", the same key QuasavoResponseArmModeCmd uses.
        String KEY_ARM_MODE = "is_arm";
        // org.json's put removes the key when the value is null, so each setting left null is
        // simply absent from the output rather than written as JSON null.
        jsonInfo.put(KEY_ARM_MODE, armMode);
        String KEY_TEMP_UNIT = "temp_unit";
        jsonInfo.put(KEY_TEMP_UNIT, tempUnit);
        String KEY_QUASAVO_NAME = "quasavo_name";
        jsonInfo.put(KEY_QUASAVO_NAME, quasavoName);
        String KEY_NIGHT_VISION = "night_vision_mode";
        jsonInfo.put(KEY_NIGHT_VISION, nightVisionMode);
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<MobileUpdateSettingCmd> {
        private Integer armMode = null;
        private Integer tempUnit = null;
        private String quasavoName = null;
        private Integer nightVisionMode = null;
        public Builder() {
        }

        @Override
        public MobileUpdateSettingCmd build() {
            return new MobileUpdateSettingCmd(this);
        }

        @Override
        public MobileUpdateSettingCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_ARM_MODE = "is_arm";
            // opt returns null for a missing key, leaving the setting null; a present value is
            // cast directly, so it must already be an Integer (a small whole number such as 2
            // parses as Integer 2) or the cast throws ClassCastException.
            setArmMode((Integer) jsonObject.opt(KEY_ARM_MODE));
            String KEY_QUASAVO_NAME = "quasavo_name";
            // quasavo_name is cast to String the same way; a non-string value fails the cast.
            setQuasavoName((String) jsonObject.opt(KEY_QUASAVO_NAME));
            String KEY_TEMP_UNIT = "temp_unit";
            setTempUnit((Integer) jsonObject.opt(KEY_TEMP_UNIT));
            String KEY_NIGHT_VISION = "night_vision_mode";
            setNightVisionMode((Integer) jsonObject.opt(KEY_NIGHT_VISION));
            return build();

        }

        public void setArmMode(Integer armMode) {
            this.armMode = armMode;
        }
        public void setQuasavoName(String quasavoName) { this.quasavoName = quasavoName; }
        public void setTempUnit(Integer tempUnit) {this.tempUnit = tempUnit;}
        public void setNightVisionMode(Integer mode) {this.nightVisionMode = mode;}
    }
}
