package com.quasavo.lib.util;

public class TemperatureUtil {
    private static final String TAG = "TempUtil";


    public static final String Celsius = "\u2103";
    public static final String Fahrenheit = "\u2109";
    public static final String C = "C";
    public static final String F = "F";

    public interface TemperatureUnit {
        public static final int UNINTIALIZED = Integer.MIN_VALUE;
        public static final int CELCIUS = 0;
        public static final int FAHRENHEIT = 1;
    }

    /**
     * tempF is always Fahrenheit, and unit only chooses the display. Only the Celsius symbol
     * converts; anything else, including "C", shows the raw Fahrenheit value. unit must not be
     * null, because a String switch on null throws NullPointerException.
     */
    static public String getTemperatureString(int tempF, String unit) {
        float temp = tempF;
        switch (unit) {
            case Celsius:
                temp = TemperatureUtil.F2C(tempF);
                break;

            case Fahrenheit:
            default:
                temp = tempF;
                break;
        }
        // Math.round on a float returns an int, which matches %d. For example, 72 in Celsius
        // becomes 22.22, shown as "22℃".
        return String.format("%d%s", Math.round(temp), unit);
    }

    static public float F2C(float f) {
        // For example, 212 gives 100 and 32 gives 0.
        return (float) ((f - 32) * 5 / 9.0);
    }

    static public float C2F(float c) {
        return (float) (((c) * 1.8) + 32);
    }

    /**
     * Convert Floating Point tempInUnknown to Fahrenheit. If the tempUnit equals FAHRENHEIT
     * then return original tempInUnknown. Otherwise, convert from Celcius to Fahrenheit.
     *
     * @param tempInUnknown temperature of unknown unit
     * @param tempUnit      unit of tempInUnknown
     * @return String representation of the Floating Point value of tempInUnknown
     * in Fahrenheit.
     * @throws NumberFormatException Thrown if tempInUnknown has to be converted and is not a valid number
     */
    static public String getTempTextInF(String tempInUnknown, int tempUnit)
            throws NumberFormatException {
        // Any unit other than FAHRENHEIT, including UNINTIALIZED, is treated as Celsius. "25"
        // becomes "77.0", while Fahrenheit text is returned unparsed.
        if (tempUnit != TemperatureUnit.FAHRENHEIT) {
            float temp = Float.parseFloat(tempInUnknown);
            tempInUnknown = String.valueOf(C2F(temp));
        }
        return tempInUnknown;
    }


    static public String getTempUnitString(int unitType) {
        String strUnit = Fahrenheit;
        // Unknown unit types, including UNINTIALIZED, fall back to the Fahrenheit symbol.
        switch (unitType) {
            case TemperatureUnit.CELCIUS:
                strUnit = Celsius;
                break;
            case TemperatureUnit.FAHRENHEIT:
                strUnit = Fahrenheit;
        }

        return strUnit;
    }
}
