package com.quasavo.lib.signaling.ppcs.interfaces;

/**
 * This interface is used for communicating between listen thread and its
 * owner
 */
public interface IPpcsListenCallback {
  /**
   * Method for call back
   *
   * @param sessionId session id was added
   */
  void onListenNewSessionAdded(int sessionId);

  /**
   * Callback for listen thread stop
   *
   * @param did     did of session
   * @param api_crc api of session
   * @param result  reason why the listen thread stopped
   */
  void onListenThreadStop(String did, String api_crc, int result);
}
