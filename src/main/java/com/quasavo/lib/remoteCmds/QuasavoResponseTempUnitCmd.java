/*
 * Carries one integer temperature unit under temp_unit. fromJSON sets the unit only when the key
 * holds a non-null value, build copies it into the command, and save writes it back after
 * super.save.
 */
package com.quasavo.lib.remoteCmds;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.util.TemperatureUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoResponseTempUnitCmd extends BaseCommand {

    /** Temperature unit
     * */
    private int tempUnit;

    public QuasavoResponseTempUnitCmd(Builder builder) {
        super(builder);
        this.tempUnit = builder.tempUnit;
    }

    public int getType() {
        return MessageEnum.QUASAVO_RESPONSE_TEMP_UNIT.getType();
    }

    public int getTempUnit() {
        return tempUnit;
    }

    protected void save(JSONObject json) throws JSONException {
        super.save(json);

        // The unit is written as is, so an unset builder sends the UNINTIALIZED value rather than
        // omitting the key.
        json.put("temp_unit", tempUnit);
    }

    static public class Builder extends BaseCommand.BaseCommandBuilder<QuasavoResponseTempUnitCmd> {
        /**
         * Starts at TemperatureUtil.TemperatureUnit.UNINTIALIZED, and a missing or JSON-null
         * temp_unit in fromJSON leaves it there.
         */
        private int tempUnit = TemperatureUtil.TemperatureUnit.UNINTIALIZED;

        @Override
        public QuasavoResponseTempUnitCmd build() {
            return new QuasavoResponseTempUnitCmd(this);
        }

        @Override
        public QuasavoResponseTempUnitCmd fromJSON(JSONObject jsonObject) {
            super.fromJSON(jsonObject);
            if(!jsonObject.isNull("temp_unit")) {
                // A present value that optInt cannot read as a number becomes 0 rather than
                // staying at the default.
                this.setTempUnit(jsonObject.optInt("temp_unit"));
            }

            return build();
        }

        /**
         * Set the temperature unit
         */
        public Builder setTempUnit(int unit) {
            this.tempUnit = unit;
            return this;
        }

    }

}
