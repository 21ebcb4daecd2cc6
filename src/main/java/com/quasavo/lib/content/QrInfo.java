/*
 * Holds the four fields of a QR payload JSON object: quasavo_id, quasavo_name, secret_string and
 * timestamp. Instances are made through QrInfoBuilder, the only constructor argument type, either
 * by chaining setters and calling build or by fromJSON, which fills the builder from a JSONObject.
 * Once built, the fields have only getters, and toJSON writes them back under the same keys.
 */
package com.quasavo.lib.content;

import com.quasavo.lib.util.SLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * structure of quasavo qr information<br/>
 * {"quasavo_id": "<String>",<br/>
 * "quasavo_name": "<default location name>",<br/>
 * "secret_string": "<String>",<br/>
 * "timestamp": "<time tick>"}<br/>
 */
public class QrInfo {
    private static final String TAG = "QrInfo";

    private String quasavoId = null;
    private String quasavoName = null;
    private String secretString = null;
    private long timeStamp = 0;

    /**
     * Copies the builder's fields at this moment; later setter calls on the same builder do not
     * alter this instance.
     */
    public QrInfo(QrInfoBuilder builder) {
        this.quasavoId = builder.quasavoId;
        this.quasavoName = builder.quasavoName;
        this.secretString = builder.secretString;
        this.timeStamp = builder.timeStamp;
    }

    public String getQuasavoId() {
        return this.quasavoId;
    }

    public String getQuasavoName() {
        return this.quasavoName;
    }

    public String getSecretString() {
        return this.secretString;
    }

    public long getTimeStamp() {
        return this.timeStamp;
    }

    /**
     * Keys match those read by QrInfoBuilder.fromJSON, so a non-null field survives a toJSON then
     * fromJSON round trip.
     */
    private void save(JSONObject jsonObject) throws JSONException {
        jsonObject.put("quasavo_id", quasavoId);
        jsonObject.put("quasavo_name", quasavoName);
        jsonObject.put("secret_string", secretString);
        jsonObject.put("timestamp", timeStamp);
    }

    /**
     * Returns null, not a partly filled object, if any put throws JSONException.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            this.save(jsonObject);
        } catch (JSONException ex) {
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "QrInfo{" +
                "secretString='" + secretString + '\'' +
                ", quasavoId='" + quasavoId + '\'' +
                ", quasavoName='" + quasavoName + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }

    public static class QrInfoBuilder {
        private String quasavoId = null;
        private String quasavoName = null;
        private String secretString = null;
        private long timeStamp = 0;

        public QrInfoBuilder() {
        }

        public QrInfoBuilder setQuasavoId(String quasavoId) {
            this.quasavoId = quasavoId;
            return this;
        }

        public QrInfoBuilder setQuasavoName(String quasavoName) {
            this.quasavoName = quasavoName;
            return this;
        }

        public QrInfoBuilder setSecretString(String secretString) {
            this.secretString = secretString;
            return this;
        }

        public QrInfoBuilder setTimestamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public QrInfo build() {
            return new QrInfo(this);
        }

        /**
         * Missing keys read as the optString and optLong defaults, so a payload without timestamp
         * gives 0 and one without quasavo_id gives an empty string rather than null. The values
         * also stay in this builder, so a later build call reuses them. Null input is logged as a
         * warning and yields null.
         */
        public QrInfo fromJSON(JSONObject jsonObject) {
            QrInfo qrInfo = null;
            if (jsonObject == null) {
                SLog.w(TAG, "fromJSON input json is null");
            } else {
                this.setQuasavoId(jsonObject.optString("quasavo_id"))
                        .setQuasavoName(jsonObject.optString("quasavo_name"))
                        .setSecretString(jsonObject.optString("secret_string"))
                        .setTimestamp(jsonObject.optLong("timestamp"));
                qrInfo = this.build();
            }
            return qrInfo;
        }
    }
}
