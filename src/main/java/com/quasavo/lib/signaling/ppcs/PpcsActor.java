/*
 * Base class for a PPCS peer role. It initializes the PPCS library at construction and leaves
 * connecting to subclasses through startInternal and stopInternal. Each session handle is kept in
 * one of three lists guarded by mLock: control sessions, data-byte sessions, and sessions whose
 * channel type is not yet known. A subclass reports each new session through
 * createNewReadDataThread, which starts a ReadDataThread and files the session. onDataReceived
 * forwards text or bytes with DID to the PpcsCallback, and onReadDataThreadStop closes and removes
 * the session. Strings go out to every control session and byte arrays to every data session, each
 * as a 4-byte length write followed by the payload.
 */
package com.quasavo.lib.signaling.ppcs;

import android.content.Context;
import android.text.TextUtils;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.signaling.ppcs.content.PpcsCallback;
import com.quasavo.lib.signaling.ppcs.content.PpcsConnection;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsActorInterface;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsReadDataCallback;
import com.quasavo.lib.signaling.ppcs.threads.ReadDataThread;
import com.quasavo.lib.util.SLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Actor 's parent, provide basic operation on p2p-service.
 * For example, client actor should prepareP2pServiceRunning things for client-role,
 * device actor should prepareP2pServiceRunning things for device-role.
 *
 * However, the operation be defined in here must belong to whether client or device.
 * */

