/*
 * Checks TemperatureUtil's display and conversion rules: a Fahrenheit reading shown in a chosen
 * unit, entered text turned into Fahrenheit, and the symbol chosen for each unit setting.
 */
package com.quasavo.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemperatureUtilTest {
    @Test
    public void fahrenheitIsShownRoundedInTheChosenUnit() {
        assertEquals("22\u2103", TemperatureUtil.getTemperatureString(72, TemperatureUtil.Celsius));
        // Rounding is to the nearest degree, not truncation: 33°F is 0.56°C and shows as 1, 31°F
        // is -0.56°C and shows as -1, and 72°F is 22.2°C and shows as 22.
        assertEquals("1\u2103", TemperatureUtil.getTemperatureString(33, TemperatureUtil.Celsius));
        assertEquals("-1\u2103", TemperatureUtil.getTemperatureString(31, TemperatureUtil.Celsius));
        assertEquals("72\u2109", TemperatureUtil.getTemperatureString(72, TemperatureUtil.Fahrenheit));
        // only the symbol converts: the letter shows the Fahrenheit value
        assertEquals("72C", TemperatureUtil.getTemperatureString(72, TemperatureUtil.C));
    }

    @Test
    public void textInAnyUnitButFahrenheitIsReadAsCelsius() {
        // Celsius text converts as 25 × 9/5 + 32 = 77 and comes back as 77.0, while Fahrenheit
        // text comes back as given.
        assertEquals("77.0", TemperatureUtil.getTempTextInF("25", TemperatureUtil.TemperatureUnit.CELCIUS));
        assertEquals("77.0", TemperatureUtil.getTempTextInF("25", TemperatureUtil.TemperatureUnit.UNINTIALIZED));
        assertEquals("71.6", TemperatureUtil.getTempTextInF("71.6", TemperatureUtil.TemperatureUnit.FAHRENHEIT));
        // UNINTIALIZED shows the Fahrenheit symbol, even though getTempTextInF reads text in that
        // unit as Celsius.
        assertEquals(TemperatureUtil.Fahrenheit, TemperatureUtil.getTempUnitString(TemperatureUtil.TemperatureUnit.UNINTIALIZED));
        assertEquals(TemperatureUtil.Celsius, TemperatureUtil.getTempUnitString(TemperatureUtil.TemperatureUnit.CELCIUS));
    }

    @Test(expected = NumberFormatException.class)
    public void celsiusTextThatIsNoNumberThrows() {
        TemperatureUtil.getTempTextInF("--", TemperatureUtil.TemperatureUnit.CELCIUS);
    }
}
