/*
 * Plays a URL through Android MediaPlayer into a TextureView's surface and reports state to an
 * AlraRiaObserver. connect creates the player and starts asynchronous preparation. onPrepared
 * attaches the current surface and starts playback; if no surface exists yet, it sets a flag so
 * onSurfaceTextureAvailable starts playback once the view's surface appears. While prepared, a
 * timer pushes the latest fps to the observer every 500 ms. Each updated texture frame feeds the
 * frame-rate monitor and can deliver one pending snapshot. Player events are posted to the main
 * thread when a view is set, and otherwise delivered on the calling thread.
 */
package com.alraria;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RTSPMediaPlayerController implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener
{
    public static String TAG = RTSPMediaPlayerController.class.getSimpleName();
    private MediaPlayer mediaPlayer;
    boolean running = false;
    String urlSource = null;
    AlraRiaController.AlraRiaObserver observer;
    Surface currentRenderSurface = null;
    TextureView mTextureView = null;
    int surfaceWidth;
    int surfaceHeight;
    /**
     * Holds the latest value from the monitor; the timer forwards it every 500 ms instead of the
     * monitor pushing it to the observer.
     */
    double currentFPS = 0.0;
    Timer updateTimer;
    boolean prepared = false;
    /**
     * Set by takeScreenshot and consumed by the next onSurfaceTextureUpdated, so each request
     * yields one bitmap.
     */
    boolean takeNextScreenShot = false;
    /**
     * True when onPrepared ran before any surface existed; onSurfaceTextureAvailable then starts
     * playback and clears the flag.
     */
    boolean delayStartSurfaceNotReady = false;
    Bitmap snapshotImage = null;
    FrameRateMonitor fpsMonitor;
    TextView debug;

    /**
     * Sets nothing, so fpsMonitor stays null and frames are not counted; the view has to come from
     * setPlayerView or setTextureView.
     */
    public RTSPMediaPlayerController(int sessionid) {

    }

    public RTSPMediaPlayerController(TextureView tv, int sessionid) {
        if(tv!=null )
            setTextureView(tv);

        // Fps values are stored for the timer, while frame-rate values go straight to the
        // observer.
        if(fpsMonitor==null) {
            fpsMonitor = new FrameRateMonitor(new FrameRateMonitorObserver() {
                @Override
                public void onFpsUpdate(double fps) {
                    currentFPS = fps;
                }

                @Override
                public void onFrameRateUpdate(int framerate) {
                    if (observer != null) {
                        observer.onFrameRateUpdate(framerate);
                    }
                }
            });
        }
    }

    public void setCallback(AlraRiaController.AlraRiaObserver observer) {
        this.observer = observer;
    }

    public void setDebugTextView(TextView v) {debug = v;}

    /**
     * MediaPlayer callbacks may arrive off the UI thread, so the text is posted to the view's main
     * looper before it touches the TextView; each message replaces the previous one.
     */
    public void Log(String logStr) {
        Log.i(TAG, logStr);

        if(debug != null) {
            final String mText = logStr;
            Handler mainHandler = new Handler(debug.getContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    debug.setText(mText);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Alias for setTextureView
     */
    public void setPlayerView(TextureView tv) {
        setTextureView(tv);
    }

    /**
     * A listener set after the view's SurfaceTexture already exists gets no available callback for
     * it, so the callback is invoked directly to capture that surface.
     */
    public void setTextureView(TextureView tv) {
        Log.i("setTextureView","setTextureView "+tv);
        mTextureView = tv;
        if(mTextureView!=null) {
            mTextureView.setSurfaceTextureListener(this);
        }

        if(mTextureView!=null && mTextureView.getSurfaceTexture()!=null) {
            onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    /**
     * Returns false without doing anything while a player exists, so stop or release must come
     * first. A failing data source frees the player and returns false. A failing prepareAsync
     * keeps the player and sets running, but still returns false.
     */
    public boolean connect(String playurl, boolean usingTCP) {
        if(mediaPlayer!=null)
            return false;

        delayStartSurfaceNotReady = false;
        Log("Connect " + playurl);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);

        mediaPlayer.setLooping(false);

        boolean ret = false;

        try {
            urlSource = playurl;
            mediaPlayer.setDataSource(playurl);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(!ret) {
            return false;
        }

        boolean connecting = false;

        try {
            Log.i(TAG, "currentRenderSurface "+currentRenderSurface);
            // No surface is set here; onPrepared attaches one when preparation succeeds, and
            // onError handles a failure.
            mediaPlayer.prepareAsync();
            connecting = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        running = true;

        return connecting;
    }

    public void play() {
        Log.d(TAG, "play ");
        if(mediaPlayer!=null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if(mediaPlayer!=null)
            mediaPlayer.pause();
    }

    public void resume() {
        if(mediaPlayer!=null) {
            // Starts only when not already playing, so calling resume while the stream plays does
            // nothing.
            if (!mediaPlayer.isPlaying())
                mediaPlayer.start();
        }
    }

    /**
     * MediaPlayer.stop can throw when the player is in a state that can't be stopped, such as
     * still preparing; the exception is only logged.
     */
    public void stop() {
        running = false;
        prepared = false;
        if(mediaPlayer!=null) {
            if(updateTimer!=null) {
                updateTimer.cancel();
                updateTimer = null;
            }
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                Log("Stop with exception " + e.getMessage());
            }
            // release() runs whether or not stop() throws.
            release();
        }
    }

    /**
     * Cancels the timer and frees the player, leaving mediaPlayer null so connect can create a new
     * one; running and prepared are left for stop and onError to clear.
     */
    public void release() {
        if(updateTimer!=null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if(mediaPlayer!=null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Converts seconds to the milliseconds seekTo expects, so 90 becomes 90000. The getters divide
     * back by 1000 with truncation: 1999 ms reads as 1, and a duration of -1 for an unknown length
     * reads as 0.
     */
    public void setPlaybackPosition(int postion) {
        if(mediaPlayer!=null) {
            mediaPlayer.seekTo(postion*1000);
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer!=null?mediaPlayer.getCurrentPosition()/1000:0;
    }

    public int getDuration() {
        return mediaPlayer!=null?mediaPlayer.getDuration()/1000:0;
    }

    public boolean isRunning() {
        return running;
    }

    public void disableAudio() {
        if(mediaPlayer!=null) {
            mediaPlayer.setVolume(0, 0);
        }
    }

    public void enableAudio() {
        if(mediaPlayer!=null) {
            mediaPlayer.setVolume(1, 1);
        }
    }

    public void takeScreenshot() {
        if(mediaPlayer!=null) {
            takeNextScreenShot = true;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
       Log.d(TAG, "onBufferingUpdate "+percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared ");
        if(currentRenderSurface!=null) {
            mp.setSurface(currentRenderSurface);
            mp.start();
        } else {
            delayStartSurfaceNotReady = true;
        }

        prepared = true;
        disableAudio();

        // The first run comes after 500 ms and then every 500 ms on the Timer's own thread, so
        // observer.onFpsUpdate is called off the main thread.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(observer!=null) {
                    observer.onFpsUpdate(currentFPS);
                }
            }
        }, 500, 500);

        // Read now because the posted runnable runs later on the main thread.
        final int width = mp.getVideoWidth();
        final int height = mp.getVideoHeight();
        // Passed in the audio_samplerate slot of eventCB, with 1 as the channel count.
        final int sessionid = mp.getAudioSessionId();
        if(mTextureView != null ) {
            Handler mainHandler = new Handler(mTextureView.getContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (observer != null) {
                        observer.eventCB(RTSPEventModel.EVENT_ID.SUCCESS.asInt(), width, height, sessionid, 1);
                    }
                }
            };
            mainHandler.post(myRunnable);
        } else {
            if (observer != null) {
                observer.eventCB(RTSPEventModel.EVENT_ID.SUCCESS.asInt(), width, height, sessionid, 1);
            }
        }
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if(observer!=null) {
            observer.onVideoCallback(width, height);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reported as PLAYBACK_FORDWARD_COMPLETED with zero fields; running stays true and the
        // player is not released here.
        Log("onCompletion");
        prepared = false;
        if(updateTimer!=null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if(mTextureView != null) {
            Handler mainHandler = new Handler(mTextureView.getContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (observer != null) {
                        observer.eventCB(RTSPEventModel.EVENT_ID.PLAYBACK_FORDWARD_COMPLETED.asInt(), 0, 0, 0, 0);
                    }
                }
            };
            mainHandler.post(myRunnable);
        } else {
            if (observer != null) {
                observer.eventCB(RTSPEventModel.EVENT_ID.PLAYBACK_FORDWARD_COMPLETED.asInt(), 0, 0, 0, 0);
            }
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // Every error is reported as DESCRIBE_FAIL, with MediaPlayer's what and extra codes in the
        // width and height slots.
        Log("onError what "+what+", extra "+extra);
        running = false;
        prepared = false;
        if(updateTimer!=null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if(mTextureView != null) {
            // Release and the failure event run together on the main thread; without a view they
            // run on the calling thread.
            Handler handler = new Handler(mTextureView.getContext().getMainLooper());
            Runnable runloop = new Runnable() {
                @Override
                public void run() {
                    release();
                    if (observer != null) {
                        observer.eventCB(RTSPEventModel.EVENT_ID.DESCRIBE_FAIL.asInt(), what, extra, 0, 0);
                    }
                }
            };
            handler.post(runloop);
        } else {
            release();
            if (observer != null) {
                observer.eventCB(RTSPEventModel.EVENT_ID.DESCRIBE_FAIL.asInt(), what, extra, 0, 0);
            }
        }
        // Returning false makes MediaPlayer also call onCompletion unless the player was already
        // released above, so a completion event may follow the failure event.
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface is made on every call, but the player is switched to it only when it is
        // prepared and had no surface, meaning onPrepared found none or the previous one was
        // destroyed.
        Surface newSurface = new Surface(surface);
        if(prepared && mediaPlayer!=null && currentRenderSurface==null) {
            mediaPlayer.setSurface(newSurface);
            if(delayStartSurfaceNotReady)
                mediaPlayer.start();
            delayStartSurfaceNotReady = false;
        }
        currentRenderSurface = newSurface;
        Log.i(TAG,"onSurfaceTextureAvailable ");
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing currentRenderSurface lets the next onSurfaceTextureAvailable attach its new
        // surface to a prepared player.
        Log.i(TAG,"onSurfaceTextureDestroyed "+this);
        if(currentRenderSurface!=null)
            currentRenderSurface.release();
        currentRenderSurface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // TextureView calls this on the UI thread, where getBitmap can read the frame just drawn.
        if(takeNextScreenShot) {
            takeNextScreenShot = false;
            Bitmap map = mTextureView.getBitmap();
            Log.i(TAG,"Take snapshot for size "+map.getByteCount());
            if(observer!=null)
                observer.onSnapshotCallback(map);
        }
        if(fpsMonitor!=null)
            fpsMonitor.receiveNewFrame();
    }
}
