/*
 * Runs the app and FOTA update checkers against CloudServer, which is started once for the class.
 * check installs a listener that writes each callback as one string, starts checkForUpdates, and
 * pumps the main looper every 10 ms for up to 500 rounds, about 5 seconds, until something is
 * heard. Exactly one callback must arrive, and its string is returned for comparison.
 */
package com.quasavo.lib.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.quasavo.lib.util.Houdini;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.cloud.CloudServer;

/** The update checkers reading their version files from the installer bucket of the S3 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /**
     * Started once before all tests, so both tests share the server.
     */
    @BeforeClass
    public static void startCloud() throws Exception {
        CloudServer.start();
    }

    private String check(BaseUpdateChecker checker, String list) throws InterruptedException {
        // heard is a field reused by several check calls within one test, so it is emptied first.
        heard.clear();
        checker.setOnActionCompleteListener(new BaseUpdateChecker.OnActionCompleteListener() {
            public void apkDownloadComplete(String filePath, boolean forceUpdate) {
                heard.add("downloaded " + filePath);
            }

            public void appUpdateStatus(boolean newestVersionInstalled, int latestVersionNumber, String path) {
                heard.add("newest " + newestVersionInstalled + " " + latestVersionNumber + " " + path);
            }

            public void fotaUpdateStatus(boolean updateAvailable) {
                heard.add("fota " + updateAvailable);
            }

            public void actionInterrupted(String text) {
                heard.add("interrupted " + text);
            }
        });
        checker.checkForUpdates(list);
        for (int i = 0; i < 500 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The message lists everything heard, so a second or missing callback shows up in the
        // failure.
        assertEquals(heard.toString(), 1, heard.size());
        return heard.get(0);
    }

    @Test
    public void appCheckerFindsTheNewerPublishedVersion() throws Exception {
        AppUpdateChecker checker = new AppUpdateChecker(context, Houdini.get().getAwsInstallerAccessKey(),
                Houdini.get().getAwsInstallerSecretKey(), context.getPackageName());
        // the manifest's versionCode is 1, the list's 2
        assertEquals("newest false 2 sentriapp/sentriapp-2.apk", check(checker, "sentriapp"));
        // the download goes to the system's DownloadManager, which Robolectric records but never runs
        checker.doDownload("sentriapp/sentriapp-2.apk");
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the URI of the first request recorded by the shadowed DownloadManager.
        Uri apk = shadowOf(shadowOf(downloads).getRequest(0)).getUri();
        assertEquals("quasavo-installer.s3.amazonaws.com /sentriapp/sentriapp-2.apk", apk.getHost() + " " + apk.getPath());

        String missing = check(checker, "no-such-app");
        // An unknown list name is reported through actionInterrupted. Only the prefix up to the
        // query mark is checked, because the query part is not fixed.
        assertTrue(missing, missing.startsWith("interrupted VersionCheckException: https://quasavo-installer.s3.amazonaws.com/no-such-app/no-such-app.json?"));
    }

    @Test
    public void fotaCheckerLooksUpTheBuildFingerprint() throws Exception {
        String keyId = Houdini.get().getAwsInstallerAccessKey();
        String key = Houdini.get().getAwsInstallerSecretKey();
        // The same fingerprint lookup is expected to report an update for this build and none for
        // the next.
        ShadowBuild.setFingerprint("standin/quasavo/base:1.0.0");
        assertEquals("fota true", check(new FotaUpdateChecker(context, keyId, key), "fota"));
        ShadowBuild.setFingerprint("standin/quasavo/base:1.0.1");
        assertEquals("fota false", check(new FotaUpdateChecker(context, keyId, key), "fota"));
    }
}
