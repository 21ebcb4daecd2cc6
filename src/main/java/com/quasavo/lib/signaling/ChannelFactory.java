/*
 * Builds a Channel from a Bundle of settings. buildChannel rejects a null Bundle, then buildPpcs
 * reads the keys and picks a constructor by hostMode. Host mode needs all three keys and passes
 * the apil value on. Otherwise only the init string and did are required, and an empty apil is
 * passed. Both paths end in a PpcsChannel, which chooses device or client role from whether apil
 * is empty.
 */
package com.quasavo.lib.signaling;

import android.content.Context;
import android.os.Bundle;

import com.quasavo.lib.util.SLog;

public class ChannelFactory {

	private static final String TAG = "ChannelFactory";

	public static final String KEY_INIT_STR = "key_ppcs_init_str";
	public static final String KEY_DID = "key_ppcs_did";
	public static final String KEY_APIL = "key_ppcs_apil";

	public static Channel buildChannel(Context context, Channel.ChannelCallback callback, boolean hostMode, Bundle extraData) {
		// The callback must be non-null, since toString is called on it before any other check.
		SLog.d(TAG, "callback is "+callback.toString());
		if (extraData == null) {
			throw new IllegalStateException("extraData is null");
		}
		SLog.d(TAG, hostMode+" "+extraData);
		return buildPpcs(context, callback, hostMode, extraData);
	}
	
	private static Channel buildPpcs(Context context, Channel.ChannelCallback callback, boolean hostMode, Bundle extraData) {
		String initStr;
		String did;
		String apil;
		Channel channel;
		
		// containsKey only proves the key exists, so getString may still return a null value
		// mapped to it.
		if (hostMode) {
			if (!extraData.containsKey(ChannelFactory.KEY_INIT_STR)
					|| !extraData.containsKey(ChannelFactory.KEY_DID)
					|| !extraData.containsKey(ChannelFactory.KEY_APIL)) {
				throw new IllegalStateException("Missing initStr or did or apil");
			}
			initStr = extraData.getString(ChannelFactory.KEY_INIT_STR);
			did = extraData.getString(ChannelFactory.KEY_DID);
			apil = extraData.getString(ChannelFactory.KEY_APIL);
			channel =  ChannelFactory.buildQuasavoP2p(context,callback,initStr,did,apil);
		} else {
			if (!extraData.containsKey(ChannelFactory.KEY_INIT_STR)
					|| !extraData.containsKey(ChannelFactory.KEY_DID)) {
				throw new IllegalStateException("Missing initStr or did or apil");
			}
			initStr = extraData.getString(ChannelFactory.KEY_INIT_STR);
			did = extraData.getString(ChannelFactory.KEY_DID);
			channel = ChannelFactory.buildMobileAppP2p(context, callback, initStr, did);
		}
		
		return channel;
	}
	
	public static Channel buildQuasavoP2p(Context context, Channel.ChannelCallback cb, String initString, String did, String apil) {
		return new PpcsChannel(context, cb, initString, did, apil);
	}

	public static Channel buildMobileAppP2p(Context context, Channel.ChannelCallback cb, String initString, String did) {
		// The empty license string is what makes PpcsChannel.init take the client path.
		return new PpcsChannel(context, cb, initString, did, "");
	}

}
