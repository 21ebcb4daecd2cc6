/*
 * Stores a user's alert list as JSON in a per-user file under the app's external cache directory,
 * and reads it back. Both the write and the read run on the worker from NonUiHandler. cacheAlerts
 * wraps the array in an object under "alerts_cache" and replaces the file. getAlerts parses that
 * key back into EventInfo objects and hands the list to the caller's Handler. Both paths come from
 * getCacheFilePath, so a read with the same userId finds what was written. Read or write errors
 * are only printed, and on a failed read no message is sent.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.os.Handler;

import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.util.NonUiHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache quasavo alert info to the local file
 *
 */
public class AlertCacheHelper {

  private final String TAG = AlertCacheHelper.class.getSimpleName();

  public AlertCacheHelper() {
  }

  /**
   * Cache the user quasavo alerts data
   *
   * @param ctx
   */
  public void cacheAlerts(Context ctx, JSONArray dataArray, String userId) {

    // The path is built on the calling thread before posting. The CacheDataRunnable constructor
    // logs dataArray.length(), so dataArray must be non-null here.
    NonUiHandler.getWorker().post(new CacheDataRunnable(getCacheFilePath(ctx, userId), dataArray));
  }

  /**
   * Get local cache alerts data
   *
   * @param handler
   * @param userId
   */
  public void getAlerts(Context ctx, Handler handler, String userId) {

    // On success the handler gets a message with what 0 and a List<EventInfo> in obj. When the
    // file is missing or cannot be parsed, no message is sent.
    NonUiHandler.getWorker().post(new ReturnCacheRunnable(getCacheFilePath(ctx, userId), handler));
  }

  public String getCacheFilePath(Context ctx, String userId) {
    String cacheFile = null;
    // For userId "42" this gives "<external cache dir>/42-alerts.json".
    cacheFile = ctx.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + userId + "-alerts.json";
    return cacheFile;
  }


  /**
   * Returns the local alerts data to the ui
   */
  private class ReturnCacheRunnable implements Runnable {

    private String filePath;
    private Handler uiHandler;

    public ReturnCacheRunnable(String file, Handler handler) {
      filePath = file;
      uiHandler = handler;
    }

    @Override
    public void run() {

      FileInputStream fis = null;
      try {
        fis = new FileInputStream(filePath);
        StringBuilder inputStringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        String line = bufferedReader.readLine();
        while (line != null) {
          inputStringBuilder.append(line);
          // The newline is added back after each line only to keep the text as it was; the JSON
          // parser ignores it.
          inputStringBuilder.append('\n');
          line = bufferedReader.readLine();
        }
        String stringFromInputStream = inputStringBuilder.toString();

        // This reads the key written by CacheDataRunnable. Malformed text or a missing key throws
        // JSONException, which is caught below, so the handler gets nothing.
        JSONArray jsonArray = new JSONObject(stringFromInputStream).getJSONArray("alerts_cache");
        if (jsonArray != null) {
          SLog.d(TAG, "Get alerts from cache file , count : " + jsonArray.length());

          List<EventInfo> data_list = new ArrayList<>();
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            EventInfo info = new EventInfo.EventInfoBuilder().fromJSON(obj);
            data_list.add(info);
          }
          if (uiHandler != null) {
            // An empty cached array still sends a message, with an empty list.
            uiHandler.obtainMessage(0, data_list).sendToTarget();
          }
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Save the user alerts' data to local cache file.
   */
  private class CacheDataRunnable implements Runnable {

    private JSONArray dataArray;
    private String filePath;

    public CacheDataRunnable(String file, JSONArray list) {
      SLog.d(TAG, "CacheDataRunnable , list size:" + list.length() + "  file:" + file);
      dataArray = list;
      filePath = file;
    }

    @Override
    public void run() {
      // Null data or a null path means nothing is written and nothing is logged.
      if (dataArray != null && filePath != null) {
        FileOutputStream fileOutputStream = null;
        try {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("alerts_cache", dataArray);
          String jsonObjectStr = jsonObject.toString();
          SLog.d(TAG, "Save alerts to cache file , count : " + dataArray.length());
          File f = new File(filePath);
          // The old file is removed and a new one created, so the new JSON fully replaces the
          // earlier cache.
          if (f.exists()) {
            f.delete();
          }
          if (!f.exists()) {
            f.createNewFile();
          }
          fileOutputStream = new FileOutputStream(f);
          // Android's default charset is UTF-8, which matches the UTF-8 reader in
          // ReturnCacheRunnable.
          byte[] contentInBytes = jsonObjectStr.getBytes();
          fileOutputStream.write(contentInBytes);
          fileOutputStream.flush();
          fileOutputStream.close();

        } catch (JSONException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          if (fileOutputStream != null) {
            try {
              fileOutputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
}
