/*
 * Identifier strings for sensor kinds, with UNKNOWN for a sensor that matches none of the others.
 */
package com.quasavo.lib;

public class Names {

    public interface SensorName {
        String UNKNOWN = "Unknown";

        String MOTION = "Motion";

        String TEMP = "Temp";

        String HUMIDITY = "Humidity";

        String LIGHT = "Light";

        String VOC = "Voc";

        String CO2 = "Co2";

        String CONNECTION_STATE = "ConnectionState";

        String USER_ACTION = "UserAction";

        String BATTERY = "Battery";

        String ACCELEROMETER = "Accelerometer";
    }
}
