/*
 * Pairs a PPCS session handle with the ReadDataThread that reads it, and records whether closing
 * the session succeeded. isClosed and closeConnect share mLock, so the closed flag is read and
 * written under one monitor. closeConnect closes the native session first and then stops the
 * reader thread.
 */
package com.quasavo.lib.signaling.ppcs.content;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.threads.ReadDataThread;
import com.quasavo.lib.util.SLog;

/**
 * This is a data structure for keeping the connection between peers,
 * including sessionHandle and readThread
 */
public class PpcsConnection {
  private static final String TAG = "PpcsConnection";
  /**
   * A value of -1 means no session; closeConnect calls PPCS_Close only when the handle is above
   * zero.
   */
  private int mSessionHandle = -1;
  private ReadDataThread mReadDataThread = null;
  private Object mLock = new Object();
  private boolean mIsClosed = false;

  public PpcsConnection(int sessionHandle, ReadDataThread dataThread) {
    mSessionHandle = sessionHandle;
    mReadDataThread = dataThread;
    mIsClosed = false; // at creation point, PpcsConnection is open
  }

  public int getSessionHandle() {
    return mSessionHandle;
  }

  public ReadDataThread getReadDataThread() {
    return mReadDataThread;
  }

  public boolean isClosed() {
    synchronized (mLock) {
      return mIsClosed;
    }
  }

  /**
   * Returns the PPCS_Close result, or 0 when the handle is not positive, in which case mIsClosed
   * stays false. mIsClosed becomes true only for a non-negative close result. The reader is
   * stopped after the lock is released, so its wait of up to 500 ms does not hold mLock and block
   * isClosed.
   */
  public int closeConnect() {
    int ret = 0;
    synchronized (mLock) {
      if (mSessionHandle > 0) {
        ret = PPCS_APIs.PPCS_Close(mSessionHandle);
        SLog.d(TAG, "PPCS_Close sessionHandle=" + mSessionHandle + " ret=" + ret);
        mIsClosed = ret >= 0;
      }
    }
    mReadDataThread.stopThread();
    return ret;
  }

  @Override
  public String toString() {
    return "PpcsConnection{" +
        "isClosed=" + mIsClosed +
        ", sessionHandle=" + mSessionHandle +
        '}';
  }
}
