/*
 * Holds three integer sensor readings that travel as JSON under the keys Temp, Humidity and Co2.
 * fromJSON fills the Builder one key at a time, build copies the three ints into the command, and
 * save writes them back under the same capitalised keys. Those keys must match the ones fromJSON
 * reads, or a round trip loses the values.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseSensorStatusCmd extends BaseCommand {

    /** Temperature
     * */
    private int tempF;

    /** Humidity
     * */
    private int humidity;
    /** CO2
     * */
    private int co2;

    public QuasavoResponseSensorStatusCmd(Builder builder) {
        super(builder);
        this.tempF = builder.tempF;
        this.humidity = builder.humidity;
        this.co2 = builder.co2;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_SENSOR_STATUS.getType();
    }

    public int getHumidity() {
        return humidity;
    }

    public int getTempF() {
        return tempF;
    }

    public int getCo2() {
        return co2;
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // Ints are always written, so a Builder default of Integer.MIN_VALUE goes out as a number
        // rather than being omitted.
        json.put("Temp", tempF);
        json.put("Humidity", humidity);
        json.put("Co2", co2);
    }

    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseSensorStatusCmd> {
        /**
         * All three readings default to Integer.MIN_VALUE. If a key is absent or JSON null in
         * fromJSON, or a setter is never called, that value reaches the built command instead of
         * 0.
         */
        private int tempF = Integer.MIN_VALUE;

        private int humidity = Integer.MIN_VALUE;

        private int co2 = Integer.MIN_VALUE;

        @Override
        public QuasavoResponseSensorStatusCmd build() {
            return new QuasavoResponseSensorStatusCmd(this);
        }

        @Override
        public QuasavoResponseSensorStatusCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            // isNull is true both for a missing key and for an explicit JSON null; a present value
            // that optInt cannot read as a number gives 0.
            if(!jsonObject.isNull("Temp")) {
                this.setTempF(jsonObject.optInt("Temp"));
            }

            if(!jsonObject.isNull("Humidity")) {
                this.setHumidity(jsonObject.optInt("Humidity"));
            }

            if(!jsonObject.isNull("Co2")) {
                this.setCo2(jsonObject.optInt("Co2"));
            }
            return build();
        }

        /**
         * Set sensor temperature
         */
        public Builder setTempF(int temp) {
            this.tempF = temp;
            return this;
        }

        /**
         * Set sensor humidity
         */
        public Builder setHumidity(int humidity) {
            this.humidity = humidity;
            return this;
        }

        /**
         * Set sensor CO2 value
         */
        public Builder setCo2(int co2) {
            this.co2 = co2;
            return this;
        }


    }

}
