/*
 * Carries a request tagged MOBILE_REQUEST_START_SIREN with no payload; Builder.build creates it
 * from the base builder state and getType returns the message code.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileRequestStartSirenCmd extends BaseCommand {

    public MobileRequestStartSirenCmd(Builder builder) {
        super(builder);
    }

    @Override
    public int getType() {
        return MessageEnum.MOBILE_REQUEST_START_SIREN.getType();
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        // Nothing beyond the base fields is serialized.
        super.save(jsonInfo);
    }

    public static class Builder extends BaseCommandBuilder<MobileRequestStartSirenCmd> {

        @Override
        public MobileRequestStartSirenCmd build() {
            return new MobileRequestStartSirenCmd(this);
        }
    }
}
