/*
 * Drives an AlraRiaEngine for one session id and relays its callbacks. Decoded frames go to
 * whichever view is set. Audio samples go to an Audio_player that is created when the SUCCESS
 * event arrives. Events, snapshots, playback progress and frame-rate figures go to the observer. A
 * connect method sets running and mode before starting the engine; stop clears running, so frames
 * that arrive afterwards are dropped. init builds the engine from the constructor, and the connect
 * methods rebuild it only when it is null.
 */
package com.alraria;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * Bridges AlraRiaEngine callbacks to either a GL view or a canvas and to the observer; each
 * constructor sets only one of the two views.
 */
public class RTSPMYPlayerController implements AlraRiaEngineObserver {
    public static final String TAG = RTSPMYPlayerController.class.getName();
    MYGLSurfaceView playerView;
    AlraRiaViewCanvas playerCanvas;

    AlraRiaEngine engine;
    AlraRiaController.AlraRiaObserver observer;

    int frameWidth;
    int frameHeight;
    /**
     * Stays -1 until a connect method runs; only MODE_PLAYBACK changes behaviour here, enabling
     * progress callbacks and a nonzero getTotalFrame.
     */
    int mode = -1;
    /**
     * Read only when a connect method passes it to engine.connect, so setUsingHTTP must be called
     * before connecting to take effect; 0 unless set.
     */
    int usingHTTPPort = 0;
    boolean running = false;


    Audio_player audio_player = null;

    int sessionid;
    FrameRateMonitor fpsMonitor;

    public RTSPMYPlayerController(MYGLSurfaceView v, int sessionid) {
        this.sessionid = sessionid;
        playerView = v;
        init();
    }

    public RTSPMYPlayerController(AlraRiaViewCanvas v, int sessionid) {
        this.sessionid = sessionid;
        playerCanvas = v;
        init();
    }

    /**
     * The monitor's callbacks read observer each time they fire, so setCallback may come after
     * construction and still receive fps and frame-rate updates.
     */
    private void init()
    {
        engine = new AlraRiaEngine(this);
        engine.setupEngine(sessionid);

        fpsMonitor = new FrameRateMonitor(new FrameRateMonitorObserver() {
            @Override
            public void onFpsUpdate(double fps) {
                if(observer != null) {
                    observer.onFpsUpdate(fps);
                }
            }

            @Override
            public void onFrameRateUpdate(int framerate) {
                if(observer != null) {
                    observer.onFrameRateUpdate(framerate);
                }
            }
        });
    }

    public void setCallback(AlraRiaController.AlraRiaObserver observer) {
        this.observer = observer;
    }

    /**
     * Any existing player is stopped before it is replaced, so two players never play at once; a
     * zero rate or channel count leaves the current player untouched. For example, 44100 and 2
     * replace the player, while 44100 and 0 only log a warning.
     */
    public void setup_audio(int sample_rate, int channels) {
        if(sample_rate!=0 && channels!=0) {
            Log.d(TAG, "Setup audio "+sample_rate+" "+channels);
            if(audio_player!=null) {
                audio_player.stop();
                audio_player = null;
            }
            audio_player = new Audio_player(sample_rate, channels);
            audio_player.play();
        } else {
            Log.w(TAG, "can't set sample rate and channel equals to Zero");
        }
    }

    /**
     * Audio is set up only on SUCCESS and only when an observer is registered; with no observer
     * the event is dropped and no Audio_player exists, so audioDataCallback discards every sample.
     */
    public void eventCallback(int event_no, int video_width, int video_height, int audio_samplerate, int audio_channels) {
        if(observer!=null) {
            if(event_no==RTSPEventModel.EVENT_ID.SUCCESS.asInt()) {
                setup_audio(audio_samplerate, audio_channels);
            }

            observer.eventCB(event_no, video_width, video_height, audio_samplerate, audio_channels);
        }
    }

    public void audioDataCallback(byte[] samples, int size) {
        if(samples!=null && audio_player!=null) {
            audio_player.writeSamples(samples, size);
        }
    }

    public void snapshotCallback(Bitmap snapshot) {
        if(observer!=null) {
            observer.onSnapshotCallback(snapshot);
        }
    }

    /**
     * Runs once per decoded frame and ignores frames unless running is true. setPlayerView can add
     * a GL view to a canvas-based controller, in which case both views receive the frame. Progress
     * is reported only in playback mode, and each frame counts toward the frame-rate monitor.
     */
    public void videoDataCallback(byte[] frame, int width, int height) {
        if(running) {
            if(playerView!=null) {
                playerView.updateFrame(frame, width, height, engine.getNativeEngine());
            }
            if(playerCanvas!=null) {
                playerCanvas.updateFrame(frame, width, height, engine.getNativeEngine());
            }
            if(observer!=null)
                observer.onVideoCallback(width, height);

            if(mode==AlraRiaEngine.MODE_PLAYBACK) {
                if(observer!=null) {
                    observer.videoProgressCallback(engine.getCurrentPosition(), engine.getTotalFrame(), engine.MaxFrames);
                }
            }
            fpsMonitor.receiveNewFrame();
        }
    }

