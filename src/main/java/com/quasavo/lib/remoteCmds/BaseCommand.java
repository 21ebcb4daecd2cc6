package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.Keys;
import com.quasavo.lib.util.SLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every remote command. Each message is one JSON object holding its data_type code and
 * the quasavo_id it is for; subclasses add their own keys in save and read them back in their
 * builder's fromJSON.
 */
public abstract class BaseCommand implements IRemoteCmd {
    protected final String TAG = "cmd." + this.getClass().getSimpleName();
    private String quasavoId;

    public BaseCommand(BaseCommandBuilder builder) {
        this.quasavoId = builder.quasavoId;
    }

    public String getQuasavoId() {
        return quasavoId;
    }

    /**
     * Subclasses call super first, then put their own keys. A null quasavoId drops the key.
     */
    protected void save(JSONObject jsonInfo) throws JSONException {
        jsonInfo.put(Keys.EventKey.KEY_DATA_TYPE, getType());
        jsonInfo.put(Keys.EventKey.KEY_QUASAVO_ID, quasavoId);
    }

    /**
     * If any put throws, this returns null rather than a partly filled object.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            save(jsonObj);
        } catch (JSONException je) {
            SLog.w(TAG, "toJSON fail", je);
            jsonObj = null;
        }
        return jsonObj;
    }

    public static abstract class BaseCommandBuilder<T extends BaseCommand> {
        protected String quasavoId;

        public abstract T build();

        /**
         * Reads the base keys; the type is fixed by the class, so data_type is not read here. A
         * null object builds with the fields as they are.
         */
        public T fromJSON(JSONObject jsonObject) {
            if (jsonObject != null) {
                setQuasavoId(jsonObject.optString(Keys.EventKey.KEY_QUASAVO_ID));
            }
            return build();
        }

        public BaseCommandBuilder<T> setQuasavoId(String quasavoId) {
            this.quasavoId = quasavoId;
            return this;
        }
    }
}
