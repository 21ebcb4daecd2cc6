package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.util.Log;

import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.signaling.Channel;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;

/**
 * Start and monitor the single signaling channel, to process the connection and send/receive
 * message.
 *
 */
public class ChannelService {

  public interface StatusListener {
    public void onConnected(String cs2Did, int channelType);

    public void onConnectError(String cs2Did, int code, String desc);

    public void onUpdate(String cs2Did, String message);

    public void onDisconnected(String cs2Did);
  }

  private static final String TAG = "ChannelService";
  private Context mContext = null;
  private StatusListener mStatusListener = null;
  private QuasavoController.QuasavoDataListener mQuasavoDataListener = null;

  /**
   * Forwards channel events to the registered listeners. Text messages go to
   * StatusListener.onUpdate and binary data to QuasavoDataListener. Events arriving while no
   * listener is set are dropped.
   */
  Channel.ChannelCallback mCallback = new Channel.ChannelCallback() {
    @Override
    public void onConnected(String cs2Did, int type) {
      SLog.d(TAG, "ChannelCallback: " + type + ", onConnected()");
      if (mStatusListener != null) {
        mStatusListener.onConnected(cs2Did, type);
      }
    }

    @Override
    public void onConnectError(String cs2Did, int code, String description) {
      SLog.d(TAG, "ChannelCallback , onConnectError() " + cs2Did);
      if (mStatusListener != null) {
        mStatusListener.onConnectError(cs2Did, code, description);
      }
    }

    @Override
    public void onDisconnected(String cs2Did) {
      SLog.d(TAG, "ChannelCallback , onDisconnected()");
      if (mStatusListener != null) {
        mStatusListener.onDisconnected(cs2Did);
      }
    }

    @Override
    public void onReceiveMessage(String cs2Did, String data) {
      SLog.d(TAG, "ChannelCallback , cs2Did = " + cs2Did + "  , onReceiveMessage : " + data);
      if (mStatusListener != null) {
        mStatusListener.onUpdate(cs2Did, data);
      }
    }

    @Override
    public void onReceiveDataByte(String cs2Did, byte[] dataByte) {
      SLog.d(TAG, "ChannelCallback , cs2Did = " + cs2Did + "  , onReceiveDataByte Size: " + dataByte.length);
      if (mQuasavoDataListener != null) {
        mQuasavoDataListener.onReceiveData(dataByte);
      }
    }
  };

  /**
   * Creates the channel with false, where reCreateChannelByQuasavoId passes true, and then starts
   * it.
   */
  public ChannelService(Context context, String quasavoId) {
    mContext = context;
    QuasavoManager.getInstance(mContext).createChannel(mCallback, false, quasavoId);
    setSignalChannel(quasavoId);
  }

  public void reCreateChannelByQuasavoId(String quasavoID) {
    QuasavoManager.getInstance(mContext).createChannel(mCallback, true, quasavoID);
  }

  public void setSignalChannel(String quasavoId) {
    SLog.d(TAG, "set current SignalChannel");
    QuasavoData aQuasavo = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
    // For an unknown quasavo id, nothing is started and nothing is logged.
    if (aQuasavo != null) {
      QuasavoConnectInfo connectInfo = aQuasavo.getConnectInfo();
      Channel channel = connectInfo.getSignalChannel();
      if (channel != null) {
        channel.startChannel();
      } else {
        SLog.w(TAG, "get null signal channel");
      }
    }
  }

  /**
   * Sends the command as JSON over that Quasavo's signaling channel. An unknown id is logged and
   * ignored.
   */
  public void executeCommand(IRemoteCmd cmd, String quasavoID) {
    QuasavoData quasavoManager = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoID);

    if (quasavoManager == null) {
      Log.d(TAG, "executeCommand(), quasavoData is null :" + quasavoID);
      return;
    }

    org.json.JSONObject msg = cmd.toJSON();
    quasavoManager.getConnectInfo().publishToChannel(msg);
  }

  /**
   * There is a single listener slot. Registering replaces the previous listener, and null stops
   * all status callbacks.
   */
  public void registerListener(StatusListener listener) {
    mStatusListener = listener;
  }

  public void registerQuasavoDataListener(QuasavoController.QuasavoDataListener listener) {
    mQuasavoDataListener = listener;
  }
}
