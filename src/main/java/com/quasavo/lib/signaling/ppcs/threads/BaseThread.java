package com.quasavo.lib.signaling.ppcs.threads;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.PpcsConstant;
import com.quasavo.lib.signaling.ppcs.content.PpcsSessionInfo;
import com.quasavo.lib.util.SLog;

/**
 * Base class for all threads in <PPCS>
 */
public abstract class BaseThread extends Thread {
  protected final String TAG;
  /**
   * Read by the loops in run() and cleared by stopThread(). Loops test it only between blocking
   * native calls, so a stop takes effect after the current call returns.
   */
  protected volatile boolean mRunning = false;
  protected final int TIMEOUT = PpcsConstant.TIMEOUT;
  protected final byte ENABLE_INTERNET = PpcsConstant.ENABLE_INTERNET;

  public BaseThread() {
    // Uses the runtime subclass name, e.g. "Ppcs.ListenThread".
    TAG = "Ppcs." + this.getClass().getSimpleName();
  }

  /**
   * Start current thread, with mRunning = true
   *
   * @see java.lang.Thread#start()
   */
  @Override
  public synchronized void start() {
    // Set before super.start() so the new thread never sees it false on its first loop check.
    mRunning = true;
    super.start();
  }

  /**
   * Clears the flag, then waits up to 500 ms on this thread's monitor, which is notified when the
   * thread finishes. It does nothing if the thread is no longer alive.
   */
  public synchronized void stopThread() {
    if (this.isAlive()) {
      mRunning = false;
      try {
        this.wait(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Check that there are no null value inside the class' fields Throw an
   * illegal exception if there is any field that is null.
   */
  protected abstract void nullChecker();

  /**
   * Dump Session Debug Information to the log
   *
   * @param session session id
   */
  protected void dumpSessionInfo(int session) {
    StringBuilder sb = new StringBuilder();
    PpcsSessionInfo sessionInfo = new PpcsSessionInfo();
    // PPCS_Check returns 0 on success and fills sessionInfo. Any other result logs only a failure
    // line.
    int ret = PPCS_APIs.PPCS_Check(session, sessionInfo);
    if (ret == 0) {
      sb.append("Session info\r\n");
      sb.append("===========================================\r\n");
      sb.append(String.format(" Connection Ready: %s",
          sessionInfo.getMode() == 0 ? "P2P" : "RLY")).append("\r\n");
      sb.append(String.format("           Socket: %d", sessionInfo.getSkt()))
          .append("\r\n");
      sb.append(String.format("      Remote Addr: %s:%d",
          sessionInfo.getRemoteIP(),
          sessionInfo.getRemotePort())).append("\r\n");
      sb.append(String.format("      My Lan Addr: %s:%d",
          sessionInfo.getMyLocalIP(),
          sessionInfo.getMyLocalPort()))
          .append("\r\n");
      sb.append(String.format("      My Wan Addr: %s:%d",
          sessionInfo.getMyWanIP(),
          sessionInfo.getMyWanPort())).append("\r\n");
      sb.append(String.format("  Connection time: %d",
          sessionInfo.getConnectTime()))
          .append("\r\n");
      sb.append(String.format("              DID: %s", sessionInfo.getDID()))
          .append("\r\n");
      sb.append(String.format("            I am : %s", sessionInfo.getCorD() == 0 ?
          "Client" :
          "Device"))
          .append("\r\n");
      sb.append("===========================================\r\n");
    } else {
      sb.append("get session fail");
    }
    SLog.d(TAG, sb.toString());
  }

  /**
   * Get the remote IP of a session
   *
   * @param session session id
   * @return remote IP, or an empty string if the session check fails
   */
  protected String getRemoteSessionIP(int session) {
    PpcsSessionInfo sessionInfo = new PpcsSessionInfo();
    String remoteIp = "";
    // remoteIp stays an empty string when PPCS_Check fails.
    int ret = PPCS_APIs.PPCS_Check(session, sessionInfo);
    if (ret == 0) {
      remoteIp = sessionInfo.getRemoteIP();
    }

    return remoteIp;
  }
}
