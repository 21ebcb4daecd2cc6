/*
 * Runs a local-network scan for devices that can be paired. startScan first binds a TCP server
 * socket. A worker on the "Socket" thread then sends a UDP broadcast and accepts connections in a
 * loop while the scan flag is set. Each accepted connection is read as one JSON line on the "Pair"
 * thread, which also sends the broadcasts. Every change to the pairing map and every listener
 * callback goes through UIHandler messages, so they all run on the looper of the thread that first
 * called getInstance. Broadcasts repeat every 5 seconds until a 20.1 second timeout, or a bind or
 * accept failure, ends the scan and reports the devices marked ready.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quasavo.lib.signaling.DeviceHelper;
import com.quasavo.lib.smartdevices.utils.JsonHelper;
import com.quasavo.lib.util.NetHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.util.Const;
import com.quasavo.sentriapp.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PairQuasavoHelper {

	private static final String TAG = PairQuasavoHelper.class.getSimpleName();
	/**
	 * Single shared instance, created lazily by the synchronized getInstance.
	 */
	private static PairQuasavoHelper sPairQuasavoHelper = null;
	
	/**
	 * Gap between one successful UDP broadcast and the next, in milliseconds.
	 */
	private static final long BROADCAST_DELAYED_TIME = 5000; // 5s
	/**
	 * Delay after startScan before the timeout message ends the scan and reports results, in
	 * milliseconds.
	 */
	private static final long TIMEOUT_DURATION = 20100; // 20.1s
	
	private Context mContext;
	private UIHandler mUIHandler = null;

	/**
	 * Keyed by device id. An id whose device answered with a non-zero return maps to null, and the
	 * timeout report skips those entries.
	 */
	private Map<String, QuasavoPairInfo> mQuasavoPairMap = new HashMap<String, QuasavoPairInfo>();
	/**
	 * Set by startScan and cleared only by the timeout message. The accept loop and the
	 * rebroadcast step both stop once it is false.
	 */
	private boolean mIsScanning = false;

	/**
	 * A linked set keeps callbacks in registration order and ignores a listener that is registered
	 * twice.
	 */
	private LinkedHashSet<OnPairQuasavoListener> mPairQuasavoListenerSet = new LinkedHashSet<OnPairQuasavoListener>();
	
	/**
	 * Broadcast runnables and client-response runnables share this thread, so a broadcast and a
	 * response read never run at the same time.
	 */
	private HandlerThread mUDPThread = new HandlerThread("Pair");
	private Handler mUDPHandler;
	/**
	 * Kept apart from the UDP thread because the accept loop blocks it for the whole scan.
	 */
	private HandlerThread mSocketThread = new HandlerThread("Socket");
	private Handler mSocketHandler;

	private ServerSocket mServerSocket = null;
	/**
	 * Each HandlerThread is started before getLooper is called, so the handler gets a live looper.
	 * UIHandler uses the default constructor, which binds it to the calling thread's looper.
	 */
	private PairQuasavoHelper(Context context) {
		mContext = context.getApplicationContext();
		mUIHandler = new UIHandler();

		mSocketThread.start();
		mSocketHandler = new Handler(mSocketThread.getLooper());
		
		mUDPThread.start();
		mUDPHandler = new Handler(mUDPThread.getLooper());
	}

	/**
	 * The context is only used on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public synchronized static PairQuasavoHelper getInstance(Context context) {
		SLog.d(TAG, "getInstance");
		if (sPairQuasavoHelper == null) {
			sPairQuasavoHelper = new PairQuasavoHelper(context);
		}

		return sPairQuasavoHelper;
	}
	
	/**
	 * Per-device scan result. mIsReadyToPair becomes true only when the device sends a result with
	 * return 0.
	 */
	public static class QuasavoPairInfo {
		public String mQuasavoId;
		public String mQuasavoName = null;
		public String mSecretString = null;

		public boolean mIsReadyToPair = false;
	}
	
	/**
	 * onFoundQuasavo fires once for each ready message about a known device. onScanFinish receives
	 * the list of ready devices, which can be empty.
	 */
	public interface OnPairQuasavoListener {
		void onFoundQuasavo(QuasavoPairInfo pairInfo);
		void onScanFinish(List<QuasavoPairInfo> pairInfoList);
	}
	
	/**
	 * Null listeners are ignored, and the set ignores duplicates.
	 */
	public void registerListener(OnPairQuasavoListener listener) {
		SLog.d(TAG, "registerListener()");
		if(listener != null)
			mPairQuasavoListenerSet.add(listener);
	}
	
	public void unregisterListener(OnPairQuasavoListener listener) {
		mPairQuasavoListenerSet.remove(listener);
	}
	
	/**
	 * The flag is checked first, so a second call during a scan does nothing.
	 */
	public void startScan() {
		SLog.d(TAG, "startScan isScanning=" + mIsScanning);
		if (mIsScanning)
			return;

		mIsScanning = true;

		// The server socket is bound before anything is broadcast, so replies always have a
		// listener. If binding fails, scanFail ends the scan at once through the timeout path,
		// which clears the flag so startScan can run again.
		try {
			mServerSocket = new ServerSocket(Const.SOCKET_PORT);
		} catch (IOException e) {
			SLog.e(TAG, "IOException when new ServerSocket!!", e);
			mUIHandler.scanFail();
			return;
		}
		
		// The map is cleared before the accept loop starts, so one scan's results never mix with
		// the previous scan's.
		mQuasavoPairMap.clear();
		serverSocketWait(mServerSocket);
		// Schedules the end of the scan. Its handler closes the server socket, which makes the
		// blocked accept throw and ends the loop.
		mUIHandler.delayedTimeout(TIMEOUT_DURATION);
	}
	
	private void sendBroadcast() {
		mUDPHandler.post(new BroadcastUdpRunnable(mContext, mUIHandler));
	}
	
	private void serverSocketWait(ServerSocket serverSocket) {
		mSocketHandler.post(new ServerSocketWaitRunnable(mUIHandler, serverSocket));
	}
	
	private void handleClientResponse(Socket clientSocket) {
		mUDPHandler.post(new HandleClientResponseRunnable(mUIHandler, clientSocket));
	}
	
	private static class BroadcastUdpRunnable implements Runnable {
		private UIHandler mHandler = null;
		private Context mContext = null;

		public BroadcastUdpRunnable(Context context, UIHandler handler) {
			mContext = context.getApplicationContext();
			mHandler = handler;
		}

		@Override
		public void run() {
			boolean isError = false;
			SLog.d(TAG, "BroadcastUdpTask executing");

			// The request text is "RequestUUID:" followed by this device's id.
			String messageStr = "RequestUUID:" + DeviceHelper.getDeviceID();
			DatagramSocket socket = null;
			try {
				InetAddress broadcastIp = NetHelper.getBroadcastAddress(mContext);
				SLog.d(TAG, "broadcastIp=" + broadcastIp.getHostAddress());

				// The local UDP port is bound again for each broadcast and released in finally, so
				// the next broadcast can bind it.
				socket = new DatagramSocket(Const.UDP_SOCKET_PORT);
				socket.setBroadcast(true);
				// The packet goes to the network broadcast address on the same port number as the
				// TCP server socket.
				DatagramPacket packet = new DatagramPacket(
						messageStr.getBytes(), messageStr.length(), broadcastIp,
						Const.SOCKET_PORT);

				socket.send(packet);
			} catch (IOException e) {
				SLog.e(TAG, "BroadcastUdpTask error", e);
				isError = true;
			} finally {
				Util.closeSocket(socket);
			}

			// The next broadcast is scheduled only after a successful send. A failed send stops
			// rebroadcasting, but the accept loop keeps running until the timeout.
			if (!isError) {
				mHandler.broadcastUDPDelayed();
			}
		}
	}

	/**
	 * Handle client response
	 */
	private static class HandleClientResponseRunnable implements Runnable {
		private Socket mClientSocket = null;
		private UIHandler mHandler = null;
		
		public HandleClientResponseRunnable(UIHandler handler, Socket clientSocket) {
			mClientSocket = clientSocket;
			mHandler = handler;
		}
		
		@Override
		public void run() {
			SLog.d(TAG, "HandleClientResponseTask");
			// Skips a null or already closed socket, as handed over from the accept loop.
			if (mClientSocket == null || mClientSocket.isClosed() == true) {
				SLog.d(TAG, "mClientSocket=" + (mClientSocket == null));
				return;
			}

			String input = null;

			// read data from the client. Our client will send data to us in
			// plain text so we use appropriate reader.
			try {
				BufferedReader instream = new BufferedReader(
						new InputStreamReader(mClientSocket.getInputStream()));
				// Only the first line is read; anything after it is ignored. Null means the peer
				// closed the stream without sending a line.
				input = instream.readLine();
				if (input == null) {
					return;
				}
			} catch (IOException e) {
				SLog.e(TAG, "HandleClientResponseTask IOException", e);
				e.printStackTrace();
				return;
			} finally {
				// The socket is closed after the read on every path and before parsing, so no
				// reply is ever written back.
				Util.closeSocket(mClientSocket);
			}
			SLog.i(TAG, "BufferedReader input = " + input);

			try {
				JSONObject json = new JSONObject(input);
				JsonHelper.dumpJSON(TAG, "json=", json);
				// A message with "result" reports on a device already found; a message without it
				// announces a new device.
				if (json.has("result")) {
					SLog.d(TAG, "HandleClientResponseTask has result");
					// {"command":"UpdateReadyToConnect",
					// "result":{"quasavo_id":"...", "return":0}}
					String quasavoId = json.getJSONObject("result")
							.getString("quasavo_id");
					int result = json.getJSONObject("result").getInt("return");
					// Return 0 marks the device ready and notifies listeners. Any other value maps
					// its id to null.
					if (result == 0)
						mHandler.updateQuasavoPairReady(quasavoId);
					else
						mHandler.removeQuasavoPair(quasavoId);
				} else {
					SLog.d(TAG, "HandleClientResponseTask no result");
					// {"quasavo_id":"...","quasavo_name":"..."}
					QuasavoPairInfo si = new QuasavoPairInfo();
					si.mQuasavoId = json.getString("quasavo_id");
					si.mQuasavoName = json.getString("quasavo_name");

					mHandler.addQuasavoPair(si);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Wait for client's connection
	 */
	private class ServerSocketWaitRunnable implements Runnable {
		private UIHandler mHandler = null;
		private ServerSocket mServerSocket = null;
		public ServerSocketWaitRunnable(UIHandler handler, ServerSocket serverSocket) {
			mHandler = handler;
			mServerSocket = serverSocket;
		}
		
		@Override
		public void run() {
			SLog.d(TAG, "ServerSocketWaitTask executing");
			// The first broadcast is posted from here, after the server socket exists. Later ones
			// are scheduled by UIHandler.
			sendBroadcast();

			Socket clientSocket = null;
			boolean isError = false;
			// When the timeout closes the socket, accept throws, isError is set, and scanFail
			// posts a second timeout message. That message does nothing because the flag is
			// already false.
			while (mIsScanning) {

				try {
					clientSocket = mServerSocket.accept();
				} catch (IOException e) {
					e.printStackTrace();
					isError = true;
				}
				
				if (clientSocket == null)
					SLog.i(TAG, "Client Socket is null");
				else
					SLog.i(TAG, "Client Socket returned : "
							+ clientSocket.toString());
				
				if (isError) {
					mHandler.scanFail();
					return;
				}
				// Each accepted socket is handed to the UDP thread, so the loop goes straight back
				// to accept.
				handleClientResponse(clientSocket);
			}
		}
	}

	/**
	 * All reads and writes of the pairing map and all listener callbacks happen in this handler,
	 * on one looper thread.
	 */
	private class UIHandler extends Handler {
		private static final int WHAT_BROADCAST_UDP = 101;
		private static final int WHAT_ADD_QUASAVO_PAIR = 102;
		private static final int WHAT_UPDATE_QUASAVO_PAIR_READY = 103;
		private static final int WHAT_REMOVE_QUASAVO_PAIR = 104;
		private static final int WHAT_TIMEOUT = 105;
		
		@Override
		public void handleMessage(Message msg) {
			SLog.d(TAG, "handleMessage = " + msg.what);
			Set<String> quasavoIdList = null;
			switch (msg.what) {
			case WHAT_BROADCAST_UDP:
				// Rebroadcasting stops once the scan has ended, which breaks the 5 second cycle.
				if (mIsScanning)
					sendBroadcast();
				break;

			case WHAT_ADD_QUASAVO_PAIR:
				QuasavoPairInfo info = (QuasavoPairInfo) msg.obj;
				if (info != null)
					mQuasavoPairMap.put(info.mQuasavoId, info);
				break;

			case WHAT_UPDATE_QUASAVO_PAIR_READY:
				String quasavoId = (String) msg.obj;
				if (quasavoId != null) {
					QuasavoPairInfo quasavoPairInfo = mQuasavoPairMap
							.get(quasavoId);
					// A ready message for an id that never announced itself, or that maps to null,
					// is only logged.
					if(quasavoPairInfo == null) {
						SLog.d(TAG, "quasavoPairInfo is null");
					} else {
						quasavoPairInfo.mIsReadyToPair = true;
						
						for (OnPairQuasavoListener listener : mPairQuasavoListenerSet) {
							listener.onFoundQuasavo(quasavoPairInfo);
						}
					}
				}
				break;

			case WHAT_REMOVE_QUASAVO_PAIR:
				quasavoId = (String) msg.obj;
				if (quasavoId != null)
					mQuasavoPairMap.put(quasavoId, null);
				break;

			case WHAT_TIMEOUT:
				// The guard makes sure results are reported once per scan, even when scanFail and
				// the delayed timeout both arrive.
				if(mIsScanning) {
					mIsScanning = false;
					Util.closeSocket(mServerSocket);
					quasavoIdList = mQuasavoPairMap.keySet();
					
					List<QuasavoPairInfo> quasavoPairInfoList = new ArrayList<QuasavoPairInfo>();
					// Only non-null, ready entries are collected. Their order follows the
					// HashMap's iteration order.
					for (String quasavoID : quasavoIdList) {
						QuasavoPairInfo quasavoPairInfo = mQuasavoPairMap
								.get(quasavoID);
						if (quasavoPairInfo != null
								&& quasavoPairInfo.mIsReadyToPair)
							quasavoPairInfoList.add(quasavoPairInfo);
					}
				
					for (OnPairQuasavoListener listener : mPairQuasavoListenerSet) {
						listener.onScanFinish(quasavoPairInfoList);
					}
				}
				break;
			}
		}

		/**
		 * A failure is handled as an immediate timeout.
		 */
		public void scanFail() {
			Message msg = obtainMessage(WHAT_TIMEOUT);
			this.sendMessage(msg);
		}
		
		public void delayedTimeout(long timeoutDuration) {
			Message msg = obtainMessage(WHAT_TIMEOUT);
			this.sendMessageDelayed(msg, timeoutDuration);
		}
		
		public void broadcastUDPDelayed() {
			Message msg = obtainMessage(WHAT_BROADCAST_UDP);
			this.sendMessageDelayed(msg, BROADCAST_DELAYED_TIME);
		}
		
		public void removeQuasavoPair(String quasavoId) {
			Message msg = obtainMessage(WHAT_REMOVE_QUASAVO_PAIR);
			msg.obj = quasavoId;
			this.sendMessage(msg);
		}
		
		public void addQuasavoPair(QuasavoPairInfo quasavoPairInfo) {
			Message msg = obtainMessage(WHAT_ADD_QUASAVO_PAIR);
			msg.obj = quasavoPairInfo;
			this.sendMessage(msg);
		}
		
		public void updateQuasavoPairReady(String quasavoId) {
			Message msg = obtainMessage(WHAT_UPDATE_QUASAVO_PAIR_READY);
			msg.obj = quasavoId;
			this.sendMessage(msg);
		}
	}
}
