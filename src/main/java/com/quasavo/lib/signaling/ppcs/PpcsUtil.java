package com.quasavo.lib.signaling.ppcs;

/**
 * Helpers of the P2P code: pauses, and the 4-byte big-endian length that heads every message.
 */
public class PpcsUtil {

    /**
     * An interrupt ends the pause early and is kept set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static byte[] intToByteArray_BigEndian(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    /**
     * Reads the first four bytes, most significant first.
     */
    public static int readBytesBigEndian(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24)
                | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8)
                | (bytes[3] & 0xff);
    }
}
