/*
 * Converts a log-status response between JSON and a typed object. The Builder is filled either
 * through its setters or by fromJSON, and build copies all six builder fields into a new command.
 * save writes the same six values back under the log_ and version keys, after super.save has run
 * on the same object. For a non-null JSON object, fromJSON sets every field, using the key's value
 * when it is present and a fixed default when it is absent.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseQuasavoLogStatusCmd extends BaseCommand {

    public QuasavoResponseQuasavoLogStatusCmd(Builder builder) {
        super(builder);
        this.enable = builder.enable;
        this.howLong = builder.howLong;
        this.onlyQuasavo = builder.onlyQuasavo;
        this.isRunning = builder.isRunning;
        this.quasavoVersion = builder.quasavoVersion;
        this.providerVersion = builder.providerVersion;
    }

    /**
     * isEnable, getHowLong, isOnlyQuasavo and isRunning unbox their field. Each needs its setter
     * called before build, or it throws NullPointerException.
     */
    public boolean isEnable() {
        return enable;
    }

    public long getHowLong() {
        return howLong;
    }

    public boolean isOnlyQuasavo() {
        return onlyQuasavo;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public String getProviderVersion() {
        return providerVersion;
    }

    public String getQuasavoVersion() {
        return quasavoVersion;
    }

    /**
     * The four flag and period fields are wrapper types, so any of them can be null if the builder
     * never set it.
     */
    private Boolean enable;

    private Long     howLong;

    private Boolean onlyQuasavo;

    private Boolean isRunning;

    private String quasavoVersion;

    private String providerVersion;

    @Override
    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_QUASAVO_LOG_STATUS.getType();
    }

    @Override
    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // Each Boolean and Long binds to put(String, Object) without unboxing, so a null field
        // drops its key from the output instead of being written as false or 0.
        json.put("log_enable", enable);
        json.put("log_period", howLong);
        json.put("log_only_quasavo", onlyQuasavo);
        json.put("log_is_running", isRunning);
        json.put("quasavo_version", quasavoVersion);
        json.put("provider_version", providerVersion);
    }

    public static class Builder extends BaseCommandBuilder<QuasavoResponseQuasavoLogStatusCmd> {

        private Boolean enable;

        private Long     howLong;

        private Boolean onlyQuasavo;

        private Boolean isRunning;

        private String quasavoVersion;

        private String providerVersion;

        @Override
        public QuasavoResponseQuasavoLogStatusCmd build() {
            return new QuasavoResponseQuasavoLogStatusCmd(this);
        }

        @Override
        public QuasavoResponseQuasavoLogStatusCmd fromJSON(JSONObject jsonObject) {
            // super.fromJSON runs first, so the base part of the builder is filled before build is
            // called at the end; a null jsonObject skips every key below and builds with whatever
            // the setters had stored.
            super.fromJSON(jsonObject);
            if (jsonObject != null) {
                // Each has/else pair takes the value or a default; for example, input
                // {"log_period": 30} gives enable false, howLong 30, onlyQuasavo true, isRunning
                // false and both version strings empty.
                if (jsonObject.has("log_enable")) {
                    // If the key is present but optBoolean cannot read it as a boolean, the result
                    // is false, the same as when the key is missing.
                    setEnable(jsonObject.optBoolean("log_enable"));
                }
                else {
                    setEnable(false);
                }

                if (jsonObject.has("log_period")) {
                    // If optLong cannot read a present log_period as a number, it returns 0, which
                    // matches the missing-key default.
                    setHowLong(jsonObject.optLong("log_period"));
                }
                else {
                    setHowLong(0L);
                }

                if (jsonObject.has("log_only_quasavo")) {
                    setOnlyQuasavo(jsonObject.optBoolean("log_only_quasavo"));
                }
                else {
                    // Unlike the other two flags, a missing log_only_quasavo defaults to true.
                    setOnlyQuasavo(true);
                }

                if (jsonObject.has("log_is_running")) {
                    setIsRunning(jsonObject.optBoolean("log_is_running"));
                }
                else {
                    setIsRunning(false);
                }

                if (jsonObject.has("quasavo_version")) {
                    setQuasavoVersion(jsonObject.optString("quasavo_version"));
                }
                else {
                    setQuasavoVersion("");
                }

                if (jsonObject.has("provider_version")) {
                    setProviderVersion(jsonObject.optString("provider_version"));
                }
                else {
                    setProviderVersion("");
                }
            }
            return build();
        }

        /**
         * The setters take primitives and box them into the wrapper fields, so once a setter has
         * run its matching getter has a value to unbox; each setter returns this for chaining.
         */
        public Builder setEnable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder setHowLong(long howLong) {
            this.howLong = howLong;
            return this;
        }

        public Builder setOnlyQuasavo(boolean onlyQuasavo) {
            this.onlyQuasavo = onlyQuasavo;
            return this;
        }

        public Builder setIsRunning(boolean isRunning) {
            this.isRunning = isRunning;
            return this;
        }

        public Builder setProviderVersion(String providerVersion) {
            this.providerVersion = providerVersion;
            return this;
        }

        public Builder setQuasavoVersion(String quasavoVersion) {
            this.quasavoVersion = quasavoVersion;
            return this;
        }

    }
}
