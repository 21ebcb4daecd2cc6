/*
 * Reads length-prefixed messages from one PPCS session on the read channel and hands them to an
 * IPpcsReadDataCallback. run picks a loop from the channel type given at construction: the control
 * loop delivers payloads as Strings and the data loop delivers them as byte arrays. Any other type
 * runs unknownChannelGo, which inspects the first non-empty payload, reports the type it chose,
 * and then hands over to the matching loop. A loop ends on a session-ending read code or after
 * stopThread clears mRunning, and run passes the final code to onReadDataThreadStop.
 */
package com.quasavo.lib.signaling.ppcs.threads;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.PpcsConstant;
import com.quasavo.lib.signaling.ppcs.PpcsUtil;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsReadDataCallback;
import com.quasavo.lib.smartdevices.utils.JsonHelper;
import com.quasavo.lib.util.SLog;

import org.json.JSONObject;

/**
 * Check if there is any message that has been sent to this peer If there is,
 * wait until we receive it, then pass it to the callback
 * <p/>
 * This thread works in the background.
 */
public class ReadDataThread extends BaseThread {
  private int mSession;
  private int mType;
  private final boolean LOCAL_DEBUG = false;
  private final byte CHANNEL_READ = PpcsConstant.CHANNEL_READ;
  /**
   * Shadows the inherited TIMEOUT of 600, so every PPCS_Read in this class is given -1.
   */
  private final int TIMEOUT = -1;
  private IPpcsReadDataCallback mReadDataCallback;

  public ReadDataThread(int session, int type) {
    super();
    this.mReadDataCallback = null;
    this.mSession = -1;
    this.mSession = session;
    this.mType = type;

  }

  public void setCallback(IPpcsReadDataCallback cb) {
    this.mReadDataCallback = cb;
  }

  @Override
  protected void nullChecker() {
    // nullChecker runs first in run, so a negative session throws out of run before any read and
    // onReadDataThreadStop is never called.
    if (mSession < 0) {
      throw new IllegalArgumentException("Session id incorrect (" + mSession + ")");
    }
  }

  /**
   * Check is valid read operation, including checking session closed
   *
   * @param res operation result value
   * @return true if valid operation, false if invalid
   */
  private boolean isValid(int res) {
    // Only -14, -13 and -12 end a loop. Any other value, including other negative codes such as
    // -3, counts as valid and reading continues.
    boolean ret = false;
    switch (res) {
      case -14: // session closed by this side
        ret = false;
        SLog.w(TAG, "Session self closed");
        break;
      case -13: // session timeout
        ret = false;
        SLog.w(TAG, "Session timeout");
        break;
      case -12: // session closed by remote
        ret = false;
        SLog.w(TAG, "Session remote closed");
        break;
      default:
        ret = true;
    }
    return ret;
  }

  /**
   * Asks for MESSAGE_HEADER_SIZE bytes into an 8-byte buffer and decodes the first four into the
   * payload length with PpcsUtil.readBytesBigEndian. The length is decoded whatever readResult is,
   * so callers check result before they trust size.
   */
  private ReadFromP2p readHeader() {
    byte[] buffer = new byte[8];
    int[] receiveSize = new int[]{PpcsConstant.MESSAGE_HEADER_SIZE};
    int readResult = PPCS_APIs.PPCS_Read(
        mSession,
        PpcsConstant.CHANNEL_READ,
        buffer,
        receiveSize,
        TIMEOUT);
    byte[] receivedBytes = new byte[PpcsConstant.MESSAGE_HEADER_SIZE];
    System.arraycopy(buffer, 0, receivedBytes, 0, receivedBytes.length);

    int size = PpcsUtil.readBytesBigEndian(receivedBytes);
    ReadFromP2p readFromP2P = new ReadFromP2p();
    readFromP2P.size = size;
    readFromP2P.result = readResult;
    System.arraycopy(buffer, 0, readFromP2P.buffer, 0, PpcsConstant.MESSAGE_HEADER_SIZE);

    return readFromP2P;
  }

