package com.quasavo.lib.signaling.ppcs.interfaces;

/**
 * This interface is used for setting up callbacks for a read data thread
 */
public interface IPpcsReadDataCallback {
  /**
   * Callback for data received
   *
   * @param dataString received text
   */
  void onDataReceived(String dataString);

  /**
   * Callback for data Byte received
   *
   * @param data received bytes
   */
  void onDataReceived(byte[] data);

  /**
   * Callback for read data thread stop
   *
   * @param sessionHandle session handle that is stopped
   * @param errorCode     reason of the stop
   * @param connectType   channel type of the session
   */
  void onReadDataThreadStop(int sessionHandle, int errorCode, int connectType);

  /**
   * Callback for channel type is determined
   *
   * @param sessionHandle channel of a connection between 2 devices
   * @param channelType   type of that channel
   */
  void onChannelTypeDetermined(int sessionHandle, int channelType);
}
