package com.quasavo.lib.signaling.ppcs;

import android.content.Context;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsListenCallback;
import com.quasavo.lib.signaling.ppcs.threads.ListenThread;

/**
 * The Device Staff will listen to clients from anywhere.
 * <p/>
 * When the listen thread notes that a new client has connected to it,
 * a new read data thread is created for the session, and the listen thread
 * keeps listening for more clients to connect.
 */
public class PpcsDeviceStaff extends PpcsActor implements IPpcsListenCallback {
  private ListenThread mListenThread;

  public PpcsDeviceStaff(Context context, String apiLicense, String my_did, String api_license_crc) {
    super(context, apiLicense, my_did, api_license_crc);
  }

  @Override
  protected int getMaxConnections() {
    return PpcsConstant.MAX_CLIENT;
  }

  @Override
  protected boolean startInternal() {
    mLogger.d(TAG, "startInternal");
    boolean isSuccess = true;
    // Only one listen thread may exist. A second start returns false and leaves the running thread
    // alone.
    if (mListenThread == null) {
      mLogger.d(TAG, "create listen thread");
      mListenThread = new ListenThread(DID, API_LICENSE_CRC);
      mListenThread.setCallback(PpcsDeviceStaff.this);
      mListenThread.start();
    } else {
      mLogger.w(TAG, "Listen thread is not null");
      isSuccess = false;
    }
    return isSuccess;
  }

  @Override
  protected boolean stopInternal() {
    mLogger.d(TAG, "stopInternal");
    boolean isSuccess = true;
    // Clears the run flag, then reports a stop with reason -19. That stop goes to
    // onListenThreadStop, which calls PPCS_Listen_Break. The field is cleared so a later start can
    // create a fresh thread.
    if (mListenThread != null) {
      mLogger.d(TAG, "stop listen thread");
      mListenThread.stopThread();
      mListenThread.breakPpcsListen();
      mListenThread = null;
    } else {
      mLogger.w(TAG, "Listen thread is not null");
      isSuccess = false;
    }
    return isSuccess;
  }

  /**
   * @param sessionHandle Session handle
   * @see com.quasavo.lib.signaling.ppcs.interfaces.IPpcsListenCallback#onListenNewSessionAdded(int)
   */
  @Override
  public void onListenNewSessionAdded(int sessionHandle) {
    mLogger.d(TAG, "cb.onListenNewSessionAdded id = " + sessionHandle);
    mLogger.d(TAG, "cb.start read data thread");
    // Type -1 is neither control nor data, so the read thread works out the channel type from the
    // first message.
    createNewReadDataThread(sessionHandle, -1);
  }

  /**
   * @param did     did connected
   * @param api_crc APi of this session
   * @param result  reason why the listen thread stopped
   * @see com.quasavo.lib.signaling.ppcs.interfaces.IPpcsListenCallback#onListenThreadStop(java.lang.String,
   * java.lang.String, int)
   */
  @Override
  public void onListenThreadStop(String did, String api_crc, int result) {
    mLogger.d(TAG, "cb.stop Listen reason=" + result);
    int code = PPCS_APIs.PPCS_Listen_Break();
    // A failed break triggers rescueMySelf only when the reason is -3. Any other failure is just
    // logged.
    if (code < 0) {
      mLogger.d(TAG, "cb.listen break fail code=" + code);
      if (result == -3) {
        rescueMySelf();
      }
    }
  }
}
