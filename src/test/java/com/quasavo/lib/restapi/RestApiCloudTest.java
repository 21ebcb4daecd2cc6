/*
 * Exercises RestApi's user-side calls against the CloudServer, seeded from the data file and
 * started once for the class. Async calls go through await, which passes in a recording Callback
 * and idles the Robolectric main looper until it fires; refusals are read as HTTP status plus raw
 * JSON body and matched by prefix. The tests cover login and signup, the paired list, event upload
 * and false-alarm marking, trend averaging, a voice upload fetched through a presigned S3 URL, and
 * a location-then-weather lookup.
 */
package com.quasavo.lib.restapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.quasavo.lib.content.EventDataItem;
import com.quasavo.lib.content.FalseAlarmBodyClass;
import com.quasavo.lib.content.Type;
import com.quasavo.lib.restapi.result.data.EventDataResult;
import com.quasavo.lib.restapi.result.data.TrendingDataResult;
import com.quasavo.lib.restapi.result.oobe.MobileLoginResult;
import com.quasavo.lib.restapi.result.oobe.MobilePairedQuasavoResult;
import com.quasavo.lib.restapi.result.oobe.MobileSignupResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoInfoResult;
import com.quasavo.lib.restapi.result.misc.IpApiResult;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.weather.WeatherData;
import com.quasavo.lib.weather.WeatherRequest;
import com.quasavo.lib.weather.models.WeatherResponse;
import com.quasavo.sentriapp.ctrl.VoiceRecordS3Operator;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import standin.cloud.CloudServer;

/** The REST calls as the app makes them, against the stand-in cloud of stubs/cloud.json. */
@RunWith(RobolectricTestRunner.class)
public class RestApiCloudTest {
    /**
     * Access token of the user the data file pairs with QUASAVO; login returns it, and user calls
     * send it.
     */
    private static final String USER = "ut-0001-standin";
    private static final String QUASAVO = "QSV000001";
    /**
     * Token of the Quasavo itself, used here for event uploads.
     */
    private static final String QUASAVO_TOKEN = "qt-QSV000001-standin";

    @BeforeClass
    public static void startCloud() throws Exception {
        // Started once for all tests, so uploads and new accounts persist between them; tests use
        // random ids and read only the newest entry to stay independent.
        CloudServer.start();
    }

