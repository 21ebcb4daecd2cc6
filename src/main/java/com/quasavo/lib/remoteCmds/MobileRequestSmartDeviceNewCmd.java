/*
 * Defines a command with no payload of its own, tagged MOBILE_REQUEST_SMART_DEVICE_NEW: the nested
 * Builder constructs it, getType supplies the message code, and save adds nothing beyond the base
 * fields.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileRequestSmartDeviceNewCmd extends BaseCommand {

    /**
     * Takes any BaseCommandBuilder rather than only the nested Builder; Builder.build passes
     * itself here.
     */
    public MobileRequestSmartDeviceNewCmd(BaseCommandBuilder builder) {
        super(builder);
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_REQUEST_SMART_DEVICE_NEW.getType();
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
    }

    public static class Builder extends BaseCommandBuilder<MobileRequestSmartDeviceNewCmd> {

        @Override
        public MobileRequestSmartDeviceNewCmd build() {
            return new MobileRequestSmartDeviceNewCmd(this);
        }
    }

}
