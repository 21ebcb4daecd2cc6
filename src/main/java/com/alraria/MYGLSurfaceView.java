package com.alraria;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view of the engine backend. Each RGB_565 frame from the engine is kept and drawn, stretched
 * over the whole view, as a texture on the GL thread; rendering happens only when a frame arrives.
 */
public class MYGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }\n";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }\n";
	// x, y, s, t of a strip covering the view; t runs downwards so row 0 of the frame is the top
	private static final float[] QUAD = {
			-1, -1, 0, 1,
			 1, -1, 1, 1,
			-1,  1, 0, 0,
			 1,  1, 1, 0 };

	private final FloatBuffer quad;
	private int program;
	private int texture;

	private ByteBuffer frame;
	private int frameWidth;
	private int frameHeight;
	private boolean cleared;
	private long nativeEngine;

	public MYGLSurfaceView(Context context) {
		super(context);
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * A null frame only records the size and engine. The frame must hold width*height*2 bytes.
	 */
	public void updateFrame(byte[] data, int width, int height, long engine) {
		synchronized (this) {
			nativeEngine = engine;
			frameWidth = width;
			frameHeight = height;
			if (data == null)
				return;
			frame = ByteBuffer.wrap(data);
			cleared = false;
		}
		requestRender();
	}

	public void setNativeEngine(long engine) {
		synchronized (this) {
			nativeEngine = engine;
		}
	}

	/**
	 * Drops the kept frame; the view is painted black on the next draw.
	 */
	public void clearView() {
		synchronized (this) {
			frame = null;
			cleared = true;
		}
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		texture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (frame == null || cleared)
				return;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, frameWidth, frameHeight, 0,
					GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, frame);
		}
		GLES20.glUseProgram(program);
		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		quad.position(0);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
