/*
 * Runs MainActivity's alert page end to end against the StandIns servers. It covers the list from
 * the cloud and from each Quasavo's cache file, paging back through older events, and marking a
 * false alarm. It also covers video and audio playback on AlertDetailActivity and the detail
 * screen's action buttons. report uploads events with the Quasavo's own token, so they are among
 * QSV000001's events when the page loads. The helpers find rows by raw data id in the list's
 * AlertAdapter, open the detail by clicking a row's snapshot, and hand the detail's result back to
 * MainActivity by hand. mMain holds the current main screen so that leave can tear it down after
 * each test.
 */
package com.quasavo.sentriapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.WrapperListAdapter;

import com.quasavo.lib.content.EventDataItem;
import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.content.MediaType;
import com.quasavo.lib.content.MediaValues;
import com.quasavo.lib.content.MessageBuilder;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshListView;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.ctrl.AlertCacheHelper;
import com.quasavo.sentriapp.widget.VideoControllerPanel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import retrofit.mime.TypedFile;
import standin.cloud.CloudServer;

/** The alert page from the start: cached list, the stand-in cloud's events, the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String QUASAVO = "QSV000001";
    private static final String QUASAVO_TOKEN = "qt-QSV000001-standin";
    /**
     * Bucket and key of a snapshot served by the S3 server; report's media use them so that new
     * events carry an image.
     */
    private static final String BUCKET = "quasavo-snapshot-stage";
    private static final String SNAPSHOT = "QSV000001/snapshot-0001.png";

    /** The start, signed in, on the alert page once the server's events are shown. */
    private ActivityController<MainActivity> mMain;

    /** The main screen goes as a user leaves it: its channel and listeners with it. */
    @After
    public void leave() {
        // Skips a screen that is already destroyed: one test calls leave partway through, and
        // JUnit then calls it again.
        if (mMain != null && !mMain.get().isDestroyed()) mMain.pause().stop().destroy();
    }

    private MainActivity openAlertPage() throws Exception {
        StandIns.start();
        mMain = Robolectric.buildActivity(MainActivity.class);
        // Sign-in happens after the controller is built but before create, so the activity's
        // onCreate already finds a signed-in user.
        StandIns.signIn(RuntimeEnvironment.getApplication());
        MainActivity main = mMain.create().start().postCreate(null).resume().visible().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Waits for the view, its adapter and the cloud's ev-0001 together, because the adapter
        // may first hold only cached rows.
        StandIns.await(() -> list(main) != null && list(main).getAdapter() != null && indexOf(main, "ev-0001") >= 0);
        return main;
    }

    private static ListView list(Activity main) {
        PullToRefreshListView view = (PullToRefreshListView) main.findViewById(R.id.event_list);
        // Null until the page's view is inflated, which lets the awaits poll safely.
        return view == null ? null : view.getRefreshableView();
    }

    private static AlertAdapter adapter(Activity main) {
        ListAdapter a = list(main).getAdapter();
        // ListView wraps its adapter in a WrapperListAdapter when header or footer views are
        // added; unwrapping reaches the AlertAdapter either way.
        return (AlertAdapter) (a instanceof WrapperListAdapter ? ((WrapperListAdapter) a).getWrappedAdapter() : a);
    }

    private static int indexOf(Activity main, String rawDataId) {
        AlertAdapter a = adapter(main);
        // A linear scan over the adapter's items. It returns -1 when the id is not shown, which
        // the awaits treat as not yet.
        for (int i = 0; i < a.getCount(); i++) {
            if (rawDataId.equals(a.getData(i).getRawDataId())) return i;
        }
        return -1;
    }

    private static MediaItem media(MediaType type, String path) throws Exception {
        return MediaItem.fromJSON(new JSONObject().put("type", type.toString()).put("bucket_id", BUCKET).put("bucket_path", path));
    }

    /** The Quasavo reports an event of its own (type 503, a motion alert with a snapshot). */
    private static String report(long time, MediaItem... media) throws Exception {
        EventDataItem item = new EventDataItem();
        item.setQuasavo_id(QUASAVO);
        // A random UUID keeps raw data ids unique across tests and runs against the shared cloud
        // state.
        item.setRaw_data_id("ev-" + UUID.randomUUID());
        item.setData_type(503);
        item.setMessage_id(503);
        item.setReported_time(time);
        item.setMedia(new MediaValues(Arrays.asList(media)));
        // The upload must answer with result code 0, otherwise the test stops here.
        assertEquals(0, RestApi.dataApi().uploadEventData(QUASAVO_TOKEN, Collections.singletonList(item)).getResult_code());
        return item.getRaw_data_id();
    }

    /** A tap on the row's snapshot: the detail screen, and the request that started it. */
    private static AlertDetailActivity openDetail(MainActivity main, String rawDataId, Intent[] request) throws Exception {
        int row = indexOf(main, rawDataId);
        // The row's view is built from the adapter rather than taken from the list, so a row
        // scrolled out of view can still be clicked.
        View item = adapter(main).getView(row, null, list(main));
        item.findViewById(R.id.event_snapshot).performClick();
        // peek leaves the started intent in the shadow's queue, where StandIns.follow finds it.
        request[0] = shadowOf(main).peekNextStartedActivityForResult().intent;
        return (AlertDetailActivity) StandIns.follow(main);
    }

    /** What the detail screen hands back, delivered to the main screen as the system does. */
    private static void back(MainActivity main, Intent request, Activity detail) {
        // The detail must already be finishing, so that its result is final.
        assertTrue(detail.isFinishing());
        // Robolectric does not pass results back between activities, so the detail's result
        // reaches MainActivity's onActivityResult by hand.
        shadowOf(main).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    @Test
    public void aRestartShowsTheCachedAlertsThenTheServers() throws Exception {
        // the page shows the server's events, each snapshot from the S3 stand-in
        MainActivity main = openAlertPage();
        int row = indexOf(main, "ev-0001");
        View item = adapter(main).getView(row, null, list(main));
        EventInfo info = adapter(main).getData(row);
        assertEquals(MessageBuilder.buildTitle(main, info.getMessageId(), info.getMessageValues()),
                ((TextView) item.findViewById(R.id.event_content)).getText().toString());
        // The snapshot loads in the background; the row's background becomes a BitmapDrawable only
        // once the image is decoded.
        StandIns.await(() -> item.findViewById(R.id.event_snapshot).getBackground() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) item.findViewById(R.id.event_snapshot).getBackground()).getBitmap().getWidth());
        StandIns.picture(main, "alerts-list");

        // leaving the app writes the list to the current Quasavo's cache
        leave();
        // AlertCacheHelper names one cache file for each Quasavo id. The wait rereads it as UTF-8
        // because the write may finish after destroy returns.
        File file = new File(new AlertCacheHelper().getCacheFilePath(RuntimeEnvironment.getApplication(), QUASAVO));
        StandIns.await(() -> file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("ev-0001"));

        // on a restart, while the server is slow to answer (the stand-in answers one request at a
        // time, under its state's lock), the cached rows show; then the server's, with the new event
        String fresh = report(System.currentTimeMillis() - 1000, media(MediaType.SNAPSHOT, SNAPSHOT));
        // Reflection reaches the running CloudServer's state object, which is the lock that its
        // request handling takes.
        Object cloud = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(CloudServer.class, "sRunning"), "mState");
        // While this thread holds the lock the cloud cannot answer, so every row shown inside the
        // block comes from the cache.
        synchronized (cloud) {
            mMain = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().visible();
            ((ViewPager) mMain.get().findViewById(R.id.pager)).setCurrentItem(1, false);
            StandIns.await(() -> adapter(mMain.get()).getCount() > 0);
            assertTrue(indexOf(mMain.get(), "ev-0001") >= 0);
            // The cache was written before the fresh event existed, so that event is absent until
            // the server answers.
            assertEquals(-1, indexOf(mMain.get(), fresh));
        }
        // Released, the lock lets the server answer, and its list adds the fresh event.
        StandIns.await(() -> indexOf(mMain.get(), fresh) >= 0);
    }

    @Test
    public void pullUpLoadsOlderAlertsWhileTheyAreWithinAWeek() throws Exception {
        StandIns.start();
        // One day is 86,400,000 ms.
        long day = 24 * 3600 * 1000L;
        List<String> mine = new ArrayList<>();
        // 24 events two days back, each one minute older than the last, so several pages are
        // needed before anything older appears.
        for (int i = 0; i < 24; i++) mine.add(report(System.currentTimeMillis() - 2 * day - i * 60000L));
        // Eight days old, which is past the week limit.
        String old = report(System.currentTimeMillis() - 8 * day);

        MainActivity main = openAlertPage();
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.event_list);
        int shown = -1;
        // Pulls at most five more pages and stops once the eight-day-old event is shown.
        for (int tries = 0; tries < 5 && indexOf(main, old) < 0; tries++) {
            shown = adapter(main).getCount();
            // the user scrolls to the end of the list: the footer loads the next page
            list(main).setSelection(shown - 1);
            StandIns.settle(100);
            // Called directly, as the list would call it when a scroll ends at the bottom; this
            // call starts the footer's load.
            pull.onScrollStateChanged(list(main), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            final int before = shown;
            // Each pull must add rows, otherwise await fails.
            StandIns.await(() -> adapter(main).getCount() > before);
        }
        for (String id : mine) assertTrue(indexOf(main, id) >= 0);
        // The page that holds it was asked for while the last shown event was two days old, still
        // within the week.
        assertEquals(adapter(main).getCount() - 1, indexOf(main, old));

        // the last event is more than a week old: no older page is asked for
        int count = adapter(main).getCount();
        list(main).setSelection(count - 1);
        StandIns.settle(100);
        pull.onScrollStateChanged(list(main), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 11 s of looper time gives any delayed load the chance to run before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        StandIns.settle(500);
        assertEquals(count, adapter(main).getCount());
    }

    @Test
    public void markingAFalseAlarmReachesTheServerAndTheList() throws Exception {
        StandIns.start();
        // The event carries a snapshot, so its row has the image that openDetail clicks.
        String id = report(System.currentTimeMillis(), media(MediaType.SNAPSHOT, SNAPSHOT));
        MainActivity main = openAlertPage();
        StandIns.await(() -> indexOf(main, id) >= 0);
        Intent[] request = new Intent[1];
        AlertDetailActivity detail = openDetail(main, id, request);

        detail.findViewById(R.id.event_btn_false_alarm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // btn_right confirms the dialog; the button disabling below shows that the marking went
        // through.
        dialog.findViewById(com.quasavo.lib.R.id.btn_right).performClick();
        StandIns.await(() -> !detail.findViewById(R.id.event_btn_false_alarm).isEnabled());
        // sub_title closes the detail, which then finishes with its result.
        detail.findViewById(R.id.sub_title).performClick();
        back(main, request[0], detail);
        assertEquals(19, shadowOf(detail).getResultCode());
        int row = indexOf(main, id);
        // MainActivity updates the row from the result alone, without reloading the list.
        assertTrue(adapter(main).getData(row).isFalseAlarm());
        View item = adapter(main).getView(row, null, list(main));
        assertTrue(((TextView) item.findViewById(R.id.time)).getText().toString()
                .endsWith(main.getString(R.string.alert_false_alarm_text)));

        // pulled down, the page shows the server's list: the stand-in cloud has it marked
        EventInfo local = adapter(main).getData(row);
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.event_list);
        list(main).setSelection(0);
        StandIns.settle(100);
        // The drag covers four times the pull-down height, well past the point where a refresh
        // starts.
        int y = 4 * main.getResources().getDimensionPixelSize(com.quasavo.lib.R.dimen.pull_down_height);
        long t = SystemClock.uptimeMillis();
        // One down time and 10 px steps from y = 50 to 50 + y imitate a finger pulling down at the
        // top of the list.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int at = 60; at <= 50 + y; at += 10) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, at, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50 + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Compared by reference: a new object shows that the row now comes from the server's list.
        StandIns.await(() -> indexOf(main, id) >= 0 && adapter(main).getData(indexOf(main, id)) != local);
        assertTrue(adapter(main).getData(indexOf(main, id)).isFalseAlarm());
    }

    /**
     * The host's media player behind the view (Robolectric's VideoView shadow keeps only the URI and
     * listeners): a MediaPlayer on the view's URI, which plays 12 s when the stand-ins serve the URI.
     */
    private static MediaPlayer playerBehind(VideoView view) throws Exception {
        // Decides what each data source plays by requesting its URL: 12,000 ms when the answer is
        // 200, and no media otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The source's URL is read from its dataSource field by reflection.
                HttpURLConnection c = (HttpURLConnection) new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openConnection();
                return c.getResponseCode() == 200 ? new ShadowMediaPlayer.MediaInfo(12000, 0) : null;
            } catch (IOException e) {
                return null;
            }
        });
        ShadowVideoView shadow = shadowOf(view);
        MediaPlayer mp = new MediaPlayer();
        // Wired as the view's own player would be: the same URI, the view's completion listener,
        // then its duration and the onPrepared call.
        mp.setDataSource(view.getContext(), Uri.parse(shadow.getVideoURIString()));
        mp.setOnCompletionListener(shadow.getOnCompletionListener());
        mp.prepare();
        shadow.setDuration(mp.getDuration());
        shadow.getOnPreparedListener().onPrepared(mp);
        mp.start();
        return mp;
    }

    @Test
    public void aVideoAlertPlaysToTheEndAndAMissingClipFails() throws Exception {
        StandIns.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // Backdates the rater's first launch by four days before the activity starts, so the
        // prompt's check sees an older install.
        ctx.getSharedPreferences("app_rater", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        File clip = Files.createTempFile("clip", ".mp4").toFile();
        // Any bytes will do, because the media shadow never decodes them; the key returned by the
        // upload names the clip.
        Files.write(clip.toPath(), "an mp4's bytes".getBytes(StandardCharsets.UTF_8));
        String key = RestApi.mediaApi().uploadVideo(QUASAVO_TOKEN, new TypedFile("video/mp4", clip)).getResult_data().getFile();
        String played = report(System.currentTimeMillis() - 1000, media(MediaType.VIDEO, key), media(MediaType.SNAPSHOT, SNAPSHOT));
        // This key was never uploaded, so the play request for it fails.
        String missing = report(System.currentTimeMillis() - 2000, media(MediaType.VIDEO, QUASAVO + "/video-none.mp4"));
        // The same uploaded key is used, this time as audio.
        String audio = report(System.currentTimeMillis() - 3000, media(MediaType.AUDIO, key));
        MainActivity main = openAlertPage();
        StandIns.await(() -> indexOf(main, played) >= 0 && indexOf(main, missing) >= 0 && indexOf(main, audio) >= 0);

        // the detail screen asks POST /video/play for the clip and plays the URL it gets
        Intent[] request = new Intent[1];
        AlertDetailActivity detail = openDetail(main, played, request);
        VideoView video = (VideoView) detail.findViewById(R.id.video_view);
        ImageView cover = (ImageView) detail.findViewById(R.id.media_cover_image);
        VideoControllerPanel panel = (VideoControllerPanel) detail.findViewById(R.id.video_control_pannel);
        // The URI is set only after the play request to the cloud has answered.
        StandIns.await(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        MediaPlayer mp = playerBehind(video);
        StandIns.settle(100);
        assertTrue(panel.isShowing());
        // The cover is cleared while the video shows.
        assertNull(cover.getDrawable());
        assertNull(cover.getBackground());
        StandIns.picture(detail, "alert-video");

        // the user drags the panel's seek bar past 10 s; the clip plays to its end
        SeekBar bar = (SeekBar) panel.findViewById(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        // 95% of the track inside the padding: of a 12,000 ms clip that is 11,400 ms, which is
        // past 10 s.
        float x = bar.getPaddingLeft() + 0.95f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same point make the SeekBar jump to the touched position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertTrue(video.getCurrentPosition() > 10000);
        // 13 s of looper time covers the rest of the 12 s clip, so completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertFalse(mp.isPlaying());
        assertFalse(panel.isShowing());
        // On completion the cover comes back and the panel hides.
        assertNotNull(cover.getDrawable());

        // leaving after more than 10 s of video brings the rating prompt
        detail.findViewById(R.id.sub_title).performClick();
        assertTrue(detail.isFinishing());
        Dialog rater = ShadowDialog.getLatestDialog();
        assertTrue(rater.isShowing());
        assertNotNull(rater.findViewById(R.id.message_text));
        assertEquals(ctx.getString(R.string.app_rater_message),
                ((TextView) rater.findViewById(R.id.message_text)).getText().toString());

        // a clip the cloud does not have: the play request fails, the screen says so
        AlertDetailActivity failed = openDetail(main, missing, request);
        StandIns.await(() -> ctx.getString(R.string.video_play_error).equals(ShadowToast.getTextOfLatestToast()));
        // On failure no URI is set and the cover stays.
        assertNull(shadowOf((VideoView) failed.findViewById(R.id.video_view)).getVideoURIString());
        assertNotNull(((ImageView) failed.findViewById(R.id.media_cover_image)).getDrawable());

        // an audio event plays from the URL the AWS SDK presigns
        VideoView sound = (VideoView) openDetail(main, audio, request).findViewById(R.id.video_view);
        StandIns.await(() -> shadowOf(sound).getVideoURIString() != null);
        // Presigned S3 URLs carry their signature as a query parameter, so "Signature=" marks the
        // URL as presigned.
        assertTrue(shadowOf(sound).getVideoURIString().contains("Signature="));
        // playerBehind plays only when the URL answers 200, so this shows that the presigned URL
        // is served.
        assertTrue(playerBehind(sound).isPlaying());
    }

    @Test
    public void theDetailActionsInfoCallDeviceControlAndCheckNow() throws Exception {
        MainActivity main = openAlertPage();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Intent[] request = new Intent[1];
        AlertDetailActivity detail = openDetail(main, "ev-0001", request);
        EventInfo info = adapter(main).getData(indexOf(main, "ev-0001"));

        detail.findViewById(R.id.alert_info_image).performClick();
        assertEquals(MessageBuilder.buildDetail(detail, info.getMessageId(), info.getMessageValues()),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        detail.findViewById(R.id.event_btn_emergency_call).performClick();
        // The call button starts a dial and leaves the detail open.
        assertEquals(Intent.ACTION_DIAL, shadowOf(detail).getNextStartedActivity().getAction());
        assertFalse(detail.isFinishing());

        detail.findViewById(R.id.event_btn_device_control).performClick();
        back(main, request[0], detail);
        // After device control, MainActivity switches to pager page 2 on the returned result.
        assertEquals(2, pager.getCurrentItem());

        // The first detail has finished, so a new one is opened for the next button.
        detail = openDetail(main, "ev-0001", request);
        detail.findViewById(R.id.event_btn_check_now).performClick();
        back(main, request[0], detail);
        // Check now returns to pager page 0, the Monitor page.
        assertEquals(0, pager.getCurrentItem());
        // the Monitor page's player view gets the SurfaceTexture that the hardware renderer makes
        // on first draw (Robolectric has none), and plays the live stream there
        ((TextureView) main.findViewById(com.quasavo.video.R.id.player)).setSurfaceTexture(new SurfaceTexture(false));
        TextView live = (TextView) main.findViewById(R.id.info_text);
        // The info text switches to the live label once the stream plays.
        StandIns.await(() -> main.getString(R.string.live_text).equals(live.getText().toString()));
    }
}
