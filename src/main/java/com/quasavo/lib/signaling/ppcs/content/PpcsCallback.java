package com.quasavo.lib.signaling.ppcs.content;

/**
 * Events reported to the user of a P2P actor, each tagged with the DID of the peer involved.
 */
public interface PpcsCallback {
  /**
   * This method will be called when the DID successfully connects with
   * the other side.
   *
   * @param did:           did of the device that establish a connection
   *                       between this peer and itself.
   * @param sessionHandle: handle of the session
   */
  void connectCallback(String did, int sessionHandle);

  void disconnectCallback(String did, int errorCode);

  void errorCallback(String did, int code);

  /**
   * Text messages and raw byte payloads arrive through separate methods.
   */
  void receivedMsgCallback(String did, String message);

  void receivedDataByteCallback(String did, byte[] data);

  void reconnectCallback(String did);
}
