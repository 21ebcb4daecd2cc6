/*
 * Turns each incoming Firebase data message into one system notification. onMessageReceived
 * serializes the payload map to JSON text and hands it to sendNotification. That method parses the
 * text, swaps in the object nested under the "alert" key when that key holds text, and builds an
 * EventInfo from the result. The title and body come from that EventInfo, while the untouched
 * payload text rides in the tap intent to MainActivity.
 */
package com.quasavo.sentriapp.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.MessageBuilder;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessageService.class.getSimpleName();

    /**
     * Every notification is posted under this one id, so a newer alert replaces the one still on
     * screen instead of stacking.
     */
    private final static int EVENT_NOTIFY_ID = 1;

    /**
     * Payload key whose value, when present and non-empty, is itself JSON text holding the event
     * fields.
     */
    private final static String FIREBASE_KEY_ALERT = "alert";

    public FirebaseMessageService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context ctx = getApplicationContext();

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData().toString());


        // The payload map is handed on as JSON text and reparsed; if it doesn't parse,
        // no notification is posted.
        sendNotification(ctx, new JSONObject(remoteMessage.getData()).toString());
    }

    private  void sendNotification(Context context,String pushData) {
        JSONObject jsonPushData = null;

        try {
            jsonPushData = new JSONObject(pushData);;

            // optString gives an empty string, not null, for a missing key, so a payload without
            // "alert" keeps the top-level object. A payload of {"alert":"{...}"} is reparsed from
            // the inner text instead.
            String alertValue = jsonPushData.optString(FIREBASE_KEY_ALERT);
            if (alertValue != null && !alertValue.isEmpty()) {
                jsonPushData = new JSONObject(alertValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON error: " + e.getMessage());
            return ;
        }

        EventInfo info = new EventInfo.EventInfoBuilder().fromJSON(jsonPushData);
        
        //Trace log
        SLog.d(TAG,"---------------------------------------------------");
        SLog.d(TAG,"EventInfo toString : " +info.toString());
        SLog.d(TAG,"---------------------------------------------------");

        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity receives the raw payload text, not the unwrapped alert object used for the
        // title and body.
        intent.putExtra("extras_event_info", pushData);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP finishes activities above an existing MainActivity in its task rather than
        // starting a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all alerts share one PendingIntent, whose
        // extras are overwritten by the latest payload.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder =
            new Notification.Builder(context)
                .setSmallIcon(R.drawable.icons)
                .setContentTitle(getContentTitle(info))
                .setContentText(getContentText(context, info))
                .setStyle(new Notification.BigTextStyle().bigText(getContentText(context, info)))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        Notification notification = mBuilder.build();

        NotificationManager notiManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.notify(EVENT_NOTIFY_ID, notification);
    }

    /**
     * Uses the event's quasavo name as the title and falls back to "Quasavo" when that name is
     * null or empty.
     */
    private String getContentTitle(EventInfo info) {
        String quasavoName = info.getQuasavoName();

        SLog.d(TAG,"getContentTitle ," + " quasavo name : " + quasavoName);

        if (TextUtils.isEmpty(quasavoName))
            quasavoName = "Quasavo";

        return quasavoName;
    }

    /**
     * The returned body is the text MessageBuilder assembles from the message id and its values;
     * the resource string looked up first appears only in the log line.
     */
    private String getContentText(Context context, EventInfo info) {

        String description = context.getApplicationContext().getResources().
                getString(MessageEnum.type2TitleResId(info.getMessageId()));

        String title = MessageBuilder.buildTitle(context, info.getMessageId(), info.getMessageValues());

        SLog.d(TAG,"getContentText ,"
                + " MessageType: " + info.getMessageId()
                + " , description: " + description + "  , title: " + title);

        return title;
    }
}
