package com.quasavo.lib.signaling.ppcs;

import android.content.Context;

import com.quasavo.lib.signaling.ppcs.content.PpcsCallback;
import com.quasavo.lib.signaling.ppcs.content.PpcsException;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsActorInterface;
import com.quasavo.lib.util.SLog;

/**
 * The PPCS api.
 *
 * A：「client」
 *     使用時機：想連到異地的 device 時，所使用的角色。
 *
 * B：「device」
 *     使用時機：當 device 給外部呼叫，連入到此裝置時的角色。
 */

public class PpcsApi {

    private static final String TAG = "PpcsApi";
    private static PpcsApi sPpcsApi = null;
    private IPpcsActorInterface actor = null;

// ===============================[Public Methods]===============================
    /**
     * Create PpcsApi
     *
     * @param context
     * @param   initStr
     * @param   didStr
     */
    private PpcsApi(Context context, String initStr, String didStr){
        actor = new PpcsClientStaff(context, initStr, didStr);
    }

    /**
     * Create PpcsApi
     *
     * @param context
     * @param   initStr
     * @param   didStr
     * @param   apiLicenseCrc
     */
    private PpcsApi(Context context, String initStr, String didStr, String apiLicenseCrc){
        actor = new PpcsDeviceStaff(context, initStr, didStr, apiLicenseCrc);
    }

    /**
     * Create PpcsApi instance for device, which is front-side.
     * This api instance will be the role the device who you want to control.
     * @see PpcsDeviceStaff
     *
     * @param context
     * @param   initStr
     * @param   didStr
     * @param   apiLicenseCrc
     * @return PpcsApi strong reference link to this singleton.
     */
    public static PpcsApi asDevice(Context context, String initStr, String didStr, String apiLicenseCrc){
        // The first asDevice or asClient call fixes the role and parameters. Later calls of either
        // kind return that instance and ignore their arguments.
        if(sPpcsApi == null){
            SLog.d(TAG, "create PpcsApi, asDevice");
            sPpcsApi = new PpcsApi(context, initStr, didStr, apiLicenseCrc);
        }
        return sPpcsApi;
    }

    /**
     * Create PpcsApi instance for client, which is your phone, table things.
     * This api instance will be the role who can control the other device remotely.
     * @see PpcsClientStaff
     *
     * @param context
     * @param   initStr
     * @param   didStr
     * @return PpcsApi strong reference link to this singleton.
     */
    public static PpcsApi asClient(Context context, String initStr, String didStr){
        // If a device instance already exists, this returns it, not a client.
        if(sPpcsApi == null){
            SLog.d(TAG, "create PpcsApi, asClient");
            sPpcsApi = new PpcsApi(context, initStr, didStr);
        }
        return sPpcsApi;
    }

    /**
     * Release PpcsApi instance
     */
    public static void release(){
        // Only drops the actor reference. It does not call stop(), so open sessions and library
        // init are left as they are.
        if(sPpcsApi != null){
            sPpcsApi.free();
            sPpcsApi = null;
        }
    }

    /**
     * Startup connection, connect to server.
     * @param cb PpcsCallback
     */
    public void start(PpcsCallback cb) throws PpcsException {
        // Does nothing after release, because actor is null then.
        if(actor != null){
            actor.startP2pService(cb);
        }
    }

    /**
     * Stop connection.
     */
    public void stop() throws PpcsException {
        if(actor != null){
            actor.stopP2pService();
        }
    }

    /**
     * Publish message to other side.
     * @param msg - string
     */
    public void publish(String msg){
        if(actor != null){
            actor.publishInternal(msg);
        }
    }

    /**
     * Publish message to other side.
     * @param msg - byte[]
     */
    public void publish(byte[] msg) {
        if (actor != null) {
            actor.publishDataByteInternal(msg);
        }
    }

    /**
     * Check if current status is running or not.
     * @return Boolean - true if p2p service is running, otherwise return false.
     */
    public boolean isRunning(){
        // Returns false after release even if the actor had been started.
        return ( (actor != null) && (actor.isP2pServiceRunning()) );
    }
// ==============================[End of Public Methods]============================


// ==============================[Non-Public Methods]===============================
    private void free(){
        if(actor != null){
            actor = null;
        }
    }
// ==============================[End of Non-Public Methods]============================
}
