package com.quasavo.lib.signaling.ppcs.interfaces;

/**
 * This interface provides a way for a connect thread to communicate with
 * its owner
 */
public interface IPpcsConnectCallback {
  /**
   * Callback for onConnectNewSession added
   *
   * @param sessionHandle handle id
   * @param connectType   connect type
   */
  void onConnectNewSessionAdded(int sessionHandle, int connectType);

  /**
   * Callback for retry connect to other did
   *
   * @param did       did will be retry
   * @param errorCode error code
   */
  void onConnectRetry(String did, int errorCode);

  /**
   * Callback for connect thread stop
   *
   * @param did did was connected
   */
  void onConnectThreadStop(String did);
}
