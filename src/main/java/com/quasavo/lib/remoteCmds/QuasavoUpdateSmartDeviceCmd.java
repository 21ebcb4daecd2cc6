/*
 * Carries one smart device under the key smart_devices, held both as the raw JSONObject and as the
 * model that SmartDeviceCreator.newModel builds from it. setSmartDevice stores the JSON and parses
 * it in one step, so both fields come from the same input, and build copies both into the command.
 * save sends the stored JSON back out rather than re-serialising the model.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.SmartDeviceCreator;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoUpdateSmartDeviceCmd extends BaseCommand {
    private BaseSmartDevice smartDevice;

    private JSONObject smartDeviceJson;

    public QuasavoUpdateSmartDeviceCmd(Builder builder) {
        super(builder);
        this.smartDevice = builder.smartDevice;
        this.smartDeviceJson = builder.smartDeviceJson;
    }

    public int getType() {
        return MessageEnum.QUASAVO_UPDATE_SMART_DEVICE.getType();
    }

    public BaseSmartDevice getSmartDevice() {
        return smartDevice;
    }

    public JSONObject getSmartDeviceJson() {
        return smartDeviceJson;
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);
        // Writes back the stored JSON rather than a new serialisation of the model, so changes
        // made to the object returned by getSmartDevice do not appear here; a null smartDeviceJson
        // makes put drop the key.
        json.put("smart_devices", smartDeviceJson);
    }


    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoUpdateSmartDeviceCmd> {

        private BaseSmartDevice smartDevice;

        private JSONObject smartDeviceJson;

        @Override
        public QuasavoUpdateSmartDeviceCmd build() {
            return new QuasavoUpdateSmartDeviceCmd(this);
        }

        @Override
        public QuasavoUpdateSmartDeviceCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // optJSONObject returns null when the key is missing or does not hold an object, and
            // that null is still passed to setSmartDevice and on to newModel.
            this.setSmartDevice(jsonObject.optJSONObject("smart_devices"));
            return build();
        }

        /**
         * Converts the JSON object to a smart device model.
         */
        private BaseSmartDevice parseToOneSmartDevice(JSONObject jsonObject) {
            return SmartDeviceCreator.newModel(jsonObject);
        }

        /**
         * This is the only way to set either field, which keeps the model and its source JSON in
         * step.
         */
        public Builder setSmartDevice(JSONObject jsonObject) {
            this.smartDeviceJson = jsonObject;
            this.smartDevice = parseToOneSmartDevice(this.smartDeviceJson);
            return this;
        }
    }
}
