package com.quasavo.lib.signaling.ppcs;

public class PpcsConstant {
  /**
   * CHANNEL_WRITE and CHANNEL_READ share the value 1, so reads and writes use the same channel
   * index.
   */
  public static final double LATEST_QUASAVO_SUPPORT_LIVE_TALK_VERSION = 2.0;
  // The length of a message's header
  public static final int MESSAGE_HEADER_SIZE = 4;
  // Buffer size for reading data from a session
  public static final int MAX_BUF_SIZE = 65536;
  public static final int MAX_SEND_CAPACITY = 12288;
  /**
   * Passed to PPCS_Listen as its timeout. ReadDataThread hides it with its own value of -1 for
   * reads.
   */
  public static final int TIMEOUT = 600;
  public static final byte ENABLE_INTERNET = 1;
  public static final byte CHANNEL_WRITE = 1;
  public static final byte CHANNEL_READ = 1;
  /**
   * Maximum connections that Device Staff can handle.
   * Device staff will start listen class object. It means that it will listen
   * to other devices and make a connection for them.
   */
  public static final int MAX_CLIENT = 20;
  /**
   * One control and one data channel per connection, matching the two sessions ConnectThread opens
   * before it stops.
   */
  public static final int MAX_CHANNEL_PER_CONNECTION = 2;
  public static final int CHANNEL_TYPE_CONTROL = 1;
  public static final int CHANNEL_TYPE_DATA = 2;
}
