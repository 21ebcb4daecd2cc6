/*
 * Stand-in for Grafika's com.android.grafika.gles.FullFrameRect (GL helpers, not served by a
 * package registry): draws a texture over the whole viewport with a Texture2dProgram.
 */
package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullFrameRect {
    private static final float[] RECT = { -1, -1, 1, -1, -1, 1, 1, 1 };
    private static final float[] RECT_TEX = { 0, 0, 1, 0, 0, 1, 1, 1 };

    private final FloatBuffer mVertices = floats(RECT);
    private final FloatBuffer mTexCoords = floats(RECT_TEX);
    private Texture2dProgram mProgram;

    /** Takes ownership of program. */
    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /** Releases the program; doEglCleanup false when the EGL context is already gone. */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(texMatrix, mVertices, mTexCoords, 4, textureId);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
