/*
 * Round-trips a single device-name string: the Builder stores it through setQuasavoName or
 * fromJSON, build copies it into the command, and save adds it to the JSON after super.save.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response that carries the device name under the key quasavo_name.
 */
public class QuasavoResponseQuasavoNameCmd extends BaseCommand {

    public QuasavoResponseQuasavoNameCmd(Builder builder) {
        super(builder);
        this.quasavoName = builder.quasavoName;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_QUASAVO_NAME.getType();
    }

    public String getQuasavoName() {
        return quasavoName;
    }

    private String quasavoName;


    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // A null quasavoName makes put remove the key, so a saved command without a name reads
        // back as null through fromJSON.
        json.put("quasavo_name", quasavoName);
    }

    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseQuasavoNameCmd> {

        private String quasavoName;

        @Override
        public QuasavoResponseQuasavoNameCmd build() {
            return new QuasavoResponseQuasavoNameCmd(this);
        }

        @Override
        public QuasavoResponseQuasavoNameCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // A missing or JSON-null key leaves quasavoName null rather than empty.
            if(!jsonObject.isNull("quasavo_name")) {
                // For a present value that is not a string, optString returns its text form, so a
                // number such as 5 becomes "5".
                this.setQuasavoName(jsonObject.optString("quasavo_name"));
            }
            return build();
        }


        public Builder setQuasavoName(String quasavoName) {
            this.quasavoName = quasavoName;
            return this;
        }

    }

}
