/*
 * Sends one smart device's data under MOBILE_UPDATE_SMART_DEVICE, keeping both the raw JSON and a
 * model built from it. The Builder's setSmartDevice stores the JSON and, when it is not null,
 * turns it into a BaseSmartDevice through SmartDeviceCreator.newModel; the constructor copies
 * both. save writes only the raw JSON back under "smart_devices", so the model never affects the
 * serialized form.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.SmartDeviceCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUpdateSmartDeviceCmd extends BaseCommand {

    private BaseSmartDevice smartDevice;
    private JSONObject smartDeviceJson;

    public MobileUpdateSmartDeviceCmd(Builder builder) {
        super(builder);
        this.smartDevice = builder.smartDevice;
        this.smartDeviceJson = builder.smartDeviceJson;
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_UPDATE_SMART_DEVICE.getType();
    }

    public BaseSmartDevice getSmartDevice() { return smartDevice; }

    public JSONObject getSmartDeviceJson() { return smartDeviceJson; }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        String KEY_SMART_DEVICE = "smart_devices";
        // A null smartDeviceJson makes org.json's put drop the key.
        jsonInfo.put(KEY_SMART_DEVICE, smartDeviceJson);
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<MobileUpdateSmartDeviceCmd> {

        private BaseSmartDevice smartDevice;
        private JSONObject smartDeviceJson;

        public Builder() {
        }

        @Override
        public MobileUpdateSmartDeviceCmd build() {
            return new MobileUpdateSmartDeviceCmd(this);
        }

        @Override
        public MobileUpdateSmartDeviceCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_SMART_DEVICE = "smart_devices";
            // optJSONObject returns null when the key is missing or holds something other than an
            // object, so no model is parsed.
            setSmartDevice(jsonObject.optJSONObject(KEY_SMART_DEVICE));
            return build();
        }

        private BaseSmartDevice parseToOneSmartDevice(JSONObject jsonObject) {
            return SmartDeviceCreator.newModel(jsonObject);
        }

        public Builder setSmartDevice(JSONObject smartDeviceJson) {
            this.smartDeviceJson = smartDeviceJson;
            // Parsing is skipped on null; smartDevice keeps whatever it held before.
            if (this.smartDeviceJson != null) {
                this.smartDevice = parseToOneSmartDevice(this.smartDeviceJson);
            }
            return this;
        }
    }
}
