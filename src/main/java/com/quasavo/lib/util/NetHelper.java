/*
 * Network helpers for the Wi-Fi interface. getBroadcastAddress derives a subnet mask from the
 * DHCP-reported address and gateway and turns it into a broadcast InetAddress.
 * recordWlan0TrafficData reads interface packet counters and per-uid TrafficStats and logs each
 * with its change since the previous call. It then keeps these readings in static fields for the
 * next call.
 */
package com.quasavo.lib.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class NetHelper {
    private static final String TAG = NetHelper.class.getSimpleName();


    /**
     * Try to get the 'Broadcast' address for the current ip
     *
     * @param context
     * @return the broadcast address
     * @throws IOException
     */
    public static InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int netmask = getNetmask(dhcp.ipAddress, dhcp.gateway);

        int broadcast = (dhcp.ipAddress & netmask) | ~netmask;
        byte[] quads = new byte[4];
        // Byte k is taken from bits k*8 to k*8+7, so the lowest-order byte of the int becomes the
        // first octet.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

        return InetAddress.getByAddress(quads);
    }

    /**
     * XOR with the inverted gateway sets a bit to one wherever the two addresses agree; each byte
     * that is all ones adds 255 at that byte position, and every other byte stays zero.
     */
    private static int getNetmask(int localAddress, int gatewayAddress) throws IOException {
        int netmask = 0;

        // each byte where local and gateway addresses agree becomes 255 in the mask
        int temp = localAddress ^ (~gatewayAddress);
        for (int i = 0; i < 4; i++) {
            netmask += ((temp & (255 << i * 8)) == 255 << i * 8) ? (255 << i * 8) : 0;

        }

        return netmask;
    }


    /**
     * Readings from the previous call; they start at zero, so the deltas logged on the first call
     * equal the totals.
     */
    static long lastRawTx = 0, lastRawRx = 0;
    static long lastTx = 0, lastRx = 0, lastTxBytes = 0, lastRxBytes = 0;

    public static boolean recordWlan0TrafficData() {
        int uid = android.os.Process.myUid();

        try {
            Process p = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/statistics/tx_packets" + "\n");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            long currRawTx;
            try {
                // The finally block destroys the process and closes the reader even when readLine
                // returns null or non-numeric text and parseLong throws; the outer catch then logs
                // the exception and the stored readings are left unchanged.
                currRawTx = Long.parseLong(bufferedReader.readLine());
            } finally {
                p.destroy();
                bufferedReader.close();
            }
            long currTx = TrafficStats.getUidTxPackets(uid);
            long currTxBytes = TrafficStats.getUidTxBytes(uid);


            p = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/statistics/rx_packets" + "\n");
            bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            long currRawRx;
            try {
                currRawRx = Long.parseLong(bufferedReader.readLine());
            } finally {
                p.destroy();
                bufferedReader.close();
            }
            long currRx = TrafficStats.getUidRxPackets(uid);
            long currRxBytes = TrafficStats.getUidRxBytes(uid);

            SLog.i(TAG, "+-----------------------------------------------------");
            SLog.i(TAG, String.format("|               tx           /  rx"));
            SLog.i(TAG, String.format("|  *curr %10d (%6d) / %-10d (%-6d)",
                    currRawTx, (currRawTx - lastRawTx),
                    currRawRx, (currRawRx - lastRawRx)));
            SLog.i(TAG, String.format("| Packet %10d (%6d) / %-10d (%-6d)",
                    currTx, (currTx - lastTx),
                    currRx, (currRx - lastRx)));
            SLog.i(TAG, String.format("|  Bytes %10d (%6d) / %-10d (%-6d)",
                    currTxBytes, (currTxBytes - lastTxBytes),
                    currRxBytes, (currRxBytes - lastRxBytes)));

            SLog.i(TAG, "|");
            SLog.i(TAG, "+-----------------------------------------------------");

            lastRawTx = currRawTx;
            lastRawRx = currRawRx;
            lastTx = currTx;
            lastRx = currRx;
            lastTxBytes = currTxBytes;
            lastRxBytes = currRxBytes;

        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }

}