public abstract class PpcsActor implements
        IPpcsActorInterface,
        IPpcsReadDataCallback{

    /**
     * Built from the runtime class, so a PpcsClientStaff instance logs under "A.PpcsClientStaff".
     */
    protected final String TAG = "A." + this.getClass().getSimpleName();
    protected Context mContext;
    protected PpcsLogger mLogger;
    protected PpcsCallback mCallback;
    protected String INIT_STRING = "";
    protected String DID = "";
    protected String API_LICENSE_CRC = "";
    /**
     * Control-channel sessions; null until doPreInitStuff succeeds, and replaced by a new empty
     * list each time doPreInitStuff runs.
     */
    protected List<PpcsConnection> mReadConnPool = null;
    protected List<PpcsConnection> mReadDataByteConnPool = null;
    /**
     * Sessions created with a type other than 1 or 2; onChannelTypeDetermined moves them into one
     * of the other two lists.
     */
    protected List<PpcsConnection> mTempConnPool = null;
    /**
     * Guards the three lists; the running flag uses the instance monitor (synchronized methods)
     * instead, so the two locks are independent.
     */
    protected Object mLock = new Object();
    /**
     * Set true by start before startInternal runs and false by stop; restartP2pService leaves it
     * unchanged, and rescueMySelf reads it to decide whether to restart.
     */
    protected boolean mP2pServiceIsRunning = false;

// ===============================[Public Methods]===============================
    public PpcsActor(Context context, String initStr, String didStr){
        mContext = context;
        mLogger = PpcsLogger.get(context);
        // init throws IllegalArgumentException for an empty initStr or didStr and
        // IllegalStateException when PPCS_Initialize fails. It also calls the abstract
        // getMaxConnections before the subclass constructor body runs, so that method must not
        // rely on subclass fields.
        init(initStr, didStr, "");
    }

    public PpcsActor(Context context, String initStr, String didStr, String apiLicenseCrc){
        mContext = context;
        mLogger = PpcsLogger.get(context);
        init(initStr, didStr, apiLicenseCrc);
    }

    @Override
    public synchronized boolean isP2pServiceRunning(){
        return mP2pServiceIsRunning;
    }

    @Override
    public void startP2pService(PpcsCallback cb){
        // The callback is stored before start so that sessions opened by the subclass can report
        // through it.
        mCallback = cb;
        start();
    }

    @Override
    public void stopP2pService(){
        // Sessions are closed and reported as disconnected before stop() deinitializes the
        // library.
        stopAllReadConn();
        stop();
    }

    @Override
    public void restartP2pService(){
        mLogger.w(TAG, "restartP2pService");

        // Unlike stopP2pService, this skips stopAllReadConn and is not synchronized;
        // doPreInitStuff then replaces all three pools with new empty lists.
        stopInternal();
        doDeInitStuff();

        PpcsUtil.sleep(100);

        doPreInitStuff();
        startInternal();
    }


    @Override
    public void onChannelTypeDetermined(int id, int type){
        // Runs under mLock. The remove is followed at once by break, so the loop never continues
        // over the modified list.
        synchronized(mLock){
            for(PpcsConnection client : mTempConnPool){
                if(client.getSessionHandle() != id)
                    continue;

                // A type that is neither 1 nor 2 still removes the session from the temp pool
                // without placing it anywhere. setControlConnPool and setDataConnPool take mLock
                // again, which Java allows because the same thread already holds it.
                if(type == PpcsConstant.CHANNEL_TYPE_CONTROL)
                    setControlConnPool(client);
                else if(type == PpcsConstant.CHANNEL_TYPE_DATA)
                    setDataConnPool(client);

                // remove from temp list
                mTempConnPool.remove(client);
                break;
            }
        }
    }

    /**
     * Moves a session whose type turned out to be control (1) into the control pool.
     */
    protected void setControlConnPool(PpcsConnection client){
        synchronized(mLock){
            mReadConnPool.add(client);
        }
    }

    /**
     * Moves a session whose type turned out to be data-byte (2) into the data pool.
     */
    protected void setDataConnPool(PpcsConnection client){
        synchronized(mLock){
            mReadDataByteConnPool.add(client);
        }
    }

    @Override
    public void onReadDataThreadStop(int id, int err, int type){
        mLogger.d(TAG, "stop read session="+ id +" reason="+err);
        // code is 0 when the session was already closed, closeConnect's result when closed here,
        // or -1 when no pool holds the handle.
        int code = stopReadConnBySessionHandle(id, type);
        mLogger.d(TAG, "close msg="+ (code>=0 ? "done" : "fail") );
    }

    @Override
    public void onDataReceived(String result){
        mLogger.d(TAG, "onDataReceived msg="+result);
        if(mCallback != null)
            mCallback.receivedMsgCallback(DID, result);
        else
            mLogger.d(TAG, "callback is null");
    }
    
    @Override
    public void onDataReceived(byte[] result) {
        // result must be non-null, since its length is read before the callback check.
        mLogger.d(TAG, "onDataReceived dataLen: " + result.length);
        if (mCallback != null)
            mCallback.receivedDataByteCallback(DID, result);
        else
            mLogger.d(TAG, "callback is null");
    }

    @Override
    public void publishInternal(String msg){
        // mLock is held for the whole send, including publishLocked's 300 ms buffer polls and 100
        // ms pause, so pool changes from other threads wait until every session is served.
        synchronized(mLock){
            mLogger.d(TAG, String.format("mReadConnPool.size = %d message = %s", mReadConnPool.size(), msg));

            for(PpcsConnection client : mReadConnPool){
                int sessionId = client.getSessionHandle();
                // Reflects only the payload write; 0 means the send was skipped for a negative
                // handle or an empty message.
                int sendBytes = publishLocked(sessionId, msg);
                mLogger.d(TAG, String.format("[Control Channel] Send to session = %d sentBytes = %d", sessionId, sendBytes));
            }
        }
    }

    @Override
    public void publishDataByteInternal(byte[] msg){
        synchronized(mLock){
            for(PpcsConnection client : mReadDataByteConnPool){
                int sessionId = client.getSessionHandle();
                int sendBytes = publishDataByteLocked(sessionId, msg);
                mLogger.d(TAG, String.format("[Data Channel] Send to session = %d sentBytes = %d", sessionId, sendBytes));
            }
        }
    }
// ==============================[End of Public Methods]============================


// ==============================[Non-Public Methods]===============================
    private void init(String initStr, String didStr, String apiLicenseCrc){
        INIT_STRING = initStr;
        DID = didStr;
        API_LICENSE_CRC = apiLicenseCrc;

        // The init string and licence CRC are masked in logs; DID is logged as is.
        mLogger.v(TAG, "INIT_STRING="+(TextUtils.isEmpty(INIT_STRING) ? "<empty>" : "***"));
        mLogger.v(TAG, "        DID="+DID);
        mLogger.v(TAG, "   APIL_CRC="+(TextUtils.isEmpty(API_LICENSE_CRC) ? "<empty>" : "***"));

        // null check for legal parameters
        nullChecker();

        // do something before P2P usage
        if(!doPreInitStuff())
            throw new IllegalStateException("p2p init fail");
    }


    /**
     * The flag becomes true even when startInternal returns false, for example when a connect
     * thread already exists.
     */
    private synchronized boolean start(){
        mP2pServiceIsRunning = true;
        return startInternal();
    }

    private synchronized boolean stop(){
        mP2pServiceIsRunning = false;
        // Both steps run in sequence regardless of the first result; the method reports success
        // only if both succeed.
        boolean r0 = stopInternal();
        boolean r1 = doDeInitStuff();

        return (r0 && r1);
    }


    private boolean doPreInitStuff(){
        // getBytes uses the platform default charset. On a negative code the pools are left as
        // they were, which is null on first init, and the constructor turns false into
        // IllegalStateException.
        int code = PPCS_APIs.PPCS_Initialize(INIT_STRING.getBytes());
        if(code < 0){
            mLogger.d(TAG, "Init fail code="+code);
            return false;
        }

        // Capacities are only hints. With getMaxConnections() returning 2, the sizes are 2, 2 and
        // 4.
        mReadConnPool = new ArrayList<>(getMaxConnections());
        mReadDataByteConnPool = new ArrayList<>(getMaxConnections());
        mTempConnPool = new ArrayList<>(getMaxConnections()*2);

        return true;
    }

    private boolean doDeInitStuff(){
        int code = PPCS_APIs.PPCS_DeInitialize();
        mLogger.d(TAG, "do deInitStuff resultCode="+ code);
        // PPCS_DeInitialize codes of 0 or above count as success.
        return (code >= 0);
    }


    private void nullChecker() throws IllegalArgumentException{
        // TextUtils.isEmpty covers both null and "", so an empty string is also rejected.
        if(TextUtils.isEmpty(INIT_STRING)){
            throw new IllegalArgumentException("INIT_STRING is null");
        }

        if(TextUtils.isEmpty(DID)){
            throw new IllegalArgumentException("DID is null");
        }
    }


    protected void createNewReadDataThread(int id, int type){
        // The reader thread is started before the session is recorded under mLock. It gets this
        // object as its callback, so received data and its own end come back through
        // onDataReceived and onReadDataThreadStop.
        ReadDataThread thread = new ReadDataThread(id, type);
        thread.setCallback(this);
        thread.start();

        synchronized(mLock){
            // Type 1 goes to the control pool, type 2 to the data pool, and anything else to the
            // temp pool. connectCallback fires for every type, but only when the target list
            // exists.
            if(type == PpcsConstant.CHANNEL_TYPE_CONTROL){
                // add to session pool
                if(mReadConnPool != null){
                    PpcsConnection client = new PpcsConnection(id, thread);
                    SLog.d(TAG, "add sessionHandle = "+id+" to pool.");
                    mReadConnPool.add(client);

                    if(mCallback != null)
                        mCallback.connectCallback(DID, type);

                    mLogger.d(TAG, "current session list size = "+mReadConnPool.size());
                }else{
                    mLogger.w(TAG,"mReadConnPool is null");
                }

            }else if(type == PpcsConstant.CHANNEL_TYPE_DATA){
                // add to session pool
                if(mReadDataByteConnPool != null){
                    PpcsConnection client = new PpcsConnection(id, thread);
                    SLog.d(TAG, "add sessionHandle = "+id+" to DataBytePool.");
                    mReadDataByteConnPool.add(client);

                    if(mCallback != null)
                        mCallback.connectCallback(DID, type);

                    mLogger.d(TAG, "current DataByte session list size = "+mReadDataByteConnPool.size());
                }else{
                    mLogger.w(TAG,"mReadDataByteConnPool is null");
                }

            }else{
                // channel type not known yet, keep in temp pool
                if(mTempConnPool != null){
                    PpcsConnection client = new PpcsConnection(id, thread);
                    mTempConnPool.add(client);

                    if(mCallback != null)
                        mCallback.connectCallback(DID, type);
                }
            }
        }
    }

    /**
     * Control lookups search only the control pool and data lookups only the data pool. Any other
     * type searches the data pool first, then a snapshot of the temp and control pools. For
     * example, type 0 with handle 5 still sitting in the temp pool is found in that second pass.
     * The first match is returned, or null if none.
     */
    private PpcsConnection lookupConnection(int id, int type){
        mLogger.d(TAG, "lookupConnection sessionHandle = " + id + ", type = " + type);
        PpcsConnection retConn = null;
        synchronized(mLock){
            if(type == PpcsConstant.CHANNEL_TYPE_CONTROL){
                if(mReadConnPool != null) {
                    mLogger.d(TAG, "ConnectionPool.size=" + mReadConnPool.size());
                    for (PpcsConnection iter : mReadConnPool) {
                        if (iter != null) {
                            int sid = iter.getSessionHandle();
                            mLogger.d(TAG, "  iter.id=" + sid);

                            if (sid == id) { // found our target
                                retConn = iter;
                                mLogger.d(TAG, "  found ReadConn to be removed");
                                break;
                            }
                        }
                    }
                }
            }else{
                if(mReadDataByteConnPool != null) {
                    mLogger.d(TAG, "DataByteConnectionPool.size=" + mReadDataByteConnPool.size());
                    for (PpcsConnection iter : mReadDataByteConnPool) {
                        if (iter != null) {
                            int sid = iter.getSessionHandle();
                            mLogger.d(TAG, "  iter.id=" + sid);

                            if (sid == id) { // found our target
                                retConn = iter;
                                mLogger.d(TAG, "  found ReadDataByteConnPool to be removed");
                                break;
                            }
                        }
                    }
                }
                if(retConn == null && type != PpcsConstant.CHANNEL_TYPE_DATA){
                    List<PpcsConnection> others = new ArrayList<>();
                    if(mTempConnPool != null) others.addAll(mTempConnPool);
                    if(mReadConnPool != null) others.addAll(mReadConnPool);
                    for (PpcsConnection iter : others) {
                        if (iter != null && iter.getSessionHandle() == id) {
                            retConn = iter;
                            break;
                        }
                    }
                }
            }

            return retConn;
        }
    }


    /**
     * The lookup and close run outside mLock; only the removal below takes it.
     */
    private int stopReadConnBySessionHandle(int id, int type){
        mLogger.d(TAG, "stopReadConnBySessionHandle = "+ id + ", type = " + type);

        int code = 0;
        PpcsConnection conn;
        conn = lookupConnection(id, type);

        if(conn != null){
            mLogger.d(TAG, conn.toString());
            if(conn.isClosed() == false) {
                code = conn.closeConnect();
                // disconnectCallback fires only when this call closes the connection, not when it
                // was already closed.
                if(mCallback != null)
                    mCallback.disconnectCallback(DID, type);
            }else{
                mLogger.d(TAG, "conn is closed before, skip");
            }
        }else{
            mLogger.w(TAG, "conn is null, cannot find sessionHandle="+ id);
            code = -1;
        }


        // remove the connection from session pool
        synchronized(mLock){
            boolean ok = false;

            // Removal is attempted only for a found connection; the method returns the close code
            // either way.
            if(conn!=null)
                ok = removeConnection( conn, type );

            mLogger.d(TAG, String.format("remove connect from list is %s, closeResult=%d",
                                            ok ? "done" : "fail",
                                            code));
            return code;
        }
    }


    /**
     * Any type other than 1 or 2 is also looked up in the temp and control pools. Returns false when
     * the pool is null or the entry is absent.
     */
    private Boolean removeConnection(PpcsConnection conn, int type){
        if(type == PpcsConstant.CHANNEL_TYPE_CONTROL){
            if(mReadConnPool != null)
                return mReadConnPool.remove(conn);
        }else{
            // Checks run in the order temp, control, data. A type-2 request touches only the data
            // pool; any other type, such as 0 for a session moved into the control pool, is
            // matched by the first list that holds it.
            if(type != PpcsConstant.CHANNEL_TYPE_DATA && mTempConnPool != null && mTempConnPool.remove(conn))
                return true;
            if(type != PpcsConstant.CHANNEL_TYPE_DATA && mReadConnPool != null && mReadConnPool.remove(conn))
                return true;
            if(mReadDataByteConnPool != null)
                return mReadDataByteConnPool.remove(conn);
        }

        return false;
    }


    /**
     * Only control and data-byte sessions are closed, and the lists keep their entries; temp-pool
     * sessions are not touched.
     */
    private void stopAllReadConn(){
        mLogger.d(TAG, "stopAllReadConn");
        synchronized(mLock){
            // stop control channel
            if(mReadConnPool != null) {
                for (PpcsConnection iter : mReadConnPool) {
                    // Each close waits 30 ms first while mLock is held, so two control and two
                    // data sessions hold the lock for about 120 ms.
                    PpcsUtil.sleep(30);
                    if (iter != null) {
                        iter.closeConnect();

                        if(mCallback != null)
                            mCallback.disconnectCallback(DID, PpcsConstant.CHANNEL_TYPE_CONTROL);
                    }
                }
            }

            // stop data-byte channel
            if(mReadDataByteConnPool != null) {
                for (PpcsConnection iter : mReadDataByteConnPool) {
                    PpcsUtil.sleep(30);
                    if (iter != null) {
                        iter.closeConnect();

                        if(mCallback != null)
                            mCallback.disconnectCallback(DID, PpcsConstant.CHANNEL_TYPE_DATA);
                    }
                }
            }
        }
    }


    private synchronized boolean needRestart(){
        return mP2pServiceIsRunning;
    }

    protected void rescueMySelf(){
        // A restart happens only while the service is flagged running, so after stopP2pService a
        // failing reader does not reinitialize the library.
        if(needRestart()){
            restartP2pService();
        }
    }

    private int sendHeader(int sessionId, int msgLen){
        if(msgLen <= 0){
            mLogger.w(TAG, "sendHeader msgLen, len is 0");
            return 0;

        }
        // The 4 bytes from PpcsUtil.intToByteArray_BigEndian are copied into a fresh array, so
        // that helper must return at least 4 bytes. Header and payload are both written on channel
        // 1.
        byte[] byteHeader = PpcsUtil.intToByteArray_BigEndian(msgLen);
        byte[] packet = new byte[4];
        System.arraycopy(byteHeader, 0, packet, 0, 4);

        return PPCS_APIs.PPCS_Write(sessionId, (byte) 1, packet, 4);
    }


    private int sendData(int sessionId, byte[] msgBytes){
        if(msgBytes == null){
            mLogger.w(TAG, "sendData fail, msg byte[] is null");
            return 0;

        }
        int lenOfMsg = msgBytes.length;
        if(lenOfMsg <= 0){
            mLogger.w(TAG, "sendData abort, len is 0");
            return 0;

        }

        // The whole array is copied and written in one PPCS_Write call. The method returns its
        // result, or 0 for a null or empty array without writing.
        byte[] packet = new byte[msgBytes.length];
        System.arraycopy(msgBytes, 0, packet, 0, msgBytes.length);
        return PPCS_APIs.PPCS_Write(sessionId, (byte) 1, packet, msgBytes.length);
    }

    static final class ReadWriteBufferSize{
        /**
         * -1 marks a size that was never filled; isValid is true only after a successful
         * PPCS_Check_Buffer.
         */
        int readBufSize = -1;
        int writeBufSize = -1;

        boolean isValid(){
            return ((readBufSize!=-1) && (writeBufSize!=-1));
        }

        @Override
        public String toString(){
            return "Buffer{"+ "r="+readBufSize+", w="+writeBufSize +"}";
        }
    }

    private ReadWriteBufferSize getReadWriteBufferSize(int id){
        ReadWriteBufferSize readWriteBufferSize;

        // Single-element arrays act as out parameters for the native call, filled only when it
        // succeeds.
        int[] writeBufSize = new int[1];
        writeBufSize[0]=1;

        int[] readBufSize = new int[1];
        readBufSize[0]=1;

        readWriteBufferSize = new ReadWriteBufferSize();

        // The native call takes the write size before the read size. When code is negative, both
        // fields stay -1.
        int code = PPCS_APIs.PPCS_Check_Buffer(id, (byte) 1, writeBufSize, readBufSize);

        // The condition returned if there is a problem with the session.
        if (code < 0) {
            switch (code) {
                default:
                    break;
            }
        } else {
            readWriteBufferSize.readBufSize = readBufSize[0];
            readWriteBufferSize.writeBufSize = writeBufSize[0];
        }
        return readWriteBufferSize;
    }

    private int publishDataByteLocked(int id, byte[] msg){
        int code = 0;

        // A negative handle or empty array returns 0 without writing, and a null array throws on
        // length. Unlike publishLocked, there is no buffer wait or pause. The header write's
        // result is ignored.
        if(id < 0){
            mLogger.w(TAG, "publishDataByteLocked sessionHandle error");
            return code;
        }

        if(msg.length == 0){
            mLogger.w(TAG, "publishDataByteLocked message is empty");
            return code;
        }

        sendHeader(id, msg.length);
        code = sendData(id, msg);
        return code;
    }

    private int publishLocked(int id, String msg){
        int code = 0;

        if(id < 0){
            mLogger.w(TAG, "publishLocked sessionHandle error");
            return code;
        }

        if(TextUtils.isEmpty(msg)){
            mLogger.w(TAG, "publishLocked message is empty");
            return code;
        }

        // len counts encoded bytes in the default charset, not characters.
        byte[] msgBytes = msg.getBytes();
        int len = msgBytes.length;
        ReadWriteBufferSize bufferSize = null;

        do{
            bufferSize = getReadWriteBufferSize(id);
            mLogger.d(TAG, "session="+id+" need="+len+" "+bufferSize);

            // Sends once the queued write buffer is below 12288 minus the message length. With len
            // 288, that means writeBufSize under 12000; an empty buffer always sends; otherwise it
            // polls every 300 ms.
            if(bufferSize.writeBufSize < 12288-len || bufferSize.writeBufSize == 0){
                break;
            }else{
                mLogger.d(TAG, "   wait for write buffer available...");
                PpcsUtil.sleep(300);
            }

        }while(bufferSize != null && bufferSize.isValid());

        // The header result is not checked; a 100 ms pause separates header from payload, and only
        // the payload write's result is returned.
        sendHeader(id, msgBytes.length);
        PpcsUtil.sleep(100);
        code = sendData(id, msgBytes);
        return code;
    }
// ==============================[End of Non-Public Methods]============================


    /**
     * Maximum connections, for example, client case is 2
     * */
    protected abstract int getMaxConnections();


    /**
     * Control p2p-start in child's implement
     * */
    protected abstract boolean startInternal();


    /**
     * Control p2p-stop in child's implement
     * */
    protected abstract boolean stopInternal();
}
