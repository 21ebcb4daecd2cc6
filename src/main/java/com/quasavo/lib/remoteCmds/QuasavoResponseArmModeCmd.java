/*
 * Reports an arm mode as a plain int under QUASAVO_RESPONSE_ARM_MODE, stored under "is_arm". The
 * Builder starts it at -1 and only fromJSON or setArmMode changes it; the constructor copies the
 * value and save writes it back.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseArmModeCmd extends BaseCommand {
    private int armMode;

    public QuasavoResponseArmModeCmd(Builder builder) {
        super(builder);
        armMode = builder.armMode;
    }

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_ARM_MODE.getType();
    }

    public int getArmMode() {
        return armMode;
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        String KEY_ARM_MODE = "is_arm";
        jsonInfo.put(KEY_ARM_MODE, armMode);
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseArmModeCmd> {
        private int armMode = -1;

        @Override
        public QuasavoResponseArmModeCmd build() {
            return new QuasavoResponseArmModeCmd(this);
        }

        @Override
        public QuasavoResponseArmModeCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_ARM_MODE = "is_arm";
            // isNull is true for both a missing key and JSON null, so those leave -1; {"is_arm":1}
            // gives 1, while a non-numeric value reaches optInt and becomes 0.
            if (!jsonObject.isNull(KEY_ARM_MODE)) {
                setArmMode(jsonObject.optInt(KEY_ARM_MODE));
            }
            return build();
        }

        public Builder setArmMode(int armMode) {
            this.armMode = armMode;
            return this;
        }
    }
}
