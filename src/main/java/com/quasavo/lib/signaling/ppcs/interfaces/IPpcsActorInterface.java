/*
 * Lets a P2P actor be started with a callback, stopped, restarted and queried, and lets it publish
 * either text or raw bytes.
 */
package com.quasavo.lib.signaling.ppcs.interfaces;

import com.quasavo.lib.signaling.ppcs.content.PpcsCallback;

/**
 * Common operations of a P2P service actor
 */
public interface IPpcsActorInterface {
  void startP2pService(PpcsCallback ppcsCallback);

  void stopP2pService();

  void restartP2pService();

  void publishInternal(String message);

  void publishDataByteInternal(byte[] data);

  boolean isP2pServiceRunning();
}
