/*
 * Drives PairQuasavoHelper's LAN scan against a LanQuasavoStandIn. onLan writes the LAN Quasavo's
 * IPv4 address into the shadow WifiManager's DhcpInfo, and AwayHomeDetectServiceTest reuses it for
 * the same purpose. The test registers a listener that collects every found device and every
 * end-of-scan list, starts the scan, and waits for the first find. It then advances the main
 * looper's clock past the scan's end to check the single finish callback.
 */
package com.quasavo.sentriapp.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.quasavo.sentriapp.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.lan.LanQuasavoStandIn;

/**
 * The LAN scan (nothing in the app starts one; this is its example). The phone's Wi-Fi is
 * the LAN Quasavo's own address, so the scan's broadcast reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PairQuasavoHelperTest {

    /** The phone's Wi-Fi DHCP info: address and gateway both the LAN Quasavo's (a /32, its own broadcast). */
    static void onLan(Context context, InetAddress address) {
        // Only the first four bytes are read, so the address must be IPv4; getAddress gives them
        // most significant first.
        byte[] b = address.getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        dhcp.gateway = dhcp.ipAddress;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @Test
    public void scanFindsLanQuasavo() throws Exception {
        LanQuasavoStandIn lan = LanQuasavoStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        onLan(app, lan.getAddress());

        // Thread-safe lists, since the listener may be called on another thread while await polls
        // them.
        final List<PairQuasavoHelper.QuasavoPairInfo> found = new CopyOnWriteArrayList<>();
        final List<List<PairQuasavoHelper.QuasavoPairInfo>> finished = new CopyOnWriteArrayList<>();
        PairQuasavoHelper helper = PairQuasavoHelper.getInstance(app);
        helper.registerListener(new PairQuasavoHelper.OnPairQuasavoListener() {
            public void onFoundQuasavo(PairQuasavoHelper.QuasavoPairInfo info) { found.add(info); }
            public void onScanFinish(List<PairQuasavoHelper.QuasavoPairInfo> list) { finished.add(list); }
        });
        helper.startScan();
        StandIns.await(() -> !found.isEmpty());
        assertEquals("QSV000001", found.get(0).mQuasavoId);
        assertEquals("Living Room", found.get(0).mQuasavoName);
        // The scan is still open: a find arrives well before the finish.
        assertTrue(finished.isEmpty());

        // Advancing the looper's clock by 20.1 s runs the delayed end of the scan, so the test
        // expects it to be posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20100));
        assertEquals(1, finished.size());
        // The final list holds exactly the one Quasavo that onFoundQuasavo reported.
        assertEquals(1, finished.get(0).size());
        assertEquals("QSV000001", finished.get(0).get(0).mQuasavoId);
    }
}
