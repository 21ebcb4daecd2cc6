/*
 * Checks that CpuUsageUtil, with remote debugging on, adds one text overlay to the window manager,
 * fills it with a CPU percentage driven by the main looper, and removes it on stop. The Houdini
 * debug flag is shared singleton state, so it is switched off after each test.
 */
package com.quasavo.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpuUsageUtilTest {
    @After
    public void debugOff() {
        Houdini.get().setRemoteDebug(false);
    }

    @Test
    public void overlayShowsTheCpuUsageWhileDebuggingAndGoesOnStop() {
        // the overlay is for debug builds: the flag is read when CpuUsageUtil loads
        Houdini.get().setRemoteDebug(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(wm);
        int before = windows.getViews().size();

        CpuUsageUtil.getInstance().startReadCpuUsage(activity);
        // The second start must not add a second overlay, so the window count grows by exactly
        // one.
        CpuUsageUtil.getInstance().startReadCpuUsage(activity);
        List<View> views = windows.getViews();
        assertEquals(before + 1, views.size());
        // The new overlay is the view appended after those already present.
        TextView overlay = (TextView) views.get(before);
        // Advances the main looper 50 ms at a time, up to 100 steps or 5 s, until the first
        // reading is posted; the text must then read like CPU : 12.5%.
        for (int i = 0; i < 100 && overlay.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(overlay.getText().toString(), overlay.getText().toString().matches("CPU : \\d+(\\.\\d{1,2})?%"));

        CpuUsageUtil.getInstance().stopReadCpuUsage(activity);
        assertEquals(before, windows.getViews().size());
    }
}
