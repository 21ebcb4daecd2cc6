package com.quasavo.sentriapp.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.quasavo.lib.content.MessageBuilder;
import com.quasavo.lib.content.MessageValues;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.ctrl.AuthManager;
import com.quasavo.sentriapp.ui.AlertDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A push of the cloud's event ev-0001 (a snapshot and a video), delivered as the system
 * delivers it → the notification → its tap opens MainActivity, which subscribes to the user's
 * topic and opens the event's detail. (Sign-out's unsubscribe is queued by firebase on an executor
 * that an earlier test in the JVM may still hold busy without Play services, so it isn't read here.)
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageServiceTest {
    private static final String TOPIC = "quasavoAndroidNotification-n-0001";

    @Test
    public void pushOpensEventDetail() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        StandIns.signIn(app);

        JSONObject event = new JSONObject().put("quasavo_name", "Living Room").put("quasavo_id", "QSV000001")
                .put("raw_data_id", "ev-0001").put("data_type", 503).put("message_id", 503)
                .put("reported_time", System.currentTimeMillis()).put("message_value", new JSONArray())
                .put("media", new JSONArray());
        // The broadcast goes to firebase's manifest receiver, which binds to the messaging service;
        // Robolectric binds an app's own service as the system does only while this property is set.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "/topics/" + TOPIC).putExtra("google.message_id", "0:1")
                .putExtra("alert", event.toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            app.sendBroadcast(push);
            StandIns.await(() -> shadowOf(notifications).getNotification(1) != null);
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }

        String title = MessageBuilder.buildTitle(app, 503, new MessageValues());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Living Room", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        ActivityController<MainActivity> tapped =
                Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        MainActivity main = tapped.get();
        StandIns.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity detail = StandIns.follow(main);
        assertTrue(detail instanceof AlertDetailActivity);
        assertEquals(title, ((TextView) detail.findViewById(R.id.event_descrip)).getText().toString());

        // Without Play services the topic operations stay queued where firebase keeps them.
        android.content.SharedPreferences ids = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        assertTrue(ids.getString("topic_operation_queue", "").contains("S!" + TOPIC));
        assertTrue(AuthManager.logout(app));
        tapped.pause().stop().destroy();
    }
}
