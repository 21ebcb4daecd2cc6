package com.quasavo.sentriapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.quasavo.sentriapp.ctrl.AuthManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;
import standin.device.QuasavoDeviceStandIn;

/**
 * What the app's tests and its start share: the stand-ins of stubs/ running (the cloud server and
 * the device stand-in, started once per JVM), the main looper run until a thing is done, a user
 * signed in as the login screen signs one in, and a picture of a screen.
 */
public final class StandIns {
    public static final String EMAIL = "demo@quasavo.example";
    public static final String PASSWORD = "demo1234";

    private static QuasavoDeviceStandIn sDevice;
    private static QuasavoDeviceStandIn sDen;

    private StandIns() {
    }

    /**
     * Starts the stand-ins once; the app's clock is set to the wall clock the servers use, and the
     * manifest's Firebase init provider is started as the system starts it with the app (Robolectric
     * starts no provider by itself).
     */
    public static synchronized QuasavoDeviceStandIn start() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.quasavo.sentriapp.firebaseinitprovider");
        }
        if (sDevice == null) {
            sDevice = QuasavoDeviceStandIn.start(QuasavoDeviceStandIn.DEFAULT_DATA_FILE);
            CloudServer.start();
        }
        return sDevice;
    }

    /**
     * A second device stand-in, the cloud's QSV000003 "Den" (started once per JVM; the cloud pairs
     * it with an account that signs in on it).
     */
    public static synchronized QuasavoDeviceStandIn den() throws Exception {
        if (sDen == null) {
            File data = File.createTempFile("den", ".json");
            data.deleteOnExit();
            String first = new String(Files.readAllBytes(Paths.get(QuasavoDeviceStandIn.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8);
            Files.write(data.toPath(), first.replace("QSV000001", "QSV000003").replace("QSV-000001-STAND", "QSV-000003-STAND")
                    .replace("Living Room", "Den").getBytes(StandardCharsets.UTF_8));
            sDen = QuasavoDeviceStandIn.start(data.getPath());
        }
        return sDen;
    }

    /** Runs the main looper, where the app's callbacks land, until done (15 s at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Brings an activity up as the system does: one that finishes in onCreate goes no further
     * (Robolectric's setup() would resume it all the same).
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** The activity that this one (or the application) started last, brought up by launch(). */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(from.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Runs the main looper for that many milliseconds, for what arrives meanwhile. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The demo account signed in through AuthManager, as the login screen does. */
    public static void signIn(Context context) throws Exception {
        final AtomicInteger result = new AtomicInteger(-1);
        AuthManager.getInstance().login(context, EMAIL, PASSWORD, code -> result.set(code));
        await(() -> result.get() != -1);
        assertEquals(AuthManager.RESULT_LOGIN_SUCCESS, result.get());
    }

    /** Saves what the activity shows as target/screens/NAME.png. */
    public static File picture(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
