/*
 * Draws decoded RGB_565 frames onto a TextureView with a software canvas. updateFrame puts each
 * byte array into a small drop-oldest queue, and requestRendered at once turns the oldest entry
 * into a bitmap for the inner renderer. The renderer draws it through a Surface built on the
 * view's SurfaceTexture. A static lock orders drawing against surface release.
 */
package com.alraria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class AlraRiaViewCanvas extends TextureView {
  public static String TAG =AlraRiaViewCanvas.class.getSimpleName();
  private int frameWidth = 0;
  private int frameHeight = 0;
  private TextureRenderer renderer = null;
  
  public long nativeEngine; 
  /**
   * Static, so drawing and surface release in every instance of this view share one monitor.
   */
  public static Object lock = new Object(); 

  /**
   * 
   * @param context
   */
  public AlraRiaViewCanvas(Context context) {
      super(context);
      
      renderer = new TextureRenderer(); 
  	  setSurfaceTextureListener(renderer);
  }

  public AlraRiaViewCanvas(Context context, AttributeSet attrs) {
	  super(context, attrs);

	  renderer = new TextureRenderer(); 
	  setSurfaceTextureListener(renderer);
  }

  public void resize(int width, int height) {	 
  }
  
  Queue<ByteBuffer> renderQ;
  /**
   * The size check runs before each add, so at most MAXQ_SIZE+1 entries are queued, four with the
   * default of 3. Each add is followed by requestRendered, which removes one.
   */
  int MAXQ_SIZE = 3;
  
  /**
   * Drawing happens inside this call, so the wrapped array is read before it returns.
   */
  public void updateFrame(byte[] frame, int width, int height, long engine) {
	  nativeEngine = engine;
	  
	 if(renderQ == null)
		 renderQ = new LinkedList<ByteBuffer>();
	  
	  if(frameWidth != width || frameHeight != height) {
		  frameWidth = width;
		  frameHeight = height;	  
	  }

	 if(frame != null) {
		  if (renderQ.size() > MAXQ_SIZE) { // queue is full: drop the oldest frame
			  renderQ.remove();
		  }
		  
		  renderQ.add(ByteBuffer.wrap(frame));
		  requestRendered();
	  }
  }
  
  
  private void requestRendered() {
	  synchronized (lock) {
		  
	  
	  if(renderQ.size() > 0) {
		  // The bitmap needs frameWidth*frameHeight*2 bytes; for example, 1280x720 needs 1843200,
		  // and a shorter queued buffer makes copyPixelsFromBuffer throw.
		  Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
		  bitmap.copyPixelsFromBuffer(renderQ.remove());
		  renderer.draw(bitmap, frameWidth, frameHeight, nativeEngine);
	  }
	  }
	  
  }
  
  public void clearView() {
	  renderer.clear();
  }
  
  
  public void clearViewToBlack() {
	  renderer.clearViewBlack();
  }
  
  
  @Override
  public void finalize() {
	  try {
		super.finalize();
	} catch (Throwable e) {
		e.printStackTrace();
	}
  }
  
  
  
  
  private class TextureRenderer implements TextureView.SurfaceTextureListener {
		int mWidth = 0;
		int mHeight = 0;
	    SurfaceTexture mSurfaceTexture;
	    Surface mSurface = null;
		
		TextureRenderer() {
		}
		
		
		/**
		 * Frames that arrive before a SurfaceTexture exists are dropped. The bitmap is drawn
		 * unscaled at the top-left corner, so a frame larger than the view is cropped.
		 */
		public void draw(Bitmap frame, int width, int height, long engine) {
			if(mSurface == null) {
				if(mSurfaceTexture == null) {
					return;
				}
				mSurface = new Surface(mSurfaceTexture);
			}

			
			Canvas mCanvas = null;
			    Log.i("aaa", " draw 1 ");
			    Rect dirty = new Rect(0, 0, mWidth, mHeight);
				mCanvas = mSurface.lockCanvas(dirty);
				Log.i("aaa", " draw 2");
			
		    // lockCanvas can return null when the surface cannot be locked, and the frame is then
		    // skipped.
		    if (mCanvas == null) {
		      Log.d(TAG, "lockCanvas() failed");
		      return;
		    }
		    
			
		    try {
		      
		      if (mCanvas.getWidth() != mWidth || mCanvas.getHeight() != mHeight) {
		        Log.d(TAG, "WEIRD: width/height mismatch");
		      }
			      
			      Log.i("aaa", " draw 4");
			      
			      mCanvas.drawBitmap(frame, 0, 0, null);
			      
			      
			      Log.i("aaa", " draw 5");
		    } catch (Exception e) {
		      Log.d(TAG, "DrawCanvas failed: " + e.getMessage());
		    } finally {
		      // Posting in finally hands the locked canvas back even when drawing throws, so the
		      // next lockCanvas is not blocked.
		      try {
		    	  mSurface.unlockCanvasAndPost(mCanvas);
		    	  
		    	  
		      } catch (IllegalArgumentException iae) {
		        Log.d(TAG, "unlockCanvasAndPost failed: " + iae.getMessage());
		      }
		    }
		}
		
		public void clear() {
		}
		
		public void clearViewBlack() {
		}


		   
		/**
		 * Each availability or size change builds a new Surface on the texture and records the
		 * size used for the dirty rect.
		 */
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	        mSurfaceTexture = surface;
			mSurface = new Surface(mSurfaceTexture);
			mWidth = width;
			mHeight = height;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	        mSurfaceTexture = surface;
	        mSurface = new Surface(mSurfaceTexture);
			mWidth = width;
			mHeight = height;
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Holding the shared lock makes release wait for any draw running inside
			// requestRendered.
			synchronized (lock) {
				if(mSurface != null) {
					mSurface.release();
				}
				mSurface = null;
				mSurfaceTexture = null;
			}
			// Returning true lets TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			mSurfaceTexture = surface;
			if(mSurface == null) {
				mSurface = new Surface(mSurfaceTexture);
			}
		}
}

}
