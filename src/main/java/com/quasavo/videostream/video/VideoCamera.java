/*
 * Opens the camera whose facing matches the configured value, applies preview size, picture size,
 * fps range, color effect and ISO from UpStreamConfig, and starts a preview into a SurfaceView
 * holder or a SurfaceTexture. The preview texture and callback are read only inside start(), so
 * they must be set before it is called. snapshot() swaps in a one-shot preview callback that posts
 * one NV21 frame to a private HandlerThread. That thread turns the frame into a rotated, scaled
 * JPEG and hands it to the SnapshotCallback. stop() frees the camera, and release() also ends the
 * snapshot thread.
 */
package com.quasavo.videostream.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.quasavo.videostream.common.SnapshotCallback;
import com.quasavo.videostream.common.UpStreamCallback;
import com.quasavo.videostream.common.UpStreamConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VideoCamera {
	private static final String TAG = VideoCamera.class.getSimpleName();
	
	private Camera mCamera;
	private Context mContext;
	private Camera.PreviewCallback mPreviewCallback;
	private HandlerThread mHandlerThread;
	/**
	 * Runs snapshot conversion on mHandlerThread, away from the camera's preview callback thread.
	 */
	private Handler mHandler;
	private SnapshotCallback mSnapshotCallback;
	private UpStreamCallback mCallback;
	/**
	 * Set to true only when startPreview succeeds; stop() does nothing while it is false.
	 */
	private boolean mStarted;
	private SurfaceView mSurfaceView;
	private SurfaceTexture mSurfaceTexture;
	
	public VideoCamera(Context context) {
		init(context);
	}
	
	/**
	 * The snapshot thread starts here at construction, so release() is needed to end it.
	 */
	private void init(Context context) {
		mContext = context;
		mCamera = null;
		mSurfaceView = null;
		mSurfaceTexture = null;
		mPreviewCallback = null;
		mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
		// msg.obj is the raw preview frame posted by snapshot(). The parameters are read under the
		// VideoCamera lock, which synchronized stop() and release() also hold, so the camera
		// cannot be released during getParameters.
		mHandler = new Handler(mHandlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				Log.v(TAG, "internalSnapShotGetData");
				byte[] data = (byte[]) msg.obj;
				byte[] out = null;
				// These values are read before the null checks, so a failed snapshot still reports
				// the configured size, with null data.
				int outWidth = UpStreamConfig.getInt(mContext, "SNAP_SHOT_WIDTH");
				int outHeight = UpStreamConfig.getInt(mContext, "SNAP_SHOT_HEIGHT");
				Camera.Parameters parameters = null;
				synchronized (VideoCamera.this) {
					if (mCamera != null) {
						parameters = mCamera.getParameters();
					}
				}
				if ((data != null) && (parameters != null)) {
			        int inWidth = parameters.getPreviewSize().width;
			        int inHeight = parameters.getPreviewSize().height;
			        outWidth = UpStreamConfig.getInt(mContext, "SNAP_SHOT_WIDTH");
					outHeight = UpStreamConfig.getInt(mContext, "SNAP_SHOT_HEIGHT");
			        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			        Rect rect = new Rect(0, 0, inWidth, inHeight);
			        // The preview bytes are treated as NV21 at the current preview size, then
			        // compressed in full at quality 100 and decoded into a Bitmap so they can be
			        // transformed.
			        YuvImage yuvimage=new YuvImage(data, ImageFormat.NV21, inWidth, inHeight, null);					        
			        yuvimage.compressToJpeg(rect, 100, outStream);
			        Bitmap bmp = BitmapFactory.decodeByteArray(outStream.toByteArray(),0,outStream.size());
					Matrix mtx = new Matrix();
					// Turns the image upside down. This is needed because
					// setDisplayOrientation(180) in start() rotates only the on-screen preview,
					// not the bytes delivered to preview callbacks.
					mtx.postRotate(180);
					bmp = Bitmap.createBitmap(bmp, 0, 0, inWidth, inHeight, mtx, true);
			        // Scales without filtering to the snapshot size; for example, a 640x480
			        // preview with a 320x240 setting halves each side.
			        bmp = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, false);
			        ByteArrayOutputStream outStream1 = new ByteArrayOutputStream();
			        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream1);
			        out = outStream1.toByteArray();
				} else {
					// In this branch out stays null, and the callback below is still invoked with
					// null.
					if (data == null) {
						Log.v(TAG, "data is null");
					}
					if (mCamera == null) {
						Log.v(TAG, "Camera is not opened yet.");
					}
				}
				// The callback runs on the snapshot thread, not on the caller's thread.
				if (mSnapshotCallback != null) {
					mSnapshotCallback.onSnapshoted(out, outWidth, outHeight);
				}
				return;
			}
		};		
	}
	
	public void setPreviewTexture(SurfaceTexture sf) {
		mSurfaceTexture = sf;
	}
	
	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		mPreviewCallback = previewCallback;
	}
	
	public void setCallback(SnapshotCallback cb) {
		mSnapshotCallback = cb;
	}
	
	public void setCallback(UpStreamCallback cb) {
		mCallback = cb;
	}
	
	/**
	 * Uses the first camera whose facing matches, and returns true only if the preview actually
	 * started; no match or an open failure returns false.
	 */
	protected boolean start() {
		boolean result = false;
        int numberOfcameras=Camera.getNumberOfCameras();
        int cameraId = -1;
        int i;
        
        Log.v(TAG, "Number of cameras: " + numberOfcameras);
        Log.v(TAG, "Searching cameras");
        for(i=0; i<numberOfcameras; i++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);
            // The config value is compared with the Camera.CameraInfo facing constants, such as
            // CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
            if(camInfo.facing == UpStreamConfig.getInt(mContext, "CAMERA_FACEING")) {
            	cameraId = i;
            	Log.v(TAG, "Found matched camera id: " + cameraId);
          		break;
            }
        }
        
        if (cameraId == -1) {
            Log.v(TAG, "None of any matched cameras");
        } else {
	        try {
	        	// Camera.open throws a RuntimeException when the camera is in use or unavailable.
	        	mCamera = Camera.open(cameraId);
	        } catch (RuntimeException e) {
	            e.printStackTrace();
	            Log.v(TAG, "Can't open camera");
	            mCamera = null;
	        }
	        
	        if (mCamera != null) {
	        	// Logs the supported and current values before and after setParameters, so the
	        	// applied values can be checked against what the device offers.
	        	parameters();
		       	Log.v(TAG, "Setting camera parameters");
		        Camera.Parameters parameters = mCamera.getParameters();
		        // The configured sizes and fps range must be among those logged as supported;
		        // otherwise setParameters throws a RuntimeException.
		        parameters.setPreviewSize(UpStreamConfig.getInt(mContext, "CAMERA_PREVIEW_WIDTH"), UpStreamConfig.getInt(mContext, "CAMERA_PREVIEW_HEIGHT"));
		        parameters.setPictureSize(UpStreamConfig.getInt(mContext, "CAMERA_PREVIEW_WIDTH"), UpStreamConfig.getInt(mContext, "CAMERA_PREVIEW_HEIGHT"));
		        // The fps range is given in the API's thousandths of a frame per second, so 15 to
		        // 30 fps is 15000 to 30000.
		        parameters.setPreviewFpsRange(UpStreamConfig.getInt(mContext, "CAMERA_PREVIEW_FPS_RANGE_LOW"), UpStreamConfig.getInt(mContext, "CAMERA_PREVIEW_FPS_RANGE_HIGH"));
		        parameters.setColorEffect(UpStreamConfig.getString(mContext, "COLOR_EFFECT"));
		        // "iso-speed" is a raw parameter key, and its value is passed to the driver
		        // unchanged.
		        parameters.set("iso-speed", UpStreamConfig.getString(mContext, "ISO_SPEED"));
		        mCamera.setParameters(parameters);
		        
		        parameters(); 
		        
		        mCamera.setDisplayOrientation(180);
	    		
		        try {
		        	// The holder is used if a SurfaceView is present; otherwise the texture given
		        	// earlier through setPreviewTexture is used.
		        	if (mSurfaceView != null) {
		        		mCamera.setPreviewDisplay(mSurfaceView.getHolder());
		        	} else {
		        		mCamera.setPreviewTexture(mSurfaceTexture);
		        	}
		        } catch (IOException ioe) {
		        	ioe.printStackTrace();
		        }
		        // Installs the caller's callback; snapshot() replaces it only for a single frame.
		        mCamera.setPreviewCallback(mPreviewCallback);
		        
	    		try {
	    			// Error is caught as well, so a failing startPreview returns false instead of
	    			// ending the thread.
	    			mCamera.startPreview();
	    			mStarted = true;
	    		} catch (Exception ex) {
	    			mStarted = false;
	    			Log.e("Camera", "StartPreview Exception: " + ex.toString());
	    		} catch (Error err) {
	    			mStarted = false;
	    			Log.e("Camera", "StartPreview Error: " + err.toString());
	    		}
		        
		        try {
		        	// Starts a single autofocus pass whose result is only logged; autoFocus can
		        	// throw if the preview is not running, hence the catch.
		        	mCamera.autoFocus(new Camera.AutoFocusCallback() {
			            @Override
			            public void onAutoFocus(boolean success, Camera camera) {
			            	Log.i("AutoFocus", "success " + success);
			            }
		        	});
		        } catch (Exception e) {
		            e.printStackTrace();
		        }

	    		result = mStarted;
	    	}        	
        }
        
		return result;
	}
	
	/**
	 * Acts only after a successful start(). A camera that opened but failed to preview stays open
	 * until release() closes it below.
	 */
	protected synchronized void stop() {
		Log.v(TAG, "stop=>");
		
		if (mStarted) {
			mStarted = false;
			
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
			
			Log.v(TAG, "stop=<");
		}
	}
	
	/**
	 * Closes the camera even when stop() skipped it because mStarted was false.
	 */
	protected synchronized void release() {
		Log.v(TAG, "release=>");
		stop();
		
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
		// quitSafely still answers a snapshot already posted.
		mHandlerThread.quitSafely();
		
		Log.v(TAG, "release=<");
	}
	
	/**
	 * Only logs the supported and current parameters and changes nothing; it does nothing if the
	 * camera is not open.
	 */
	public void parameters() {
		if (mCamera == null) {
			Log.v(TAG, "Camera is not opened yet.");
		} else {
			Camera.Parameters parameters = mCamera.getParameters();
			
			List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
			for (Iterator<Camera.Size> i = sizeList.iterator(); i.hasNext();) {
				Size s = i.next();
				Log.v(TAG, "support size width="+s.width+", height="+s.height);
			}
			
			List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
			for (Iterator<int[]> i = fpsList.iterator(); i.hasNext();) {
				int[] fpsTemp = i.next();
				Log.v(TAG, "support fps low="+fpsTemp[0]+", high="+fpsTemp[1]);
			}
			
			List<Integer> picFormats = parameters.getSupportedPictureFormats();
			for (Iterator<Integer> i = picFormats.iterator(); i.hasNext();) {
				Integer format = i.next();
				Log.v(TAG, "support picFormat="+format);
			}
			
			List<Integer> previewFormats = parameters.getSupportedPreviewFormats();
			for (Iterator<Integer> i = previewFormats.iterator(); i.hasNext();) {
				Integer format = i.next();
				Log.v(TAG, "support previewFormat="+format.toString());
			}
			
			int previewFormat = parameters.getPreviewFormat();
			Log.v(TAG, "previewFormat="+previewFormat);
			
			// getPreviewFpsRange fills a two-element array with the low value first and the high
			// value second.
			int[] fpsList1 = new int[2];
			parameters.getPreviewFpsRange(fpsList1);
			for (Integer fps : fpsList1) {
				Log.v(TAG, "fps="+fps);
			}
			
			Size previewSize = parameters.getPreviewSize();
			Log.v(TAG, "preview size: width="+previewSize.width+", height="+previewSize.height);
			
			Size pictureSize = parameters.getPictureSize();
			Log.v(TAG, "picture size: width="+pictureSize.width+", height="+pictureSize.height);
			
			int pictureFormat = parameters.getPictureFormat();
			Log.v(TAG, "pictureFormat="+pictureFormat);
			
			String ts = parameters.get("iso-speed");
			Log.v(TAG, "iso="+ts);
		}
	}
	
	/**
	 * Replaces the preview callback with a one-shot callback. The first non-null frame is posted
	 * to the snapshot thread, and then the caller's callback is restored. Calling this again
	 * before a frame arrives just replaces the one-shot callback, so one snapshot results.
	 */
	public void snapshot() {
		Log.v(TAG, "snapshot");
		if (mCamera != null) {
			mCamera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					if (data != null) {
						mHandler.sendMessage(mHandler.obtainMessage(0, data));
						mCamera.setPreviewCallback(mPreviewCallback);				
					}
				}
			});
		} else {
			Log.v(TAG, "Camera is not opened yet.");
		}
	}
	
	/**
	 * Reads mStarted without the lock that stop() holds.
	 */
	public boolean isRunning() {
		return mStarted;
	}
	
	/**
	 * Stores the effect in config so a later start() reapplies it, and applies it right away if
	 * the camera is open.
	 */
	public void setColorEffect(String colorEffect) {
		UpStreamConfig.setString(mContext, "COLOR_EFFECT", colorEffect);
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setColorEffect(colorEffect);
			mCamera.setParameters(parameters);
		}
	}
	
	/**
	 * Stores the ISO in config for a later start(), and pushes it to an open camera at once.
	 */
	public void setIsoSpeed(String isoSpeed) {
		UpStreamConfig.setString(mContext, "ISO_SPEED", isoSpeed);
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();			
			parameters.set("iso-speed", isoSpeed);			
			mCamera.setParameters(parameters);			
		}
	}
}
