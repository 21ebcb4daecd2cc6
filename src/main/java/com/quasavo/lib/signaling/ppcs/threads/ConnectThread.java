package com.quasavo.lib.signaling.ppcs.threads;

import android.text.TextUtils;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.PpcsConstant;
import com.quasavo.lib.signaling.ppcs.PpcsUtil;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsConnectCallback;
import com.quasavo.lib.util.SLog;

/**
 * The thread will be working on a background. It runs until stopThread()
 * has been called or both the control and the data sessions have been
 * connected. The function <PPCS_Connect> will try to connect with the
 * device in other side with the specified DID. If the connection is
 * established successfully, it will return the session identifier. If the
 * connection fails, it will retry the connecting.
 */
public class ConnectThread extends BaseThread {
  private String mDid = "";
  private IPpcsConnectCallback mConnectCallback = null;

  public ConnectThread(String did) {
    super();
    this.mDid = did;
  }

  public void setCallback(IPpcsConnectCallback cb) {
    this.mConnectCallback = cb;
  }

  public void RemoveCallback() {
    this.mConnectCallback = null;
  }

  @Override
  protected void nullChecker() {
    if (TextUtils.isEmpty(mDid)) {
      throw new IllegalArgumentException("DID is empty");
    }
  }

  @Override
  public void run() {
    SLog.d(TAG, "** thread started");
    // An empty DID throws before any connect attempt, so onConnectThreadStop is never called in
    // that case.
    nullChecker();
    // The first successful connect is reported as the control channel and the second as the data
    // channel. After the second, the loop ends by itself.
    int connectType = PpcsConstant.CHANNEL_TYPE_CONTROL;
    while (true) {
      int ret;
      ret = PPCS_APIs.PPCS_Connect(mDid, ENABLE_INTERNET, 0);
      if (ret < 0) {
        SLog.d(TAG, String.format("Fail connect to did=%s code=%d", mDid, ret));
        if (mConnectCallback != null) {
          mConnectCallback.onConnectRetry(mDid, ret);
        }
        // Failed attempts retry every 5 seconds until stopped. The retry callback fires before
        // each wait.
        PpcsUtil.sleep(5000);
      } else {
        dumpSessionInfo(ret);
        int session = ret;
        if (mConnectCallback != null) {
          mConnectCallback.onConnectNewSessionAdded(session, connectType);
        }
        if (connectType == PpcsConstant.CHANNEL_TYPE_DATA) {
          // register data channel and stop running
          break;
        }
        connectType = PpcsConstant.CHANNEL_TYPE_DATA;
      }

      // Checked after each attempt, so a stop request waits for the current PPCS_Connect and any
      // 5-second sleep.
      if (!mRunning) {
        break;
      }
    }
    // Cleared here too because the loop can end without stopThread once the data channel is
    // reported.
    mRunning = false;
    IPpcsConnectCallback connectCallback = mConnectCallback;
    if (connectCallback != null) {
      connectCallback.onConnectThreadStop(mDid);
    }
    SLog.d(TAG, "** thread stopped");
  }
}
