package com.quasavo.sentriapp.util.images;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.quasavo.sentriapp.ctrl.QuasavoManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String BUCKET = "quasavo-snapshot-stage";
    private static final String SNAPSHOT = "QSV000001/snapshot-0001.png";

    /** The cache key of this test's rows, so a snapshot that an earlier test cached isn't reused. */
    private static final String KEY = "ImageLoaderTest/" + SNAPSHOT;

    /** The cloud stand-in is shared by every test of the JVM: it starts once and is left running. */
    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServer.start();
    }

    /** A list row reused for another event before its snapshot arrived keeps none of the first. */
    @Test
    public void snapshotGoesOnlyToTheViewThatStillWaitsForIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuasavoManager manager = QuasavoManager.getInstance(context);
        manager.setAwsAccessKey("STANDINACCESSKEY");
        manager.setAwsSecretKey("standin-secret");
        ImageLoader loader = ImageLoader.getInstance(context);

        ImageView reused = new ImageView(context);
        ImageView row = new ImageView(context);
        loader.setBackgroundImage(KEY, BUCKET, SNAPSHOT, reused);
        loader.setBackgroundImage("QSV000001/none.png", BUCKET, "QSV000001/none.png", reused);
        loader.setBackgroundImage(KEY, BUCKET, SNAPSHOT, row);
        for (int i = 0; i < 500 && row.getBackground() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(row.getBackground());
        assertNull(reused.getBackground());
    }
}
