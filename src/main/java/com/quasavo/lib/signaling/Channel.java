/*
 * Defines the abstract transport that callers start, publish text, JSON or bytes through, and
 * stop, with events coming back through ChannelCallback keyed by a device id.
 */
package com.quasavo.lib.signaling;

import org.json.JSONObject;

public abstract class Channel {
	public interface ChannelCallback {
		void onConnected(String did,int type);
		void onDisconnected(String did);
        void onConnectError(String did, int error, String errorMessage);
		void onReceiveMessage(String did, String message);
		void onReceiveDataByte(String did, byte[] message);
	}

	public abstract boolean startChannel();
	public abstract boolean stopChannel();
	public abstract void publish(String message);
	public abstract void publish(JSONObject message);
	public abstract void publish(byte[] data);
	
}
