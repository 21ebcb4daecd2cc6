/*
 * Client role. startInternal creates and starts one ConnectThread for DID, and that thread's
 * callbacks feed the base class: each new session handle becomes a read thread and pool entry
 * through createNewReadDataThread, retries go to the error callback, and the thread's end clears
 * the reference so a later start can create a fresh one. A control-channel reader ending with -12
 * or -13 calls rescueMySelf, which restarts the library only while the service is flagged running.
 */
package com.quasavo.lib.signaling.ppcs;

import android.content.Context;

import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsConnectCallback;
import com.quasavo.lib.signaling.ppcs.threads.ConnectThread;

/**
 * Client actor, responsible to connect to ppcs-server.
 *
 * */
public class PpcsClientStaff extends PpcsActor
    implements IPpcsConnectCallback{

    // connect
    private ConnectThread mConnectThread;

// ===============================[Public Methods]===============================
    public PpcsClientStaff(Context context, String initStr, String didStr){
        // The base constructor calls getMaxConnections before this class's fields are initialized,
        // which works because it returns a constant.
        super(context, initStr, didStr);
    }
// ==============================[End of Public Methods]============================


// ==============================[Non-Public Methods]===============================
    @Override
    protected int getMaxConnections(){
        // Gives pool capacities of 2 control, 2 data and 4 temp in doPreInitStuff.
        return 1 /* stream */ + 1/* control */;
    }

    @Override
    protected boolean startInternal(){
        mLogger.d(TAG, "startInternal");

        // Do not start twice, only allow start one thread
        if(mConnectThread == null){
            mLogger.d(TAG, "create connect thread");
            mConnectThread = new ConnectThread(DID);
            mConnectThread.setCallback(this);

            if(mConnectThread.getState() == Thread.State.NEW)
                mConnectThread.start();
            return true;
        }else{
            // A second start while a thread exists returns false, but start() has already set the
            // running flag.
            mLogger.w(TAG, "Connect thread is not null");
            return false;
        }
    }

    @Override
    protected boolean stopInternal(){
        mLogger.d(TAG, "stopInternal");

        // protect for connectThread is null in shutdown thread
        ConnectThread connectThread = mConnectThread;
        if(connectThread != null){
            mLogger.d(TAG, "stop connection thread");
            connectThread.RemoveCallback();
            connectThread.stopThread();
            mConnectThread = null;
            return true;
        }else{
            mLogger.w(TAG, "Connect thread seems stop before");
        }

        return false;
    }
// ==============================[End of Non-Public Methods]============================


// ==============================[Interface]===============================

    @Override
    public void onConnectNewSessionAdded(int id, int connType){
        mLogger.d(TAG, "cb.onConnectNewSessionAdded id = " + id + ", type = "+connType);
        mLogger.d(TAG, "cb.start read data thread");
        createNewReadDataThread(id, connType);
    }

    @Override
    public void onConnectThreadStop(String did){
        mLogger.d(TAG, "cb.connectThreadStop");
        // Clearing the reference lets the next startInternal create a new thread.
        mConnectThread = null;
    }

    @Override
    public void onConnectRetry(String did, int code){
        mLogger.d(TAG, "cb.onConnectRetry");

        // mCallback is set by startP2pService before the thread is created, so it is null here
        // only if null was passed in.
        mCallback.errorCallback(did, code);
    }

    @Override
    public void onReadDataThreadStop(int id, int err, int type){
        super.onReadDataThreadStop(id, err, type);

        // super has already closed and removed the session. Only control-channel (type 1) readers
        // ending with -12 or -13 trigger a restart; other codes and types only close.
        if(1 == type){
            if(err == -12){
                rescueMySelf();

            }else if(err == -13){
                rescueMySelf();
            }
        }
    }
// ==============================[End of Interface]===============================

}