    public void play() {
        Log.d(TAG, "play");
        engine.play();
    }

    public void playTime(String absStart) {
        Log.d(TAG, "play");
        engine.playTime(absStart);
    }

    public void pause() {
        engine.pause();
    }

    public void resume() {
        engine.resume();
    }

    public void stop() {
        // running is cleared first so that frames delivered while the engine is closing are not
        // drawn.
        running = false;
        engine.closePlayer();
        if(audio_player!=null) {
            audio_player.stop();
            audio_player = null;
        }
        if(playerView!=null)
            playerView.clearView();
    }

    public boolean isRunning() {
        return running;
    }

    public void setUsingHTTP(int port) {
        usingHTTPPort = port;
    }

    /**
     * running is set before engine.connect so that frames arriving during the connection are not
     * discarded by videoDataCallback.
     */
    public void connect(String url, boolean usingTCP) {
        running = true;
        mode = AlraRiaEngine.MODE_LIVE;
        if(engine==null) {
            engine = new AlraRiaEngine(this);
            engine.setupEngine(sessionid);
        }
        engine.connect(url, usingTCP, mode, usingHTTPPort);
        fpsMonitor.init();
    }

    /**
     * Sets a playback duration of 180 on the engine before connecting, so the value is in place
     * when playback starts.
     */
    public void connectWithPlaybackMode(String url, boolean usingTCP) {
        running = true;
        if(engine==null) {
            engine = new AlraRiaEngine(this);
            engine.setupEngine(sessionid);
        }
        mode = AlraRiaEngine.MODE_PLAYBACK;
        engine.setPlaybackDuration(180);
        engine.connect(url, usingTCP, mode, usingHTTPPort);
        fpsMonitor.init();
    }

    public void setCurrentFrame(int frame) {
        engine.seekTo(frame);
    }

    /**
     * Returns 0 in live mode or before any connect, without asking the engine.
     */
    public int getTotalFrame() {
        return (mode==AlraRiaEngine.MODE_PLAYBACK)?engine.getTotalFrame():0;
    }

    public void setVisibility(int visibility) {
        if(playerView!=null)
            playerView.setVisibility(visibility);
    }

    /**
     * Uses getCurrentTimePosition, which is a different engine call from the getCurrentPosition
     * used for progress callbacks.
     */
    public int getCurrentPosition() {
        return engine.getCurrentTimePosition();
    }

    public int getPlaybackDuration() {
        return engine.getPlaybackDuration();
    }

    public void setPlaybackPosition(int second) {
        engine.seekToSeconds(second);
    }

    public void setPlaybackSpeed(int controlValue) { engine.setPlaybackSpeed(controlValue); }

    public float getPlaybackSpeed() {
        return engine.getPlaybackSpeed();
    }

    public void requestNextFrame() {
        engine.forwardSingleStep();
    }

    public void requestPreviousFrame() {
        engine.backwardSingleStep();
    }

    /**
     * Only the GL view is resized or moved; for a canvas-backed controller these calls do nothing.
     */
    public void setSize(int w, int h) {
        if(playerView!=null) {
            playerView.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        }
    }

    public void setPosition(float x, float y) {
        if(playerView!=null) {
            playerView.setX(x);
            playerView.setY(y);
        }
    }

    public void onPause() {
        if(playerView!=null) {
        }
    }

    public void onResume() {
        if(playerView!=null) {
        }
    }

    public void disableAudio() {
        if(engine!=null) {
            engine.mute();
        }
    }

    public void enableAudio() {
        if(engine!=null) {
            engine.unmute();
        }
    }

    public void setPlayerView(MYGLSurfaceView pv) {
        playerView = pv;
    }

    /**
     * Hands the view a 0 engine handle before dropping the reference; playerView is dereferenced
     * without a check, so a GL view must be set.
     */
    public void releasePlayerView() {
        Log.e("releasePlayerView", "releasePlayerView !!!");
        playerView.setNativeEngine(0);
        playerView = null;
    }

    /**
     * Clears engine state and drops the GL view reference; the canvas reference is kept.
     */
    public void release() {
        engine.clearEngine();
        if(playerView!=null) {
            playerView = null;
        }
    }

    /**
     * The bitmap arrives later through snapshotCallback, which forwards it to the observer.
     */
    public void takeScreenshot() {
        if(engine!=null) {
            engine.requestCurrentFrame();
        }
    }
}
