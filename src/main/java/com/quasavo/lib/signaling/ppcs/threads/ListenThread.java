package com.quasavo.lib.signaling.ppcs.threads;

import android.text.TextUtils;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.PpcsConstant;
import com.quasavo.lib.signaling.ppcs.PpcsUtil;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsListenCallback;
import com.quasavo.lib.util.SLog;

/**
 * The thread will be working on a background. This will be a special thread
 * because it will run indefinitely until somehow the stopThread() function has
 * been called. The function <PPCS_Listen> will try to make a connection with
 * the other side with the correct DID and Api License information It will
 * return the session identifier if that handle has given
 */
public class ListenThread extends BaseThread {
  private IPpcsListenCallback mListenCallback;
  private String mDid = "";
  private String mApiCRC = "";

  public ListenThread(String did, String apiCRC) {
    super();
    this.mDid = did;
    this.mApiCRC = apiCRC;
  }

  public void setCallback(IPpcsListenCallback cb) {
    this.mListenCallback = cb;
  }

  @Override
  protected void nullChecker() {
    if (TextUtils.isEmpty(mDid)) {
      throw new IllegalArgumentException("DID is empty");
    }
    if (TextUtils.isEmpty(mApiCRC)) {
      throw new IllegalArgumentException("ApiLicense:CRC is empty");
    }
  }

  @Override
  public void run() {
    SLog.d(TAG, "** thread started");
    // An empty DID or license CRC throws before the first listen.
    nullChecker();
    while (true) {
      SLog.d(TAG, "PPCS_Listen ##");
      // Blocks for up to TIMEOUT (600) per call. A negative result is only logged, and listening
      // starts again.
      int ret = PPCS_APIs.PPCS_Listen(mDid, PpcsConstant.TIMEOUT, 0, ENABLE_INTERNET, mApiCRC);
      SLog.i(TAG, String.format("PPCS_Listen :(%s)=%d", mDid, ret));
      if (ret >= 0) {
        SLog.d(TAG, String.format("new session = %d, connected", ret));
        if (mListenCallback != null) {
          mListenCallback.onListenNewSessionAdded(ret);
        }
      }
      // The 350 ms pause comes before the stop check, so a stop waits for the current listen and
      // this pause to finish.
      PpcsUtil.sleep(350);
      if (!mRunning) {
        break;
      }
    }
    SLog.d(TAG, "** thread stopped");
  }

  /**
   * Only reports the stop to the callback. The owner's handler calls PPCS_Listen_Break to unblock
   * a pending listen.
   */
  public void breakPpcsListen() {
    if (mListenCallback != null) {
      // -19: reason reported when the listen is broken on purpose
      mListenCallback.onListenThreadStop(mDid, mApiCRC, -19);

    }
  }
}