    /** Runs an async call and the main looper until its callback: the result or a RetrofitError. */
    private static <T> Object await(Consumer<Callback<T>> call) throws InterruptedException {
        // Holds the success value or the RetrofitError; null means the callback has not run yet.
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                out.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                out.set(error);
            }
        });
        // Retrofit delivers callbacks on the main looper, which Robolectric runs only when idled,
        // so the loop drains it every 10 ms for at most 1000 rounds, about ten seconds.
        for (int i = 0; i < 1000 && out.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Null after the time limit; callers that cast or dereference it then fail.
        return out.get();
    }

    private static String failure(Object result) {
        RetrofitError e = (RetrofitError) result;
        // Status, a space, then the body bytes as text, such as 400 followed by the result_code
        // JSON.
        return e.getResponse().getStatus() + " " + new String(((TypedByteArray) e.getResponse().getBody()).getBytes());
    }

    private static OobeRequestKeyMap credentials(String email, String password) {
        return new OobeRequestKeyMap.OobeRequestKeyBuilder().setEmail(email).setPassword(password).setFirstName("Ann").build();
    }

    @SuppressWarnings("unchecked")
    private static MobileLoginResult login(String email, String password) throws Exception {
        // The double cast through Callback<?> lets the lambda's callback fit the typed callback
        // parameter of login.
        Object r = await(cb -> RestApi.oobe().login(credentials(email, password), (Callback<ResponseObject<MobileLoginResult>>) (Callback<?>) cb));
        // A RetrofitError yields null, so a refused login shows up as a null user.
        return r instanceof ResponseObject ? ((ResponseObject<MobileLoginResult>) r).getResult_data() : null;
    }

    @SuppressWarnings("unchecked")
    private static List<EventDataItem> events(String userToken) throws Exception {
        EventRequestKeyMap query = new EventRequestKeyMap();
        query.setQuasavoId(QUASAVO);
        Object r = await(cb -> RestApi.dataApi().getEventDataWithUserToken(userToken, query,
                (Callback<ResponseObject<EventDataResult>>) (Callback<?>) cb));
        // Returns only the event list; tests read index 0, the newest.
        return ((ResponseObject<EventDataResult>) r).getResult_data().getEvent_data_list();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        MobileLoginResult user = login("demo@quasavo.example", "demo1234");
        assertEquals(USER, user.getAccess_token());
        assertTrue(user.getEmail_verified());

        Object wrong = await(cb -> RestApi.oobe().login(credentials("demo@quasavo.example", "nope"), cast(cb)));
        // A wrong password gets HTTP 400 with result_code 201; the full failure text doubles as
        // the assertion message.
        assertTrue(failure(wrong), failure(wrong).startsWith("400 {\"result_code\":201"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signupAddsAnUnverifiedAccountOnce() throws Exception {
        // Random address, so the first signup is new whatever accounts the server already holds.
        String email = "ann-" + UUID.randomUUID() + "@quasavo.example";
        Object first = await(cb -> RestApi.oobe().signup(credentials(email, "pw123456"), (Callback<ResponseObject<MobileSignupResult>>) (Callback<?>) cb));
        assertEquals(0, ((ResponseObject<MobileSignupResult>) first).getResult_code());
        // A fresh account can log in at once, but its email is not yet verified.
        assertFalse(login(email, "pw123456").getEmail_verified());

        Object again = await(cb -> RestApi.oobe().signup(credentials(email, "other"), cast(cb)));
        // A second signup with the same email is refused with result_code 200, even with a
        // different password.
        assertTrue(failure(again), failure(again).startsWith("400 {\"result_code\":200"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pairedListIsTheUsersQuasavos() throws Exception {
        Object r = await(cb -> RestApi.oobe().paired_quasavo(USER, (Callback<ResponseObject<MobilePairedQuasavoResult>>) (Callback<?>) cb));
        List<QuasavoInfoResult> pairs = ((ResponseObject<MobilePairedQuasavoResult>) r).getResult_data().getPairs();
        assertEquals(1, pairs.size());
        assertEquals(QUASAVO, pairs.get(0).getQuasavo_id());
        assertEquals("QSV-000001-STAND", pairs.get(0).getCs2_did());
        // The license field comes back as an empty string, not absent.
        assertEquals("", pairs.get(0).getCs2_api_license());

        Object guest = await(cb -> RestApi.oobe().paired_quasavo("ut-0002-standin", (Callback<ResponseObject<MobilePairedQuasavoResult>>) (Callback<?>) cb));
        // A known user with no pairs gets an empty list, while an unknown token is refused with
        // 403 and result_code 102.
        assertTrue(((ResponseObject<MobilePairedQuasavoResult>) guest).getResult_data().getPairs().isEmpty());
        Object bad = await(cb -> RestApi.oobe().paired_quasavo("no-such-token", cast(cb)));
        assertTrue(failure(bad).startsWith("403 {\"result_code\":102"));
    }

    @Test
    public void uploadedEventIsListedNewestFirstAndCanBeMarkedFalseAlarm() throws Exception {
        String id = "ev-" + UUID.randomUUID();
        EventDataItem item = new EventDataItem();
        item.setQuasavo_id(QUASAVO);
        item.setRaw_data_id(id);
        item.setData_type(Type.Event.Internal.MOTION_DETECTION);
        item.setReported_time(Instant.now().toEpochMilli());
        // Without a Callback the Retrofit call runs synchronously and returns the parsed response,
        // throwing RetrofitError on failure.
        assertEquals(0, RestApi.dataApi().uploadEventData(QUASAVO_TOKEN, Collections.singletonList(item)).getResult_code());

        // The event's reported time is now, so it sorts first in the newest-first list.
        EventDataItem newest = events(USER).get(0);
        assertEquals(id, newest.getRaw_data_id());
        assertFalse(newest.isIs_false_alarm());

        FalseAlarmBodyClass body = new FalseAlarmBodyClass();
        body.setRaw_data_id(id);
        body.setTimestamp(1234L);
        // Marked as the user; the false-alarm flag and the body's timestamp 1234 then appear on
        // the listed event.
        assertEquals(0, RestApi.dataApi().reportFalseAlarmWithUserToken(USER, body).getResult_code());
        assertTrue(events(USER).get(0).isIs_false_alarm());
        assertEquals(1234L, events(USER).get(0).getFalse_alarm_feedback_time());

        // The same Quasavo token may not upload an event for another Quasavo: the call throws 403
        // with result_code 305, and reaching the AssertionError means it was accepted.
        item.setQuasavo_id("QSV000002");
        try {
            RestApi.dataApi().uploadEventData(QUASAVO_TOKEN, Collections.singletonList(item));
            throw new AssertionError("an event of another Quasavo was taken");
        } catch (RetrofitError e) {
            assertTrue(failure(e).startsWith("403 {\"result_code\":305"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trendPointsAreAveragedPerScaleStep() throws Exception {
        long now = Instant.now().toEpochMilli();
        TrendRequestKeyMap query = new TrendRequestKeyMap();
        query.setQuasavoId(QUASAVO);
        query.setDataType(Type.Data.Trending.TEMPERATURE);
        query.setScale(Type.Data.Scale.Week);
        query.setTimePoint(now);
        Object r = await(cb -> RestApi.dataApi().getTrendingDataWithUserToken(USER, query,
                (Callback<ResponseObject<TrendingDataResult>>) (Callback<?>) cb));
        TrendingDataResult week = ((ResponseObject<TrendingDataResult>) r).getResult_data();
        // the data file's series has a sample every 3 h: a week is 28 steps of 6 h
        assertEquals(28, week.getTrending_data().size());
        long first = week.getTrending_data().get(0).getTimepoint();
        long last = week.getTrending_data().get(27).getTimepoint();
        // Points run in ascending time, all inside the last seven days and none after now.
        assertTrue(first > now - 7 * 24 * 3600000L && first < last && last <= now);

        // "year" is not an accepted scale: 400 with result_code 100.
        query.setScale("year");
        Object bad = await(cb -> RestApi.dataApi().getTrendingDataWithUserToken(USER, query, cast(cb)));
        assertTrue(failure(bad).startsWith("400 {\"result_code\":100"));
    }

    @Test
    public void presignedUrlFetchesTheUploadedVoiceFile() throws Exception {
        // Temporary folder and file; the file name becomes the object key the presigned URL asks
        // for.
        File dir = Files.createTempDirectory("voice").toFile();
        File voice = new File(dir, "voice-test.m4a");
        byte[] data = "not really audio, but bytes to carry".getBytes("UTF-8");
        Files.write(voice.toPath(), data);
        AtomicReference<Object> done = new AtomicReference<>();
        // VoiceRecordS3Operator reports completion through this Handler; msg.obj must equal the
        // file name, and returning true marks the message handled.
        new VoiceRecordS3Operator(dir.getPath(), voice.getName(), new Handler(Looper.getMainLooper(), msg -> {
            done.set(msg.obj);
            return true;
        })).startS3Upload();
        // Same bounded looper polling as await, because the Handler runs on the main looper.
        for (int i = 0; i < 1000 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(voice.getName(), done.get());

        // Presigned GET for the same bucket and key, valid for one hour, signed with the snapshot
        // download keys from Houdini.
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest("quasavo-snapshot-stage", voice.getName());
        request.setExpiration(new Date(Instant.now().toEpochMilli() + 3600000));
        java.net.URL url = new AmazonS3Client(new BasicAWSCredentials(Houdini.get().getAwsSnapshotDLAccessKey(), Houdini.get().getAwsSnapshotDLSecretKey())).generatePresignedUrl(request);
        // Virtual-host style URL: the bucket name is the first label of the host.
        assertEquals("quasavo-snapshot-stage.s3.amazonaws.com", url.getHost());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            // The fetched body must equal the bytes written before the upload.
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void weatherForThePlaceOfTheCallersAddress() throws Exception {
        // Empty query map; the answer carries the caller's latitude and longitude and a status of
        // "success".
        IpApiResult where = (IpApiResult) await(cb -> RestApi.ipApiFree().getIpApiInfo(Collections.emptyMap(), cast(cb)));
        assertEquals("success", where.getStatus());

        WeatherData weather = new WeatherData();
        weather.setLatitude(String.valueOf(where.getLat()));
        weather.setLongitude(String.valueOf(where.getLon()));
        WeatherResponse answer = (WeatherResponse) await(cb -> RestApi.weatherApi().getWeather(
                new WeatherRequest(weather.getLatitude(), weather.getLongitude()), Collections.emptyMap(), cast(cb)));
        // Current and daily parts are copied into WeatherData, whose location, current time and
        // forecast list are then checked.
        weather.setCurrentWeather(answer.getCurrently());
        weather.setForecastWeather(answer.getDaily());
        assertTrue(weather.hasLocation());
        // Current weather time within a minute of now, and three forecast days.
        assertTrue(Math.abs(weather.getCurrentWeatherTime() - Instant.now().toEpochMilli()) < 60000);
        assertEquals(3, weather.getForecastWeather().size());
    }

    @SuppressWarnings("unchecked")
    private static <T> Callback<T> cast(Callback<?> cb) {
        return (Callback<T>) cb;
    }
}
