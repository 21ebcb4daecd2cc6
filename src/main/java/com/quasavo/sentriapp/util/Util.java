/*
 * A grab bag of static helpers for the app: persisting and restoring login results as JSON, asking
 * the server whether the installed build is still supported, checking connectivity and the Wi-Fi
 * address, building snapshot captions and file paths, closing sockets, mapping trend URIs to type
 * codes, and reversibly encrypting strings. The helpers hold no shared state except the cached
 * identification string and the salt, which encrypt and decrypt must both use so that their keys
 * match. Most helpers return null or a fallback instead of throwing.
 */
package com.quasavo.sentriapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.restapi.result.oobe.MobileLoginResult;
import com.quasavo.lib.restapi.result.oobe.MobileVersionResult;
import com.quasavo.lib.content.Type;
import com.quasavo.lib.signaling.DeviceHelper;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.AuthManager;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * Filled in on the first getAppIdentification call and reused for the life of the process.
     */
    private static String sIdentification = null;
    /**
     * Fixed salt passed to both encrypt and decrypt; text encrypted with one salt can only be
     * decrypted with the same one.
     */
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0};

    public static boolean isAuthenticated(Context ctx) {
        return AuthManager.getInstance().hasAccessRight(ctx);
    }

    /**
     * Sends the mode to the device with this id first, then stores it in preferences. The stored
     * value carries no device id, so the last mode set on any device wins.
     */
    public static void setNightVisionMode(Context context, int mode, String quasavoId){
        SLog.i(TAG, "set quasavo="+quasavoId+" Night vision mode ="+mode);
        QuasavoController.getInstance(context).setNightVisionMode(quasavoId, mode);
        QuasavoAppSharedPrefs.getInstance(context).setNightVisionMode(mode);
    }

    /**
     * Returns null for a null result instead of serialising it, so callers can store the return
     * value as is.
     */
    public static String toMobileLoginResultJSON(MobileLoginResult result) {
        if (result == null) return null;

        Gson gson = new Gson();
        return gson.toJson(result);
    }

    /**
     * Returns null when the text is not valid JSON; the parse error is only printed.
     */
    public static MobileLoginResult getMobileLoginResult(String mobileLoginResultJSON) {
        Gson gson = new Gson();
        MobileLoginResult info = null;
        try {
            info = gson.fromJson(mobileLoginResultJSON, MobileLoginResult.class);
        } catch (JsonSyntaxException jse) {
            jse.printStackTrace();
        }
        return info;
    }

    /**
     * Returns {accessKey, secretKey} in that order. It returns null when the context is null or
     * either key is missing, so callers never get a half-filled pair.
     */
    public static String[] getAwsAccessId(Context context) {
        if(context == null) return null;
        QuasavoManager quasavoManager = QuasavoManager.getInstance(context);
        String secretKey = quasavoManager.getAwsSecretKey();
        String accessKey = quasavoManager.getAwsAccessKey();

        if(secretKey==null||accessKey==null) return null;
        return new String[]{accessKey,secretKey};
    }

    /**
     * Reads the whole asset into one buffer sized from available() and decodes it as UTF-8. It
     * returns null on any IOException, including a missing asset.
     */
    public static String loadJSONFromAsset(Context ctx, String file) {
        String json = null;
        try {
            InputStream is = ctx.getAssets().open(file);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Receives true when the app may keep running and false when the server requires a newer
     * build.
     */
    public static interface VersionUpdateCallback {
        void onResult(boolean upToDate);
    }

    public static void checkVersionUpToDate(final Context context, final VersionUpdateCallback callback){
        if( context == null ) return;

        // Stays -1 if the package lookup fails. Then any non-negative minimum from the server
        // makes the check report false.
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();
        try{
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),0);
            versionCode = pi.versionCode;
            String versionName = pi.versionName;

            SLog.i(TAG, "Version, code:"+versionCode+"  name:"+versionName);
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        String user_token = QuasavoUser.getCurrentUser(context).getUserToken();
        // Copied into a final local because the anonymous Retrofit callback below can only capture
        // final variables.
        final int finalVersionCode = versionCode;
        RestApi.oobe().app_version(user_token, new Callback<ResponseObject<MobileVersionResult>>() {
            @Override
            public void success(ResponseObject<MobileVersionResult> mobileVersionResult, Response response) {
                int minAppVersion = mobileVersionResult.getResult_data().getAndroid();
                // Strictly less-than. For example, local 12 against minimum 15 gives false, while
                // 15 against 15 gives true.
                if( finalVersionCode < minAppVersion) {
                    SLog.d(TAG, "supported Version:" + minAppVersion + " , local Version:" + finalVersionCode + " , Application version need to update !!");

                    if( callback != null ) callback.onResult(false);
                } else {
                    SLog.d(TAG, "supported Version:" + minAppVersion + " , local Version:" + finalVersionCode + " , Application version is up to date");

                    if( callback != null ) callback.onResult(true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                SLog.d(TAG, "failure");
                // A failed request reports up to date, so a network or server error never blocks
                // the user.
                if( callback != null ) callback.onResult(true);
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        // Counts a network that is still connecting as available, not only one that is fully
        // connected.
        boolean isAvailable = (ni != null && ni.isConnectedOrConnecting());
        SLog.e(TAG, "Is Network Available ? "+isAvailable);
        return isAvailable;
    }

    public static void debugThread(String msg){
        // Compares the caller's thread with the main looper's thread, so the log shows whether the
        // call runs on the UI thread.
        boolean isUI = Looper.getMainLooper().getThread()==Thread.currentThread();
        if(!TextUtils.isEmpty(msg)){
            SLog.i(TAG, msg+" isMainThread="+isUI);
        }
    }

    /**
     * Builds and caches an identification string of the form "":"&lt;device id&gt;".
     */
    public static String getAppIdentification(Context context){
        // Once cached, later calls ignore their context and any later change to the device id.
        if (sIdentification == null) {
            StringBuffer ret = new StringBuffer();
            ret.append(context.getResources().getString(R.string.double_quotes));
            ret.append(context.getResources().getString(R.string.double_quotes));
            ret.append(":");
            ret.append(context.getResources().getString(R.string.double_quotes));
            ret.append(DeviceHelper.getDeviceID());
            ret.append(context.getResources().getString(R.string.double_quotes));

            sIdentification = ret.toString();
        }

        SLog.d(TAG, "App Identification : " + sIdentification);
        return sIdentification;
    }

    public static void copyStream(InputStream input, OutputStream output) {
        try {
            // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here;
            // that stays with the caller.
            byte[] buffer = new byte[1024];
            int count;
            while ((count=input.read(buffer,0,1024))!=-1){
                output.write(buffer, 0, count);
            }

        } catch(IOException e) {
            SLog.e(TAG, "copyStream failed: " + e.getMessage());
            // Wraps the checked exception so callers need no try block, but a failed copy still
            // stops them.
            throw new RuntimeException(e);
        }
    }

    public static interface MainActivityCallback{
        boolean isMonitorPage();
        boolean isQuasavoConnecting();
        String getQuasavoId();
        void toFullscreen(boolean on);
    }

    /**
     * Returns null for a null context, an empty string when no snapshot time is stored (zero or
     * negative), otherwise the caption text, a space and the formatted time.
     */
    public static String getLiveStreamSnapshotInfo(Context activity, String serialNumber) {
        SLog.i(TAG, "getLiveStreamSnapshotInfo");
        if(activity==null){
            SLog.i(TAG, "Activity is destroyed");
            return null;
        }

        long snapshotTime = QuasavoAppSharedPrefs.getInstance(activity).getSnapshotTime(serialNumber);
        if( snapshotTime <= 0 ){
            return "";
        } else {
            String time = CommonUtil.formatTime(activity.getResources().getString(R.string.video_snapshot_format_time), snapshotTime);
            return activity.getResources().getString(R.string.video_snapshot_text) + " " + time;
        }
    }

    public static String getLiveStreamSnapshotPath(Context activity, String serialNumber){
        SLog.i(TAG, "getLiveStreamSnapshot , quasavo id : " + serialNumber);
        if(activity==null){
            SLog.i(TAG, "Activity is destroyed");
            return null;
        }

       // For serial "ABC" this gives "<external cache dir>/ABC_live_snapshot.jpg", one file per
       // device, so each new snapshot overwrites the last.
       return activity.getExternalCacheDir().getAbsolutePath() + "/" + serialNumber + "_live_snapshot" + ".jpg";
    }

    public static boolean checkEventOver7Day(long eventTime) {
        // The window is 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int before the
        // long subtraction. Exactly 7 days old counts as not over.
        boolean isOverday = eventTime < (System.currentTimeMillis() - 7 * 24 * 3600 * 1000);
        SLog.d(TAG, "checkEventOver7Day , time:" + eventTime + "  is over 7 day ? " + isOverday);
        return isOverday;
    }

    public static String getIpAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // On little-endian hardware the bytes are reversed so the first octet becomes the most
        // significant byte. BigInteger.toByteArray then emits the octets in dotted order.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }
        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        String ipStr = null;
        try {
            ipStr = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            SLog.e(TAG, "Unable to get host address.");
            ipStr = null;
        }

        SLog.i(TAG, "Get IP Address : "+ipStr);
        return ipStr;
    }

    /**
     * Null and already-closed sockets are skipped, so calling this twice does nothing the second
     * time. A close error is only printed.
     */
    public static void closeSocket(Socket sock){
        try {
            if(sock!=null&&!sock.isClosed()){
                sock.close();
            }
        } catch (IOException ie){
            ie.printStackTrace();
        }
    }

    public static void closeSocket(ServerSocket sock){
        try {
            if(sock!=null&&!sock.isClosed()){
                sock.close();
            }
        } catch (IOException ie){
            ie.printStackTrace();
        }
    }

    public static void closeSocket(DatagramSocket sock){
        // DatagramSocket.close throws no checked exception, so this overload needs no try block.
        if(sock!=null&&!sock.isClosed()) sock.close();
    }

    /**
     * Needs an exact match against one of the three constant URIs. A null or unmatched URI returns
     * -1.
     */
    public static int getTrendTypeFromUri(Uri uri){
        int trendType = -1;
        if(uri!=null){
            if(uri.compareTo(Const.TrendUri.TEMP_URI)==0){
                trendType = Type.Data.Trending.TEMPERATURE;
            } else if(uri.compareTo(Const.TrendUri.HUMIDITY_URI)==0){
                trendType = Type.Data.Trending.HUMIDITY;
            } else if(uri.compareTo(Const.TrendUri.CO2_URI)==0){
                trendType = Type.Data.Trending.CO2;
            }
        }
        return trendType;
    }

    public static String encrypt(String toBeEncrypted) throws GeneralSecurityException,
            UnsupportedEncodingException {
        // Create the key
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        // The password is the device serial, so text encrypted here can only be decrypted on a
        // device reporting the same serial.
        final SecretKey key = keyFactory.generateSecret(new PBEKeySpec(Build.SERIAL.toCharArray()));

        final Cipher ecipher = Cipher.getInstance("PBEWithMD5AndDES");
        // Encrypt and decrypt must use the same salt and iteration count (20), or decryption fails
        // with a GeneralSecurityException.
        final PBEParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);

        ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        final byte[] enc = ecipher.doFinal(toBeEncrypted.getBytes("UTF-8"));
        // Base64.DEFAULT adds line breaks, which decrypt accepts because it decodes with the same
        // flag.
        return base64Encode(enc);
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException,
            IOException {
        // Create the key
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        final SecretKey key = keyFactory.generateSecret(new PBEKeySpec(Build.SERIAL.toCharArray()));

        final Cipher dcipher = Cipher.getInstance("PBEWithMD5AndDES");
        final PBEParameterSpec paramSpec = new PBEParameterSpec(SALT, 20);
        dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        // base64Decode returns null for malformed Base64. In that case the method returns null
        // instead of throwing.
        final byte[] dec = base64Decode(encrypted);
        /**
         * Decrypt
         */
        if (dec != null) {
            // Throws a GeneralSecurityException if the key or padding does not match, for example
            // text encrypted on another device.
            final byte[] decoded = dcipher.doFinal(dec);
            return new String(decoded, "UTF-8");
        }

        return null;
    }

    private static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Catches the IllegalArgumentException from invalid input and returns null. The declared
     * IOException is never thrown here.
     */
    private static byte[] base64Decode(String property) throws IOException {
        byte[] decoded = null;
        try {
            decoded = Base64.decode(property, Base64.DEFAULT);
        } catch (IllegalArgumentException iae) {
            SLog.e(TAG, "QuasavoUser decode failed !!");
        }
        return decoded;
    }
}
