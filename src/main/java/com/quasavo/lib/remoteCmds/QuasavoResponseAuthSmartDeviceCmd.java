/*
 * Answers with a provider name and an AuthState under QUASAVO_RESPONSE_AUTH_SMART_DEVICE. The
 * state travels as the integer from getKey and is turned back into an AuthState by
 * retrieveAuthState when parsed; both fields start as null and AuthState.UNKNOWN on the Builder,
 * and the constructor copies them. save and fromJSON use the same two keys, so the pair
 * round-trips.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.content.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseAuthSmartDeviceCmd extends BaseCommand {

    private String providerName = null;
    private AuthState authState = AuthState.UNKNOWN;

    public QuasavoResponseAuthSmartDeviceCmd(Builder builder) {
        super(builder);
        providerName = builder.providerName;
        authState = builder.authState;
    }

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_AUTH_SMART_DEVICE.getType();
    }

    public String getProviderName() {
        return providerName;
    }

    public AuthState getAuthState() {
        return authState;
    }

    @Override
    protected void save(JSONObject jsonInfo) throws JSONException {
        super.save(jsonInfo);
        String KEY_PROVIDER_NAME = "smart_device_provider_name";
        jsonInfo.put(KEY_PROVIDER_NAME, providerName);
        String KEY_AUTH_STATE = "smart_device_auth_state";
        // Only the integer key of the state goes into the JSON, which is what fromJSON reads back
        // with optInt.
        jsonInfo.put(KEY_AUTH_STATE, authState.getKey());
    }

    public static class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseAuthSmartDeviceCmd> {

        private String providerName = null;
        private AuthState authState = AuthState.UNKNOWN;

        @Override
        public QuasavoResponseAuthSmartDeviceCmd build() {
            return new QuasavoResponseAuthSmartDeviceCmd(this);
        }

        @Override
        public QuasavoResponseAuthSmartDeviceCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            String KEY_PROVIDER_NAME = "smart_device_provider_name";
            // optString returns an empty string for a missing key, so a parsed command has ""
            // rather than null as provider name.
            setProviderName(jsonObject.optString(KEY_PROVIDER_NAME));
            String KEY_AUTH_STATE = "smart_device_auth_state";
            // A missing state key falls back to UNKNOWN; a present but non-numeric value becomes 0
            // through optInt before the lookup.
            if (jsonObject.has(KEY_AUTH_STATE)) {
                int key = jsonObject.optInt(KEY_AUTH_STATE);
                setAuthState(AuthState.retrieveAuthState(key));
            }
            else {
                setAuthState(AuthState.UNKNOWN);
            }
            return build();
        }

        public Builder setProviderName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        public Builder setAuthState(AuthState authState) {
            this.authState = authState;
            return this;
        }
    }
}
