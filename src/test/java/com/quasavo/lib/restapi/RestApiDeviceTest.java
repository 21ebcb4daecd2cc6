/*
 * Exercises the calls a Quasavo makes with its own token against the CloudServer seeded from the
 * data file, plus user calls that check their effect. Here await rethrows a RetrofitError, and
 * assertRefused expects a RetrofitError whose status and body begin with a given prefix. The tests
 * walk a Quasavo from registration through pairing, renaming, plan lookup, reset and removal;
 * upload raw, trending and misc data; mark an event a false alarm; count live-stream viewers; and
 * play recordings and an uploaded video fetched back from S3.
 */
package com.quasavo.lib.restapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.quasavo.lib.content.DummyBodyClass;
import com.quasavo.lib.content.EventDataItem;
import com.quasavo.lib.content.JoinStreamBodyClass;
import com.quasavo.lib.content.MiscDataItem;
import com.quasavo.lib.content.PlayVideoBodyClass;
import com.quasavo.lib.content.QuasavoIDBodyClass;
import com.quasavo.lib.content.RawDataItem;
import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.content.Type;
import com.quasavo.lib.restapi.result.data.EventDataResult;
import com.quasavo.lib.restapi.result.data.TrendingDataResult;
import com.quasavo.lib.restapi.result.media.CreateResult;
import com.quasavo.lib.restapi.result.media.RecordEventResult;
import com.quasavo.lib.restapi.result.media.UploadResult;
import com.quasavo.lib.restapi.result.oobe.MobileLoginResult;
import com.quasavo.lib.restapi.result.oobe.MobilePairedQuasavoResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoInfoResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoPairedUsersResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoPlanResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoRegisterResult;
import com.quasavo.lib.util.Houdini;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;
import standin.cloud.CloudServer;

