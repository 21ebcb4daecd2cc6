package com.quasavo.lib.detector;

/**
 * Receives each camera preview frame (NV21) with the configured preview size.
 */
public interface IPreviewCallback {
    void onFramePreview(byte[] data, int width, int height);
}
