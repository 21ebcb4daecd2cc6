/*
 * Carries the list of new smart devices under smart_devices. It mirrors the conserve response: the
 * Builder takes the list as a string or a JSONArray, keeps that input text alongside the models
 * from SmartDeviceCreator.parseToList, and passes both to the command. On save, the list is
 * rebuilt from the models' toJSON output, not from the stored text.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.SmartDeviceCreator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseSmartDeviceNewCmd extends BaseCommand {
    private List<BaseSmartDevice> smartDeviceList;

    private String strDeviceList;

    public QuasavoResponseSmartDeviceNewCmd(Builder builder) {
        super(builder);
        this.smartDeviceList = builder.smartDeviceList;
        this.strDeviceList = builder.strDeviceList;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_SMART_DEVICE_NEW.getType();
    }

    public List<BaseSmartDevice> getSmartDeviceList() {
        return smartDeviceList;
    }

    public String getStrDeviceList() {
        return strDeviceList;
    }

    /**
     * A null model list still yields an empty, non-null array, and a fresh array is returned on
     * every call.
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
        // Because the array comes from the models, the output matches strDeviceList only as far as
        // each toJSON reproduces what was parsed.
        json.put("smart_devices", getJSONArrayDeviceList());
    }


    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseSmartDeviceNewCmd> {

        private List<BaseSmartDevice> smartDeviceList;

        private String strDeviceList;

        @Override
        public QuasavoResponseSmartDeviceNewCmd build() {
            return new QuasavoResponseSmartDeviceNewCmd(this);
        }

        @Override
        public QuasavoResponseSmartDeviceNewCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // Only a String or a JSONArray is used. JSONObject.NULL, numbers and nested objects
            // fall through and leave smartDeviceList and strDeviceList null.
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
            // A null array becomes an empty raw string here, while a null passed to the String
            // overload stays null.
            this.strDeviceList = jsonArray != null ? jsonArray.toString() : "";
            this.smartDeviceList = SmartDeviceCreator.parseToList(jsonArray);
            return this;
        }
    }
}