  private ReadFromP2p readData(int lenToBeRead) {
    // For example, a header announcing 100000 bytes reads 65536 here, then the skip loop reads and
    // discards the other 34464 in one chunk, so the caller gets only the first 65536 bytes.
    int sizeToBeRead = Math.min(lenToBeRead, PpcsConstant.MAX_BUF_SIZE);
    byte[] buffer = new byte[PpcsConstant.MAX_BUF_SIZE];
    int[] receiveSize = new int[]{sizeToBeRead};
    int readResult = PPCS_APIs.PPCS_Read(
        mSession, PpcsConstant.CHANNEL_READ,
        buffer,
        receiveSize, TIMEOUT);

    // Bytes beyond MAX_BUF_SIZE are read and dropped so the next header starts at a message boundary.
    int remaining = lenToBeRead - sizeToBeRead;
    byte[] skipBuffer = remaining > 0 ? new byte[PpcsConstant.MAX_BUF_SIZE] : null;
    // The loop runs only while the last result is valid. A session-ending code from a skip read is
    // copied into readResult, which ends the loop and makes the caller stop.
    while (remaining > 0 && isValid(readResult)) {
      int chunk = Math.min(remaining, PpcsConstant.MAX_BUF_SIZE);
      int[] skipSize = new int[]{chunk};
      int skipResult = PPCS_APIs.PPCS_Read(
          mSession, PpcsConstant.CHANNEL_READ,
          skipBuffer,
          skipSize, TIMEOUT);
      if (!isValid(skipResult)) {
        readResult = skipResult;
      }
      remaining -= chunk;
    }

    byte[] receivedBytes = new byte[sizeToBeRead];
    System.arraycopy(buffer, 0, receivedBytes, 0, receivedBytes.length);

    ReadFromP2p readFromP2P = new ReadFromP2p();
    // Records the requested length. The count returned through receiveSize is not consulted.
    readFromP2P.size = Math.min(sizeToBeRead, PpcsConstant.MAX_BUF_SIZE);
    readFromP2P.result = readResult;
    System.arraycopy(buffer, 0, readFromP2P.buffer, 0, readFromP2P.size);

    return readFromP2P;
  }

  /**
   * Sleeps 50 ms before each header and 150 ms between a header and its payload. A header with
   * size 0 or less is followed by no payload read. Returns 0 when it stops because mRunning is
   * false, or the ending read code otherwise.
   */
  private int controlChannelGo() {
    SLog.d(TAG, "CONTROL Channel GO!");
    int reason = 0;
    do {
      PpcsUtil.sleep(50);

      ReadFromP2p headerFromP2p = readHeader();
      if (!isValid(headerFromP2p.result)) {
        reason = headerFromP2p.result;
        SLog.d(TAG, "inValid response (header)");
        break;
      }

      PpcsUtil.sleep(150);

      if (headerFromP2p.size > 0) {
        ReadFromP2p dataFromP2P = readData(headerFromP2p.size);
        if (!isValid(dataFromP2P.result)) {
          reason = dataFromP2P.result;
          SLog.d(TAG, "inValid response (data)");
          break;
        }
        byte[] data = new byte[dataFromP2P.size];
        System.arraycopy(dataFromP2P.buffer, 0, data, 0, dataFromP2P.size);
        // The bytes are decoded with the platform default charset.
        String resultStr = new String(data);
        SLog.i(TAG, "===> received=" + resultStr);
        if (mReadDataCallback != null) {
          mReadDataCallback.onDataReceived(resultStr);
        } else {
          SLog.i(TAG, "callback is null");
        }
      }

      if (!mRunning) {
        break;
      }
    } while (true);
    return reason;
  }

  /**
   * Works like controlChannelGo without the sleeps, and it delivers each payload as a byte array.
   */
  private int dataChannelGo() {
    SLog.d(TAG, "DATA Channel GO!");
    int reason = 0;
    do {
      ReadFromP2p headerFromP2p = readHeader();
      if (!isValid(headerFromP2p.result)) {
        reason = headerFromP2p.result;
        SLog.d(TAG, "inValid response (header)");
        break;
      }

      if (headerFromP2p.size > 0) {
        ReadFromP2p dataFromP2P = readData(headerFromP2p.size);
        if (!isValid(dataFromP2P.result)) {
          reason = dataFromP2P.result;
          SLog.d(TAG, "inValid response (data)");
          break;
        }
        byte[] data = new byte[dataFromP2P.size];
        System.arraycopy(dataFromP2P.buffer, 0, data, 0, dataFromP2P.size);
        if (mReadDataCallback != null) {
          mReadDataCallback.onDataReceived(data);
        } else {
          SLog.i(TAG, "callback is null");
        }
      }
      if (!mRunning) {
        break;
      }
    } while (true);
    return reason;
  }

