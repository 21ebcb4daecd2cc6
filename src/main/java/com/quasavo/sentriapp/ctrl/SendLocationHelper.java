/*
 * Broadcasts this device's last passively known location on the local network over UDP, starting
 * as soon as it is constructed. The constructor starts a "UDP" handler thread and sends the first
 * message. Each time that message is handled, it posts a broadcast runnable, schedules itself
 * again one second later and increments a counter. When the counter reaches the limit, stop clears
 * the queue and quits the thread. Each runnable sends one "UpdateLocation:" datagram whose payload
 * is a JSON array of latitude and longitude.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quasavo.lib.util.NetHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.util.Const;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;

public class SendLocationHelper {
    private static final String TAG = SendLocationHelper.class.getSimpleName();
    private final int WHAT_SEND_UDP_BROADCAST = 1;
    private Context mContext = null;
    /**
     * One fair permit, taken before the UDP port is bound and released after the send or after a
     * caught socket or IO exception.
     */
    private Semaphore mAvailable = new Semaphore(1, true);
    private HandlerThread mUDPThread = new HandlerThread("UDP");
    private Handler mUDPHandler;

    public SendLocationHelper(Context context) {
        SLog.i(TAG, "new SendLocationHelper");
        mContext = context;
        mUDPThread.start();
        mUDPHandler = new Handler(mUDPThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case WHAT_SEND_UDP_BROADCAST:
                    SLog.i(TAG, "Receive MSG : WHAT_SEND_UDP_BROADCAST");
                    // With a limit of 10, rounds with count 0 through 9 each post a broadcast. At
                    // count 10, stop quits the looper. The post and reschedule that follow in the
                    // same call are then not delivered, so about ten datagrams go out, one second
                    // apart.
                    if( count >= SEND_UDP_BROADCAST_COUNT ) {
                        stop();
                    }
                    this.post(new BroadcastUdpRunnable());
                    this.sendEmptyMessageDelayed(WHAT_SEND_UDP_BROADCAST,1000);
                    ++count;
                    break;
                }
            }
        };
        
        
        // The first round runs right away, not after one second.
        mUDPHandler.sendEmptyMessage(WHAT_SEND_UDP_BROADCAST);
    }

    public void stop() {
        SLog.d(TAG, "stop");

        if (mUDPHandler != null) {
            // Drops the pending delayed message and any broadcast runnable that has not run yet.
            mUDPHandler.removeCallbacksAndMessages(null);
            mUDPHandler = null;
        }

        if (mUDPThread != null) {
            // After quit, messages sent to this looper are not delivered. This is what ends the
            // cycle.
            mUDPThread.quit();
            mUDPThread = null;
        }

    }

    private class BroadcastUdpRunnable implements Runnable{
        public BroadcastUdpRunnable() {
            SLog.i(TAG, "new BroadcastUdpRunnable");
        }
        
        public void run() {
            // Uses the passive provider's last fix and requests no new one. A null location skips
            // the round without sending anything.
            LocationManager locationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
            Location loc = locationManager
                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (loc != null) {
                JSONArray json = new JSONArray();
                try {
                    // JSONArray.put rejects NaN or infinite doubles with a JSONException. That
                    // exception is printed here, and the send goes ahead with whatever the array
                    // holds.
                    json.put(loc.getLatitude());
                    json.put(loc.getLongitude());
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                String messageStr = "UpdateLocation:";
                messageStr += json.toString();
                SLog.i(TAG, "Broadcast string\n" + messageStr);
                try {
                    mAvailable.acquireUninterruptibly();
                    InetAddress broadcastIp = NetHelper
                            .getBroadcastAddress(mContext);
                    SLog.d(TAG, "broadcastIp=" + broadcastIp.getHostAddress());

                    // Binds the same local UDP port that the pairing broadcast uses. The finally
                    // block closes it before the next round.
                    DatagramSocket ssocket = new DatagramSocket(
                            Const.UDP_SOCKET_PORT);
                    try {
                        ssocket.setBroadcast(true);
                        // The datagram goes to the network broadcast address on Const.SOCKET_PORT.
                        DatagramPacket packet = new DatagramPacket(messageStr
                                .getBytes(), messageStr.length(), broadcastIp,
                                Const.SOCKET_PORT);

                        ssocket.send(packet);
                    } finally {
                        ssocket.close();
                    }
                    mAvailable.release();
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    mAvailable.release();
                } catch (IOException e) {
                    e.printStackTrace();
                    mAvailable.release();
                }
            }
        }
    }
    
    /**
     * Maximum number of rounds. count is never reset, so one instance runs only one series.
     */
    private final int SEND_UDP_BROADCAST_COUNT = 10;
    private int count = 0;
}
