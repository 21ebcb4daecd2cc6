package com.quasavo.lib.signaling.ppcs.content;

/**
 * What PPCS_Check reports about one session: how it is connected (mode 0 is P2P, otherwise
 * relay), the addresses of both ends, how long it has been up (seconds), the DID, and which end
 * this is (CorD 0 is the client, otherwise the device).
 */
public class PpcsSessionInfo {
  private int mSkt = -1;
  private String mRemoteIP = "";
  private int mRemotePort;
  private String mMyLocalIP = "";
  private int mMyLocalPort;
  private String mMyWanIP = "";
  private int mMyWanPort;
  private int mConnectTime;
  private String mDID = "";
  private int mCorD;
  private int mMode;

  public int getSkt() { return mSkt; }
  public void setSkt(int skt) { mSkt = skt; }

  public String getRemoteIP() { return mRemoteIP; }
  public void setRemoteIP(String ip) { mRemoteIP = ip; }

  public int getRemotePort() { return mRemotePort; }
  public void setRemotePort(int port) { mRemotePort = port; }

  public String getMyLocalIP() { return mMyLocalIP; }
  public void setMyLocalIP(String ip) { mMyLocalIP = ip; }

  public int getMyLocalPort() { return mMyLocalPort; }
  public void setMyLocalPort(int port) { mMyLocalPort = port; }

  public String getMyWanIP() { return mMyWanIP; }
  public void setMyWanIP(String ip) { mMyWanIP = ip; }

  public int getMyWanPort() { return mMyWanPort; }
  public void setMyWanPort(int port) { mMyWanPort = port; }

  public int getConnectTime() { return mConnectTime; }
  public void setConnectTime(int seconds) { mConnectTime = seconds; }

  public String getDID() { return mDID; }
  public void setDID(String did) { mDID = did; }

  public int getCorD() { return mCorD; }
  public void setCorD(int corD) { mCorD = corD; }

  public int getMode() { return mMode; }
  public void setMode(int mode) { mMode = mode; }
}