  /**
   * Headers with no payload keep the loop going, and the first non-empty payload decides the type.
   * Returns the chosen type (1 or 2), 0 when stopped or when no callback is set, or a negative
   * ending code.
   */
  private int unknownChannelGo() {
    int reason = 0;
    do {
      ReadFromP2p headerFromP2p = readHeader();
      if (!isValid(headerFromP2p.result)) {
        reason = headerFromP2p.result;
        SLog.d(TAG, "inValid response (header)");
        break;
      }

      if (headerFromP2p.size > 0) {
        ReadFromP2p dataFromP2P = readData(headerFromP2p.size);
        if (!isValid(dataFromP2P.result)) {
          reason = dataFromP2P.result;
          SLog.d(TAG, "inValid response (data)");
          break;
        }

        byte[] data = new byte[dataFromP2P.size];
        System.arraycopy(dataFromP2P.buffer, 0, data, 0, dataFromP2P.size);

        // Overwriting mType makes run report the chosen type, not the original one, in
        // onReadDataThreadStop.
        mType = determineChannelType(data);
        if (mType == PpcsConstant.CHANNEL_TYPE_CONTROL) {
          String resultStr = new String(data);
          SLog.i(TAG, "===> received=" + resultStr);
          if (mReadDataCallback != null) {
            mReadDataCallback.onChannelTypeDetermined(mSession, PpcsConstant.CHANNEL_TYPE_CONTROL);
            // The first payload is delivered only after the type is reported, so it is not dropped
            // while the channel is being classified.
            mReadDataCallback.onDataReceived(resultStr);
            // the determined type tells run() which channel loop to continue with
            reason = mType;
          } else {
            SLog.i(TAG, "callback is null");
          }
          break;
        } else if (mType == PpcsConstant.CHANNEL_TYPE_DATA) {
          if (mReadDataCallback != null) {
            mReadDataCallback.onChannelTypeDetermined(mSession, PpcsConstant.CHANNEL_TYPE_DATA);
            mReadDataCallback.onDataReceived(data);
            reason = mType;
          } else {
            SLog.i(TAG, "callback is null");
          }
          break;
        }
      }
      if (!mRunning) {
        break;
      }
    } while (true);
    return reason;
  }

  /**
   * A payload whose parsed JSON has a "data_type" key makes the channel a control channel. Every
   * other payload, as parsed by JsonHelper.createJSON, makes it a data channel.
   */
  private int determineChannelType(byte[] data) {
    String jsonString = new String(data);
    JSONObject jsonObject = JsonHelper.createJSON(jsonString);
    if (jsonObject.has("data_type")) {
      return PpcsConstant.CHANNEL_TYPE_CONTROL;
    } else {
      return PpcsConstant.CHANNEL_TYPE_DATA;
    }
  }

  @Override
  public void run() {
    nullChecker();
    int reason;
    if (mType == PpcsConstant.CHANNEL_TYPE_CONTROL) {
      SLog.d(TAG, "** thread started, CONTROL GO!");
      reason = controlChannelGo();
    } else if (mType == PpcsConstant.CHANNEL_TYPE_DATA) {
      SLog.d(TAG, "** thread started, DATA GO!");
      reason = dataChannelGo();
    } else {
      SLog.d(TAG, "** thread started, UNKNOWN GO! Session: " + mSession);
      reason = unknownChannelGo();
      // Error codes are negative and a stop gives 0, so only a chosen type continues reading. With
      // no callback, unknownChannelGo returns 0 and the thread ends after its first message.
      if (reason == PpcsConstant.CHANNEL_TYPE_CONTROL) {
        reason = controlChannelGo();
      } else if (reason == PpcsConstant.CHANNEL_TYPE_DATA) {
        reason = dataChannelGo();
      }
    }
    // reason is 0 after a stop request, or else the ending read code.
    if (mReadDataCallback != null) {
      mReadDataCallback.onReadDataThreadStop(mSession, reason, mType);
    }
    SLog.d(TAG, "** thread stopped session = " + mSession);
  }

  /**
   * Kinda like a data package sending from P2P socket in peer 1 to P2P
   * socket in peer 2 (2 peers connected to each other)
   */
  static final class ReadFromP2p {

    /**
     * Each instance allocates a fresh MAX_BUF_SIZE buffer, and size and result stay -1 until a
     * read fills them.
     */
    public int size = -1;
    public int result = -1;
    public byte buffer[] = new byte[PpcsConstant.MAX_BUF_SIZE];

    @Override
    public String toString() {
      return "ReadFromP2p{" +
          "result=" + result +
          ", size=" + size +
          '}';
    }

    /**
     * Resets size and result to -1 and drops the buffer, so buffer must not be used after this
     * call.
     */
    public void free() {
      this.size = -1;
      this.result = -1;
      this.buffer = null;
    }
  }
}
