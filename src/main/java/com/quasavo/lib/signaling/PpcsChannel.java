/*
 * Wraps a PpcsApi as a Channel. The constructor creates the api in device or client role, and
 * startChannel hands it an internal PpcsCallback that forwards events to the caller's
 * ChannelCallback. stopChannel stops and then releases the api, and both start and stop are
 * synchronized on the instance. Publishes are dropped silently for empty payloads or a missing
 * api.
 */
package com.quasavo.lib.signaling;

import android.content.Context;
import android.text.TextUtils;

import com.quasavo.lib.signaling.ppcs.PpcsApi;
import com.quasavo.lib.signaling.ppcs.PpcsConstant;
import com.quasavo.lib.signaling.ppcs.content.PpcsCallback;
import com.quasavo.lib.signaling.ppcs.content.PpcsException;
import com.quasavo.lib.util.SLog;

import org.json.JSONObject;

public class PpcsChannel extends Channel {

	private static final String TAG = "PpcsChannel";
	private Context mContext = null;
	private PpcsApi mPpcsApi = null;
	private final String mInitString;
	private final String mDid;
	private final String mApiLCRC; 
	private ChannelCallback mCallback = null;
	
	public PpcsChannel(Context context, ChannelCallback cb,String initString, String did, String apiLicenseCRC) {
		mInitString = initString;
		mDid = did;
		mApiLCRC = apiLicenseCRC;
		mContext = context;
		// init reads only the strings and context, so setting the callback afterwards is harmless,
		// because the internal callback reaches the api only in start.
		init();
		mCallback = cb;
	}

	private void init() {
		// A null or empty license CRC selects client role, and any other value selects device
		// role.
		if (TextUtils.isEmpty(mApiLCRC)) {
			SLog.d(TAG, "asClient");
			mPpcsApi = PpcsApi.asClient(mContext, mInitString, mDid);
		} else {
			SLog.d(TAG, "asDevice");
			mPpcsApi = PpcsApi.asDevice(mContext, mInitString, mDid, mApiLCRC);
		}	
	}
		
	private PpcsCallback mPpcsCallback = new PpcsCallback() {

		@Override
		public void connectCallback(String did, int type) {
			SLog.d(TAG, "connectCallback did = " + did + ", type = " + type);
			// Reports the id given at construction rather than the did from the api, as the other
			// callbacks do.
			mCallback.onConnected(mDid,type);
		}

		@Override
		public void reconnectCallback(String did) {

		}

		@Override
		public void disconnectCallback(String did, int type) {
			SLog.d(TAG, "disconnectCallback did=" + did);
			if (mCallback != null) {
				// Only the data channel's disconnect is forwarded, while other channel types are
				// just logged.
				if (type == PpcsConstant.CHANNEL_TYPE_DATA) {
					mCallback.onDisconnected(mDid);
				}
			}
		}

		@Override
		public void receivedMsgCallback(String did, String msg) {
			SLog.d(TAG, "receivedMsgCallback did=" + did);		
			if (mCallback != null) {
				mCallback.onReceiveMessage(mDid, msg);
			} else {
				SLog.w(TAG, "cb is null");
			}
		}

		@Override
		public void receivedDataByteCallback(String did, byte[] msg) {
			SLog.d(TAG, "receivedDataByteCallback did=" + did);
			if (mCallback != null) {	
				mCallback.onReceiveDataByte(mDid, msg);
			} else {
				SLog.w(TAG, "cb is null");
			}
		}

		@Override
		public void errorCallback(String did, int error) {
			SLog.d(TAG, "errorCallback did=" + did);
			if (mCallback != null) {
				// The api callback carries only an error code, so an empty message is passed.
				mCallback.onConnectError(mDid, error, "");
			}
		}
	};


	private synchronized boolean start() {
		SLog.d(TAG, "**************** start ppcs");
		boolean rv = true;
		try {
			// Any PpcsException is printed and turned into a false return.
			mPpcsApi.start(mPpcsCallback);
		} catch (PpcsException e) {
			e.printStackTrace();
			rv = false;
		}
		return rv;
	}

	private synchronized boolean stop() {
		SLog.d(TAG, "**************** stop ppcs");
		boolean rv = true;
		try {
			// Release is in the same try as stop, so a failing stop skips release and returns
			// false.
			mPpcsApi.stop();
			mPpcsApi.release();
		} catch (PpcsException e) {
			e.printStackTrace();
			rv = false;
		}		
		return rv;
	}
	
	@Override
	public void publish(String message) {
		if (!TextUtils.isEmpty(message) && mPpcsApi != null) {
			mPpcsApi.publish(message);
		}
		
	}

	@Override
	public void publish(JSONObject message) {
		// Sent as its toString text through the String overload, so that overload's emptiness and
		// api checks apply.
		String msg = message.toString();
		publish(msg);
	}
	

	@Override
	public void publish(byte[] data) {
		if (data.length > 0 && mPpcsApi != null) {
			mPpcsApi.publish(data);
		}
	}

	@Override
	public boolean startChannel() {
		return start();
	}

	@Override
	public boolean stopChannel() {
		return stop();
	}

}
