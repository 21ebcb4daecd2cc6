/*
 * Checks that SmartDeviceCreator turns a JSON array of smart devices into typed models, and that a
 * parsed model writes its JSON back out.
 */
package com.quasavo.lib.smartdevices.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartDeviceCreatorTest {
    @Test
    public void buildsTheDeviceListOfTheQuasavoFromItsJson() {
        // Type 1 in the first entry yields a toggle device that carries its name, id and on state.
        // The second entry's type 42 has no model, so of the two entries only one remains.
        List<BaseSmartDevice> list = SmartDeviceCreator.parseToList("["
                + "{\"provider\":\"wemo\",\"type\":1,\"name\":\"Lamp\",\"device_id\":\"w1\","
                + "\"available\":true,\"authorized\":true,\"is_on\":true},"
                + "{\"provider\":\"x\",\"type\":42,\"name\":\"?\"}]");
        // the unknown type is skipped
        assertEquals(1, list.size());
        QuasavoToggleDevice lamp = (QuasavoToggleDevice) list.get(0);
        assertEquals("Lamp", lamp.getName());
        assertEquals("w1", lamp.getDeviceId());
        assertTrue(lamp.getIsOn());
    }

    @Test
    public void aLightWithoutColourTurnsBackIntoJson() {
        // Type 2 with no colour keys still parses, and toJSON keeps the device_id.
        BaseSmartDevice light = SmartDeviceCreator.parseToList("[{\"provider\":\"hue\",\"type\":2,"
                + "\"name\":\"Bulb\",\"device_id\":\"h1\",\"is_on\":true}]").get(0);
        assertEquals("h1", light.toJSON().optString("device_id"));
    }
}