/** The calls a Quasavo makes with its own token, against the stand-in cloud of stubs/cloud.json. */
@RunWith(RobolectricTestRunner.class)
public class RestApiDeviceTest {
    /**
     * Same user and Quasavo the data file pairs; TOKEN is that Quasavo's access token, sent on
     * every device call.
     */
    private static final String USER = "ut-0001-standin";
    private static final String QUASAVO = "QSV000001";
    private static final String TOKEN = "qt-QSV000001-standin";

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once for the class; state persists across tests, so ids are random or state is
        // cleared first.
        CloudServer.start();
    }

    /** Runs an async call and the main looper until its callback: the result or a RetrofitError. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<Callback<T>> call) throws InterruptedException {
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(new Callback<T>() {
            public void success(T t, Response response) {
                out.set(t);
            }

            public void failure(RetrofitError error) {
                out.set(error);
            }
        });
        // Idles the main looper, where Retrofit delivers callbacks, every 10 ms for about ten
        // seconds at most.
        for (int i = 0; i < 1000 && out.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failure is rethrown so async refusals fail like synchronous ones; on timeout null is
        // returned.
        if (out.get() instanceof RetrofitError) {
            throw (RetrofitError) out.get();
        }
        // Unchecked cast: the type argument given at the call site, such as ResponseObject of
        // QuasavoPlanResult, decides what the caller gets.
        return (T) out.get();
    }

    private static String failure(RetrofitError e) {
        return e.getResponse().getStatus() + " " + new String(((TypedByteArray) e.getResponse().getBody()).getBytes());
    }

    private static void assertRefused(String expected, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, not a RetrofitError, so a call that succeeds is
            // reported instead of caught.
            fail("not refused: " + expected);
        } catch (RetrofitError e) {
            assertTrue(failure(e), failure(e).startsWith(expected));
        }
    }

    private static OobeRequestKeyMap.OobeRequestKeyBuilder quasavo(String id) {
        // Starts a request with only the Quasavo id; callers add other fields before build.
        return new OobeRequestKeyMap.OobeRequestKeyBuilder().setQuasavoId(id);
    }

    private static QuasavoSignUpLoginKeyMap user(String email, String password) {
        return new QuasavoSignUpLoginKeyMap.QuasavoSignUpLoginKeyMapBuilder().setEmail(email).setPassword(password)
                .setFirstName("Ann").setLastName("Lee").build();
    }

    @Test
    public void aQuasavoRegistersPairsItsUsersAndIsRenamedResetAndRemoved() throws Exception {
        String id = "QSV000002";
        RestApi.RestApiOobeInterface oobe = RestApi.oobe();
        RestApiDeviceTest.<ResponseObject>await(cb -> oobe.removeQuasavo(id, cb));  // from the data file's state, however it was left
        // Registration without a public key is refused with 400 and result_code 304.
        assertRefused("400 {\"result_code\":304", () -> oobe.register_quasavo(quasavo(id).build()));
        QuasavoRegisterResult reg = oobe.register_quasavo(quasavo(id).setPublicKey("pk").setQuasavoVersion("1.2.0").build()).getResult_data();
        // Every later device call in this test uses this token; it follows the same pattern as
        // TOKEN.
        String token = reg.getEncrypted_access_token();
        assertEquals("qt-QSV000002-standin", token);
        assertEquals("", reg.getEncrypted_cs2_api_license());
        // Registering an id that already exists is refused with result_code 302.
        assertRefused("400 {\"result_code\":302", () -> oobe.register_quasavo(quasavo(id).setPublicKey("pk").build()));

        // a new account made on the Quasavo is paired with it; signing in there checks the password
        String email = "hall-" + UUID.randomUUID() + "@quasavo.example";
        assertEquals(0, oobe.signup_quasavo(token, user(email, "pw123456")).getResult_code());
        // A wrong password on the Quasavo login gives 400 with result_code 201, as on the user
        // login.
        assertRefused("400 {\"result_code\":201", () -> oobe.login_quasavo(token, user(email, "wrong")));
        assertEquals(0, oobe.login_quasavo(token, user(email, "pw123456")).getResult_code());
        QuasavoPairedUsersResult users = RestApiDeviceTest.<ResponseObject<QuasavoPairedUsersResult>>await(cb -> oobe.paired_users(token, cb)).getResult_data();
        assertEquals(1, users.getUser_ids().size());
        // Each notification id is the matching user id prefixed with "n", so the first entries
        // line up.
        assertEquals("n" + users.getUser_ids().get(0), users.getNotification_ids().get(0));

        // Rename only: the body has no Quasavo id, which travels as a separate argument.
        RestApiDeviceTest.<ResponseObject>await(cb -> oobe.update_quasavo(token, id, quasavo(null).setQuasavoName("Hall").build(), cb));
        // The new account logs in as a user, and its paired list shows the new name.
        String userToken = RestApiDeviceTest.<ResponseObject<MobileLoginResult>>await(cb -> oobe.login(
                new OobeRequestKeyMap.OobeRequestKeyBuilder().setEmail(email).setPassword("pw123456").build(), cb)).getResult_data().getAccess_token();
        List<QuasavoInfoResult> pairs = RestApiDeviceTest.<ResponseObject<MobilePairedQuasavoResult>>await(cb -> oobe.paired_quasavo(userToken, cb)).getResult_data().getPairs();
        assertEquals("Hall", pairs.get(0).getQuasavo_name());

        // plans answer unpaid, payments are refused
        QuasavoPlanResult plan = RestApiDeviceTest.<ResponseObject<QuasavoPlanResult>>await(cb -> oobe.getCurrentPlanAsync(token, cb)).getResult_data();
        assertEquals("free", plan.getCurrent_plan());
        assertFalse(plan.getPaied_user());
        // A fresh Quasavo is on the "free" plan and unpaid; a payment is refused, checked by the
        // 402 status alone.
        assertRefused("402", () -> oobe.payStripe(token, new PaymentKeyMap.PaymentKeyMapMapBuilder().setEmail(email).setPlan("pro").setStripe_token("tok").build()));

        // Reset succeeds and unpairs every user, so the paired list is then empty.
        assertEquals(0, oobe.resetQuasavo(token, quasavo(id).build()).getResult_code());
        assertTrue(RestApiDeviceTest.<ResponseObject<QuasavoPairedUsersResult>>await(cb -> oobe.paired_users(token, cb)).getResult_data().getUser_ids().isEmpty());
        RestApiDeviceTest.<ResponseObject>await(cb -> oobe.removeQuasavo(id, cb));
        // After removal the old token is refused with 403 and result_code 105.
        assertRefused("403 {\"result_code\":105", () -> oobe.resetQuasavo(token, quasavo(id).build()));
    }

    @Test
    public void rawAndTrendingUploadsBecomeTrendPointsAndMiscIsTaken() throws Exception {
        // an hour of its own, far from the data file's series
        long end = 978307200000L + (long) (Math.random() * 1000) * 86400000L;
        RawDataItem raw = new RawDataItem();
        raw.setQuasavo_id(QUASAVO);
        raw.setData_type(Type.Data.Raw.TEMPERATURE);
        // Raw sample ten minutes and trending point twenty minutes before end, both in the last
        // hour before the query's time point.
        raw.setReported_time(end - 600000);
        raw.getValue().setValue(30.5f);
        assertEquals(0, RestApi.dataApi().uploadRawData(TOKEN, Collections.singletonList(raw)).getResult_code());
        TrendingDataItem trend = new TrendingDataItem();
        trend.setQuasavo_id(QUASAVO);
        trend.setData_type(Type.Data.Trending.TEMPERATURE);
        trend.setTimepoint(end - 1200000);
        trend.getValue().add("20.5");
        assertEquals(0, RestApi.dataApi().uploadTrendingDataAsync(TOKEN, Collections.singletonList(trend)).getResult_code());

        TrendRequestKeyMap query = new TrendRequestKeyMap();
        query.setQuasavoId(QUASAVO);
        query.setDataType(Type.Data.Trending.TEMPERATURE);
        query.setScale(Type.Data.Scale.Day);
        query.setTimePoint(end);
        TrendingDataResult day = RestApiDeviceTest.<ResponseObject<TrendingDataResult>>await(
                cb -> RestApi.dataApi().getTrendingDataWithSentiToken(TOKEN, query, cb)).getResult_data();
        assertEquals(1, day.getTrending_data().size());
        // Both uploads fall in one scale step, so the single point is their mean: (30.5 + 20.5) /
        // 2 = 25.5.
        assertEquals(25.5, day.getTrending_data().get(0).getValue().getFirstValue(), 0.001);

        MiscDataItem misc = new MiscDataItem();
        misc.setQuasavo_id(QUASAVO);
        misc.setData_type(Type.Data.Debug.NETWORK);
        misc.getValue().setValue("wlan0 up");
        // Misc data goes through gdataApi with the same token and is accepted; nothing reads it
        // back.
        assertEquals(0, RestApi.gdataApi().uploadMiscDataSync(TOKEN, Collections.singletonList(misc)).getResult_code());
        raw.setQuasavo_id("QSV000002");
        // Raw data tagged with another Quasavo is refused through gdataApi too, with 403 and
        // result_code 305.
        assertRefused("403 {\"result_code\":305", () -> RestApi.gdataApi().uploadRawData(TOKEN, Collections.singletonList(raw)));
    }

    @Test
    public void theQuasavoMarksItsOwnEventAFalseAlarm() throws Exception {
        EventDataItem item = new EventDataItem();
        item.setQuasavo_id(QUASAVO);
        item.setRaw_data_id("ev-" + UUID.randomUUID());
        item.setData_type(Type.Event.Internal.MOTION_DETECTION);
        item.setReported_time(System.currentTimeMillis());
        // The async upload is awaited so the event exists before it is marked.
        RestApiDeviceTest.<ResponseObject>await(cb -> RestApi.dataApi().uploadEventDataAsync(TOKEN, Collections.singletonList(item), cb));
        // the body is an org.json.JSONObject, sent as its own JSON
        JSONObject body = new JSONObject().put("raw_data_id", item.getRaw_data_id()).put("timestamp", 4321L);
        // Marked with the Quasavo token instead of a user token; timestamp 4321 must come back as
        // the feedback time.
        assertEquals(0, RestApi.dataApi().reportFalseAlarmWithQuasavoToken(TOKEN, body).getResult_code());

        EventRequestKeyMap query = new EventRequestKeyMap();
        query.setQuasavoId(QUASAVO);
        EventDataItem newest = RestApiDeviceTest.<ResponseObject<EventDataResult>>await(
                cb -> RestApi.dataApi().getEventDataWithQuasavoToken(TOKEN, query, cb)).getResult_data().getEvent_data_list().get(0);
        // Newest first, so index 0 is the event just uploaded.
        assertEquals(item.getRaw_data_id(), newest.getRaw_data_id());
        assertTrue(newest.isIs_false_alarm());
        assertEquals(4321L, newest.getFalse_alarm_feedback_time());
    }

    @Test
    public void aLiveStreamCountsItsViewersUntilStopped() {
        RestApi.RestApiMediaInterface media = RestApi.mediaApi();
        // Creating a stream names it after the Quasavo and returns the media host from the data
        // file.
        CreateResult stream = media.createStream(TOKEN, new DummyBodyClass()).getResult_data();
        assertEquals("media.backend.example", stream.getStream_ip());
        assertEquals(QUASAVO, stream.getStream_name());
        // The viewer count goes 0, then 1 after one user joins, then back to 0 once the stream
        // stops.
        assertEquals(0, media.getConnectedNumber(TOKEN, new DummyBodyClass()).getResult_data().getClients());
        JoinStreamBodyClass join = new JoinStreamBodyClass();
        join.setQuasavo_id(QUASAVO);
        // A user joins by Quasavo id with the user token; the URI ends in /live/ and the Quasavo
        // id.
        assertTrue(media.joinStream(USER, join).getResult_data().getStream_uri().endsWith("/live/" + QUASAVO));
        assertEquals(1, media.getConnectedNumber(TOKEN, new DummyBodyClass()).getResult_data().getClients());
        assertEquals(0, media.stopStream(TOKEN, new DummyBodyClass()).getResult_code());
        assertEquals(0, media.getConnectedNumber(TOKEN, new DummyBodyClass()).getResult_data().getClients());
    }

    @Test
    public void recordingsAndUploadedVideosCanBePlayed() throws Exception {
        RestApi.RestApiMediaInterface media = RestApi.mediaApi();
        QuasavoIDBodyClass self = new QuasavoIDBodyClass();
        self.setQuasavo_id(QUASAVO);
        PlayVideoBodyClass play = new PlayVideoBodyClass();
        play.setQuasavo_id(QUASAVO);

        // recordStream returns a video-on-demand URI whose last path segment is the video id.
        RecordEventResult event = media.recordStream(TOKEN, new DummyBodyClass()).getResult_data();
        String vod = event.getVod_stream_uri();
        assertEquals(0, media.stopRecordStream(TOKEN, self).getResult_code());
        // A second stop with nothing recording is refused with 400 and result_code 100.
        assertRefused("400 {\"result_code\":100", () -> media.stopRecordStream(TOKEN, self));
        play.setVideo_id(vod.substring(vod.lastIndexOf('/') + 1));
        assertEquals(vod, media.playVideoFromQuasavo(TOKEN, play).getResult_data().getStream_uri());

        // Live recording gives its URI at start and the video id at stop; playing that id as the
        // user returns the same URI.
        String live = media.startRecordLiveStream(TOKEN, self).getResult_data().getStream_uri();
        play.setVideo_id(media.stopRecordLiveStream(TOKEN, self).getResult_data().getVideo_id());
        assertEquals(live, media.playVideo(USER, play).getResult_data().getStream_uri());

        File clip = Files.createTempFile("clip", ".mp4").toFile();
        byte[] data = "an mp4's bytes".getBytes("UTF-8");
        Files.write(clip.toPath(), data);
        // Multipart upload of the temp file as video/mp4; the result's file name is the S3 key.
        UploadResult uploaded = media.uploadVideo(TOKEN, new TypedFile("video/mp4", clip)).getResult_data();
        play.setVideo_id(uploaded.getFile());
        // Playback from the Quasavo returns a presigned link into the snapshot bucket, so only the
        // part before the query string is fixed.
        assertTrue(media.playVideoFromQuasavo(TOKEN, play).getResult_data().getStream_uri()
                .startsWith("https://quasavo-snapshot-stage.s3.amazonaws.com/" + uploaded.getFile() + "?"));
        // Presigning the same key separately and fetching it checks the stored content type and
        // bytes.
        URL url = new AmazonS3Client(new BasicAWSCredentials(Houdini.get().getAwsSnapshotDLAccessKey(), Houdini.get().getAwsSnapshotDLSecretKey()))
                .generatePresignedUrl("quasavo-snapshot-stage", uploaded.getFile(), new Date(System.currentTimeMillis() + 3600000));
        URLConnection stored = url.openConnection();
        assertEquals("video/mp4", stored.getContentType());
        try (InputStream in = stored.getInputStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
