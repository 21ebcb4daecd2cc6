/*
 * Feeds OrientationManager a run of raw angle readings and records what its listener is told,
 * checking that only a change of side is passed on.
 */
package com.quasavo.sentriapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {
    /** Near upright is portrait, near either side landscape; angles between and repeats say nothing. */
    @Test
    public void onlyAChangeOfSideIsReported() {
        OrientationManager manager = new OrientationManager(RuntimeEnvironment.getApplication());
        final List<Integer> seen = new ArrayList<>();
        manager.setOrientationChangedListener(seen::add);
        // Eight readings go in, yet the assertion expects just two reports, 2 then 1, so readings
        // between sides, repeats and the unknown reading each report nothing.
        int[] degrees = {0, 350, 85, 60, 275, 45, 185, OrientationManager.ORIENTATION_UNKNOWN};
        for (int d : degrees) {
            manager.onOrientationChanged(d);
        }
        assertEquals(List.of(2, 1), seen);
    }
}
