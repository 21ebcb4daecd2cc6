/*
 * Carries a list of smart-device models under the key smart_devices. The Builder accepts the list
 * either as a JSON string or as a JSONArray. It keeps the raw text in strDeviceList and the models
 * parsed by SmartDeviceCreator.parseToList in smartDeviceList, and build hands both to the
 * command. save does not reuse the raw text; it rebuilds an array from each model's toJSON.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.SmartDeviceCreator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseSmartDeviceConserveCmd extends BaseCommand {
    private List<BaseSmartDevice> smartDeviceList;

    private String strDeviceList;

    public QuasavoResponseSmartDeviceConserveCmd(Builder builder) {
        super(builder);
        this.smartDeviceList = builder.smartDeviceList;
        this.strDeviceList = builder.strDeviceList;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_SMART_DEVICE_CONSERVE.getType();
    }

    public List<BaseSmartDevice> getSmartDeviceList() {
        return smartDeviceList;
    }

    public String getStrDeviceList() {
        return strDeviceList;
    }

    /**
     * Builds a new array on every call; a null list gives an empty array, so save writes the key
     * either way.
     */
    public JSONArray getJSONArrayDeviceList() {
        JSONArray jsonArray = new JSONArray();
        if (smartDeviceList != null) {
            for (BaseSmartDevice d : smartDeviceList) {
                jsonArray.put(d.toJSON());
            }
        }
        return jsonArray;
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);
        json.put("smart_devices", getJSONArrayDeviceList());
    }


    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseSmartDeviceConserveCmd> {

        private List<BaseSmartDevice> smartDeviceList;

        private String strDeviceList;

        @Override
        public QuasavoResponseSmartDeviceConserveCmd build() {
            return new QuasavoResponseSmartDeviceConserveCmd(this);
        }

        @Override
        public QuasavoResponseSmartDeviceConserveCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // opt returns the stored value unchanged, so the string form and the array form each
            // reach their matching overload. A JSON null (JSONObject.NULL), a number or an object
            // matches neither branch and leaves both fields null.
            Object object = jsonObject.opt("smart_devices");
            if(object != null) {
                if (object instanceof String) {
                    this.setSmartDeviceList((String) object);
                } else if (object instanceof JSONArray) {
                    this.setSmartDeviceList((JSONArray) object);
                }
            }
            return build();
        }

        public Builder setSmartDeviceList(String strDeviceList) {
            this.strDeviceList = strDeviceList;
            this.smartDeviceList = SmartDeviceCreator.parseToList(strDeviceList);
            return this;
        }
        public Builder setSmartDeviceList(JSONArray jsonArray) {
            // A null array records an empty string as the raw text, while the String overload
            // stores whatever it is given, including null.
            this.strDeviceList = jsonArray != null ? jsonArray.toString() : "";
            this.smartDeviceList = SmartDeviceCreator.parseToList(jsonArray);
            return this;
        }
    }
}
