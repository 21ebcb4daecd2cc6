/*
 * Builds and caches Retrofit 1 clients for the app's own OOBE, data, gdata and media servers, and
 * for outside services used for IP lookup, geolocation, weather and token removal. Each nested
 * interface declares one server's endpoints. A static factory such as oobe() or dataApi() builds a
 * RestAdapter for it on first call and returns the same proxy afterwards. Base URLs come from
 * Houdini.get() once, when the class initializes, and every factory wires in one shared error
 * handler that logs failures and flushes the Wi-Fi resolver cache on DNS or routing errors.
 * Methods that return a value block the calling thread, while void methods with a Callback report
 * through the callback.
 */
package com.quasavo.lib.restapi;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quasavo.lib.content.DummyBodyClass;
import com.quasavo.lib.content.EventDataItem;
import com.quasavo.lib.content.FalseAlarmBodyClass;
import com.quasavo.lib.content.JoinStreamBodyClass;
import com.quasavo.lib.content.MiscDataItem;
import com.quasavo.lib.content.PlayVideoBodyClass;
import com.quasavo.lib.content.RawDataItem;
import com.quasavo.lib.content.ResetPasswordBodyClass;
import com.quasavo.lib.content.QuasavoIDBodyClass;
import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.location.FreeGeoIpResponse;
import com.quasavo.lib.location.GeocodeRequest;
import com.quasavo.lib.location.GeocodeResponse;
import com.quasavo.lib.location.IpLookupResponse;
import com.quasavo.lib.restapi.result.data.EventDataResult;
import com.quasavo.lib.restapi.result.data.TrendingDataResult;
import com.quasavo.lib.restapi.result.media.ConnectedResult;
import com.quasavo.lib.restapi.result.media.CreateResult;
import com.quasavo.lib.restapi.result.media.JoinResult;
import com.quasavo.lib.restapi.result.media.LiveRecordStartResult;
import com.quasavo.lib.restapi.result.media.LiveRecordStopResult;
import com.quasavo.lib.restapi.result.media.RecordEventResult;
import com.quasavo.lib.restapi.result.media.UploadResult;
import com.quasavo.lib.restapi.result.media.VideoListResult;
import com.quasavo.lib.restapi.result.media.VideoPlayResult;
import com.quasavo.lib.restapi.result.misc.IpApiResult;
import com.quasavo.lib.restapi.result.oobe.MobileLoginResult;
import com.quasavo.lib.restapi.result.oobe.MobilePairedQuasavoResult;
import com.quasavo.lib.restapi.result.oobe.MobileSignupResult;
import com.quasavo.lib.restapi.result.oobe.MobileVersionResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoLoginResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoPairedUsersResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoPaymentResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoPlanResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoRegisterResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoSignupResult;
import com.quasavo.lib.restapi.result.oobe.StripePlanResult;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.weather.WeatherRequest;
import com.quasavo.lib.weather.models.WeatherResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public class RestApi {
    /**
     * Log tag shared by the error handler and by every adapter's log sink, so all REST traffic for
     * this class appears under one tag.
     */
    private static final String TAG = "RestApi";

    private static final String QUASAVO_TOKEN = "X-Quasavo-Token";
    private static final String USER_TOKEN = "X-User-Token";

    /**
     * These must be compile-time constants because they are joined into annotation strings.
     * DATA_API_PREFIX_v1_0 is shared by the data and gdata interfaces. The empty MEDIA_API_PREFIX
     * puts media paths such as /stream/create directly under QUASAVO_SERVER_MEDIA.
     */
    private static final String DATA_API_PREFIX_v1_0 = "/data/v1";
    private static final String OOBE_API_PREFIX_v1_0 = "/api/v1";
    private static final String MEDIA_API_PREFIX = "";

    /**
     * Read once during class initialization. A factory called later still uses this stored value,
     * even if Houdini.get() would now return something else.
     */
    private static final String QUASAVO_SERVER_OOBE = Houdini.get().getApiServerOobe();

    private static final String QUASAVO_SERVER_DATA = Houdini.get().getApiServerData();

    /**
     * Endpoint for mediaApi(). Because MEDIA_API_PREFIX is empty, media paths are appended
     * directly to it.
     */
    private static final String QUASAVO_SERVER_MEDIA = Houdini.get().getApiServerMedia();

    /**
     * Endpoint for gdataApi(). That client sends the same /data/v1/raw path as dataApi(), so only
     * this value separates the two destinations.
     */
    private static final String QUASAVO_SERVER_GDATA = Houdini.get().getApiServerGData();

    /**
     * Endpoint for ipApi(). IP_API_SERVER_FREE below is the literal endpoint for ipApiFree(), and
     * both serve RestApiIpApiInterface.
     */
    private static final String IP_API_SERVER = Houdini.get().getApiServerIp();

    /**
     * Literal base URL for ipLookup(), not taken from Houdini.
     */
    private static final String IP_LOOKUP_SERVER = "https://api.ipify.org";

    /**
     * weatherApi() appends WeatherRequest.API_KEY to this value to form the endpoint, so the key
     * sits in the base URL ahead of every request path.
     */
    private static final String WEATHER_SERVER = Houdini.get().getApiServerWeather();

    private static final String IP_API_SERVER_FREE = "http://ip-api.com";

    /**
     * Base for iPLookupLocateApi(). Its {request} segment is appended after /json.
     */
    private static final String FREE_GEO_IP_SERVER = "https://freegeoip.net/json";

    /**
     * Base for nestApi(). The DELETE path adds /oauth2/access_tokens/ and the token after it.
     */
    private static final String NEST_TOKEN_SERVER = "https://api.home.nest.com/";

    /**
     * Base for GoogleGeocodingApi(). The {request} segment follows /geocode.
     */
    private static final String GOOGLE_GEOCODING_SERVER = "https://maps.googleapis.com/maps/api/geocode";

    /**
     * Created on the first oobe() or mediaApi() call and kept for the process. An interceptor runs
     * on every request its adapter sends and adds headers before the call goes out.
     */
    private static RequestInterceptor sRestOobeInterceptor = null;
    private static RequestInterceptor sRestMediaInterceptor = null;

    /**
     * Logging is off only when isQuasavoMe() is true and isQuasavoMeDebug() is false. Every other
     * build uses FULL, which writes each request and response, headers and bodies included,
     * through SLog.v. That output carries the X-Quasavo-Token and X-User-Token values.
     */
    private static final RestAdapter.LogLevel DEFAULT_LOG_LEVEL = Houdini.get().isQuasavoMe() && !Houdini.get().isQuasavoMeDebug() ?
            RestAdapter.LogLevel.NONE : RestAdapter.LogLevel.FULL;

    /**
     * Cached client proxies, one per factory below. Each stays null until its factory's first call
     * and is assigned only there, so the endpoint and settings chosen at that moment hold for the
     * rest of the process.
     */
    private static RestApiOobeInterface sOobeInterface = null;

    private static RestApiIpApiInterface sIpApiInterface = null;

    private static RestApiIpApiInterface sIpApiFreeInterface = null;

    private static RestApiWeatherInterface sWeatherInterface = null;

    private static RestApiDataInterface sDataInterface = null;

    private static RestApiMediaInterface sMediaInterface = null;

    private static RestApiGDataInterface sGDataInterface = null;

    private static RestApiNestInterface sNestInterface = null;

    private static RestApiGoogleGeocodingInterface sGoogleGeocodingInterface = null;

    private static RestApiFreeGeoIPInterface sRestApiFreeGeoIPInterface = null;

    private static RestApiIpLookupApiInterface sRestApiIpLookupApiInterface = null;

    private static QuasavoErrorHandler sQuasavoErrorHandler = null;

    /**
     * Creates the single handler on first use. Every factory passes it to its adapter, so all
     * clients react to network failures the same way.
     */
    private static QuasavoErrorHandler getQuasavoErrorHandler() {
        if(sQuasavoErrorHandler == null) {
            sQuasavoErrorHandler = new QuasavoErrorHandler();
        }
        return sQuasavoErrorHandler;
    }

    /**
     * Retrofit routes every failed call of every adapter through this handler, for both blocking
     * and callback calls. Whatever handleError returns is what the caller receives.
     */
    private static class QuasavoErrorHandler implements ErrorHandler {
        /**
         * Substrings matched against the failure message. A message counts as a network failure if
         * it contains any entry: a message starting "Unable to resolve host" matches the second
         * one. Matching is case-sensitive.
         */
        static final List<String> NETWORK_ERR_SET = new ArrayList<String>();

        static {
            NETWORK_ERR_SET.add("No route to host");
            NETWORK_ERR_SET.add("Unable to resolve host");
        }

        /**
         * Logs the message, flushes the resolver cache when the message names a routing or DNS
         * failure, and returns the same RetrofitError. A blocking call therefore throws it, and a
         * callback call passes it to Callback.failure.
         */
        @Override
        public Throwable handleError(RetrofitError cause) {
            if (cause != null) {
                final String msg = cause.getMessage();
                // A null or empty message skips both the warning and the flush, but the cause is
                // still returned below.
                if (!TextUtils.isEmpty(msg)) {
                    SLog.w(TAG, "api error msg=" + msg);
                    boolean isNetErr = false;
                    // The loop stops at the first hit because one match is enough to trigger the
                    // flush.
                    for (String err : NETWORK_ERR_SET) {
                        if (msg.contains(err)) {
                            isNetErr = true;
                            break;
                        }
                    }
                    if (isNetErr) {
                        // flush the DNS resolver cache of the wifi interface
                        final String[] command = new String[]{"ndc", "resolver", "flushif", "wlan0"};
                        // Runs once for each matching failure, so repeated DNS errors cause
                        // repeated flushes. The command's result is not used and does not change
                        // what is returned.
                        CommonUtil.runCommand(command);
                    }
                }
            }

            // Returning cause itself, not a wrapper, keeps its URL and response available to
            // callers.
            return cause;
        }
    }

    // api.ipify.org
    public interface RestApiIpLookupApiInterface {
        /**
         * The whole path is the single {request} segment, which Retrofit URL-encodes, so the value
         * cannot add further segments. Entries of options become query parameters.
         */
        @GET("/{request}")
        void getIpApiInfo(@Path("request") String request,
                          @QueryMap Map<String, String> options,
                          Callback<IpLookupResponse> callback);
    }

    // ip-api.com
    public interface RestApiIpApiInterface {
        /**
         * Fixed path /json/, with every input in the query map. ipApi() binds it to IP_API_SERVER
         * and ipApiFree() to IP_API_SERVER_FREE.
         */
        @GET("/json/")
        void getIpApiInfo(@QueryMap Map<String, String> options,
                          Callback<IpApiResult> callback);
    }

    /**
     * The WeatherRequest fills {request} through its string form. That segment follows the
     * endpoint weatherApi() builds from WEATHER_SERVER plus WeatherRequest.API_KEY.
     */
    public interface RestApiWeatherInterface {
        @GET("/{request}")
        void getWeather(@Path("request") WeatherRequest request,
                        @QueryMap Map<String, String> options,
                        Callback<WeatherResponse> callback);
    }

    // maps.googleapis.com/maps/api/geocode
    public interface RestApiGoogleGeocodingInterface {
        /**
         * GeocodeRequest fills {request} through its string form, and the query entries become URL
         * query parameters.
         */
        @GET("/{request}")
        void getGeoCode(@Path("request") GeocodeRequest request,
                        @QueryMap Map<String, String> query,
                        Callback<GeocodeResponse> callback);
    }

    // freegeoip.net
    public interface RestApiFreeGeoIPInterface {
        /**
         * Takes no query map. The only input is the {request} segment after FREE_GEO_IP_SERVER.
         */
        @GET("/{request}")
        void getGeoCode(@Path("request") String request,
                        Callback<FreeGeoIpResponse> callback);
    }


    /**
     * Uploads come in a blocking form, which returns ResponseObject on the caller's thread, and a
     * Callback form. Both forms share the same path and body type.
     */
    public interface RestApiDataInterface {
        @POST(DATA_API_PREFIX_v1_0 + "/raw")
        ResponseObject uploadRawData(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<RawDataItem> rawDataList);

        @POST(DATA_API_PREFIX_v1_0 + "/raw")
        void uploadRawDataAsync(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<RawDataItem> rawDataList,
                Callback<ResponseObject> callback);

        @POST(DATA_API_PREFIX_v1_0 + "/event")
        void uploadEventDataAsync(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<EventDataItem> eventDataList,
                Callback<ResponseObject> callback);

        @POST(DATA_API_PREFIX_v1_0 + "/event")
        ResponseObject uploadEventData(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<EventDataItem> eventDataList);

        /**
         * The /eventFake forms send no token header, only the event list.
         */
        @POST(DATA_API_PREFIX_v1_0 + "/eventFake")
        void uploadFakeEventDataAsync(
                @Body List<EventDataItem> eventDataList,
                Callback<ResponseObject> callback);

        @POST(DATA_API_PREFIX_v1_0 + "/eventFake")
        ResponseObject uploadFakeEventData(
                @Body List<EventDataItem> eventDataList);

        @POST(DATA_API_PREFIX_v1_0 + "/trending")
        void uploadTrendingDataAsync(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<TrendingDataItem> trendingDataList,
                Callback<ResponseObject> callback);

        /**
         * This overload returns a ResponseObject, so despite its name it blocks the caller like
         * the other synchronous forms.
         */
        @POST(DATA_API_PREFIX_v1_0 + "/trending")
        ResponseObject uploadTrendingDataAsync(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<TrendingDataItem> trendingDataList);

        /**
         * The /falsealarm path has two forms. One takes a Quasavo token with a raw JSONObject body,
         * the other a user token with a FalseAlarmBodyClass body. The method chosen decides which
         * credential header is sent.
         */
        @POST(DATA_API_PREFIX_v1_0 + "/falsealarm")
        void reportFalseAlarmWithQuasavoTokenAsync(
                @Header(QUASAVO_TOKEN) String token,
                @Body JSONObject falseAlarmRequestBody,
                Callback<ResponseObject> callback);

        /**
         * Blocking twin of the call above. Its JSONObject body also goes through the serializer
         * that dataApi() registers.
         */
        @POST(DATA_API_PREFIX_v1_0 + "/falsealarm")
        ResponseObject reportFalseAlarmWithQuasavoToken(
                @Header(QUASAVO_TOKEN) String token,
                @Body JSONObject falseAlarmRequestBody);

        @POST(DATA_API_PREFIX_v1_0 + "/falsealarm")
        void reportFalseAlarmWithUserTokenAsync(
                @Header(USER_TOKEN) String token,
                @Body FalseAlarmBodyClass body,
                Callback<ResponseObject> callback);

        @POST(DATA_API_PREFIX_v1_0 + "/falsealarm")
        ResponseObject reportFalseAlarmWithUserToken(
                @Header(USER_TOKEN) String token,
                @Body FalseAlarmBodyClass body);

        /**
         * Event and trending reads each come as a Quasavo-token and a user-token variant; the
         * options map is sent as URL query parameters.
         */
        @GET(DATA_API_PREFIX_v1_0 + "/event")
        void getEventDataWithQuasavoToken(
                @Header(QUASAVO_TOKEN) String token,
                @QueryMap Map<String, String> options,
                Callback<ResponseObject<EventDataResult>> callback);

        @GET(DATA_API_PREFIX_v1_0 + "/event")
        void getEventDataWithUserToken(
                @Header(USER_TOKEN) String token,
                @QueryMap Map<String, String> options,
                Callback<ResponseObject<EventDataResult>> callback);

        /**
         * Sends the X-Quasavo-Token header, as getEventDataWithQuasavoToken does. The form below
         * differs only in sending the user token instead.
         */
        @GET(DATA_API_PREFIX_v1_0 + "/trending")
        void getTrendingDataWithSentiToken(
                @Header(QUASAVO_TOKEN) String token,
                @QueryMap Map<String, String> options,
                Callback<ResponseObject<TrendingDataResult>> callback);

        @GET(DATA_API_PREFIX_v1_0 + "/trending")
        void getTrendingDataWithUserToken(
                @Header(USER_TOKEN) String token,
                @QueryMap Map<String, String> options,
                Callback<ResponseObject<TrendingDataResult>> callback);
    }

    /**
     * Every method here returns a value, so each call blocks and has to run off Android's main
     * thread. Failures are thrown as the RetrofitError from the shared handler.
     */
    public interface RestApiMediaInterface {
        /**
         * createStream, getConnectedNumber, stopStream and recordStream send a DummyBodyClass, so
         * their only per-call input is the token header.
         */
        @POST(MEDIA_API_PREFIX + "/stream/create")
        ResponseObject<CreateResult> createStream(@Header(QUASAVO_TOKEN) String token,
                                  @Body DummyBodyClass body);

        /**
         * The one stream call that authenticates with the user token rather than the Quasavo
         * token.
         */
        @POST(MEDIA_API_PREFIX + "/stream/join")
        ResponseObject<JoinResult> joinStream(@Header(USER_TOKEN) String token,
                                  @Body JoinStreamBodyClass body);

        @POST(MEDIA_API_PREFIX + "/stream/clients")
        ResponseObject<ConnectedResult> getConnectedNumber(@Header(QUASAVO_TOKEN) String token,
                                                     @Body DummyBodyClass body);

        @POST(MEDIA_API_PREFIX + "/stream/stop")
        ResponseObject stopStream(@Header(QUASAVO_TOKEN) String token,
                                  @Body DummyBodyClass body);

        @POST(MEDIA_API_PREFIX + "/event/record")
        ResponseObject<RecordEventResult> recordStream(@Header(QUASAVO_TOKEN) String token,
                                         @Body DummyBodyClass body);

        /**
         * The record-stop and live-record calls carry a QuasavoIDBodyClass instead of the dummy
         * body.
         */
        @POST(MEDIA_API_PREFIX + "/event/stopRecord")
        ResponseObject stopRecordStream(@Header(QUASAVO_TOKEN) String token,
                                        @Body QuasavoIDBodyClass body);

        @POST(MEDIA_API_PREFIX + "/liveRecord/start")
        ResponseObject<LiveRecordStartResult> startRecordLiveStream(@Header(QUASAVO_TOKEN) String token,
                                        @Body QuasavoIDBodyClass body);

        @POST(MEDIA_API_PREFIX + "/liveRecord/stop")
        ResponseObject<LiveRecordStopResult> stopRecordLiveStream(@Header(QUASAVO_TOKEN) String token,
                                        @Body QuasavoIDBodyClass body);


        @POST(MEDIA_API_PREFIX + "/videos")
        ResponseObject<VideoListResult> fetchVideoList(@Header(USER_TOKEN) String token,
                                         @Body String searchId,
                                         @Body int start,
                                         @Body int offset);

        /**
         * Playback has two routes: /video/play with the user token and /video/play/quasavo with
         * the Quasavo token. Both take a PlayVideoBodyClass and parse a VideoPlayResult.
         */
        @POST(MEDIA_API_PREFIX + "/video/play")
        ResponseObject<VideoPlayResult> playVideo(@Header(USER_TOKEN) String token,
                                                  @Body PlayVideoBodyClass body);

        @POST(MEDIA_API_PREFIX + "/video/play/quasavo")
        ResponseObject<VideoPlayResult> playVideoFromQuasavo(@Header(QUASAVO_TOKEN) String token,
                                                            @Body PlayVideoBodyClass body);

        /**
         * A TypedFile body is sent as the file's bytes with its own mime type, so it bypasses the
         * Gson converter.
         */
        @POST(MEDIA_API_PREFIX + "/video/upload")
        ResponseObject<UploadResult> uploadVideo(@Header(QUASAVO_TOKEN) String token,
                                                 @Body TypedFile videoFile);
    }

    public interface RestApiNestInterface {

        /**
         * The token goes in the path, not a header, and is URL-encoded there. Success or failure
         * arrives only through the callback.
         */
        @DELETE("/oauth2/access_tokens/{nest_token}")
        void removeNestToken(@Path("nest_token") String token,
                             Callback<ResponseObject> callback);
    }

    /**
     * Uses the same /raw path as RestApiDataInterface but is bound to QUASAVO_SERVER_GDATA by
     * gdataApi(), so the factory used decides which server receives the data.
     */
    public interface RestApiGDataInterface {
        /**
         * The adapter built by gdataApi() uses the default Gson converter, so these lists are
         * serialized by plain Gson reflection.
         */
        @POST(DATA_API_PREFIX_v1_0 + "/raw")
        ResponseObject uploadRawData(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<RawDataItem> rawDataList);

        @POST(DATA_API_PREFIX_v1_0 + "/raw")
        void uploadRawDataAsync(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<RawDataItem> rawDataList,
                Callback<ResponseObject> callback);

        /**
         * Only this interface offers /misc. The call blocks until the server replies or the
         * handler's error is thrown.
         */
        @POST(DATA_API_PREFIX_v1_0 + "/misc")
        ResponseObject uploadMiscDataSync(
                @Header(QUASAVO_TOKEN) String token,
                @Body List<MiscDataItem> miscDataList);
    }

    /**
     * Every request gets the JSON Accept and Content-type headers from the interceptor in oobe().
     * login, signup, both register_quasavo forms, reset_password and removeQuasavo send no token
     * header.
     */
    public interface RestApiOobeInterface {

        /**
         * Callback-based, with no token. The whole request is the OobeRequestKeyMap body, and the
         * reply is parsed as MobileLoginResult.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/accounts/login")
        void login(
                @Body OobeRequestKeyMap userInputData,
                Callback<ResponseObject<MobileLoginResult>> callback);

        /**
         * Uses a separate path from login() and authenticates with the Quasavo token. It is a
         * blocking call that takes a QuasavoSignUpLoginKeyMap.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/accounts/login/quasavo")
        ResponseObject<QuasavoLoginResult> login_quasavo(
                @Header(QUASAVO_TOKEN) String token,
                @Body QuasavoSignUpLoginKeyMap data);

        @POST(OOBE_API_PREFIX_v1_0 + "/accounts/signup")
        void signup(
                @Body OobeRequestKeyMap userInputData,
                Callback<ResponseObject<MobileSignupResult>> callback);

        /**
         * Same path as signup(). This form adds the Quasavo token header, carries a
         * QuasavoSignUpLoginKeyMap body and blocks the calling thread.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/accounts/signup")
        ResponseObject<QuasavoSignupResult> signup_quasavo(
                @Header(QUASAVO_TOKEN) String token,
                @Body QuasavoSignUpLoginKeyMap data);

        /**
         * app_version and paired_quasavo authenticate with the user token, while paired_users
         * below uses the Quasavo token.
         */
        @GET(OOBE_API_PREFIX_v1_0 + "/version")
        void app_version(
                @Header(USER_TOKEN) String token,
                Callback<ResponseObject<MobileVersionResult>> callback);

        @GET(OOBE_API_PREFIX_v1_0 + "/paired/quasavo")
        void paired_quasavo(
                @Header(USER_TOKEN) String token,
                Callback<ResponseObject<MobilePairedQuasavoResult>> callback);

        @GET(OOBE_API_PREFIX_v1_0 + "/paired/users")
        void paired_users(
                @Header(QUASAVO_TOKEN) String token,
                Callback<ResponseObject<QuasavoPairedUsersResult>> callback);

        /**
         * Registration comes in a Callback overload and a blocking overload that differ only in
         * the Callback parameter. Neither sends a token header.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/quasavo/register")
        void register_quasavo(
                @Body OobeRequestKeyMap quasavoId,
                Callback<ResponseObject<QuasavoRegisterResult>> callback);

        @POST(OOBE_API_PREFIX_v1_0 + "/quasavo/register")
        ResponseObject<QuasavoRegisterResult> register_quasavo(
                @Body OobeRequestKeyMap quasavoId);

        /**
         * Unlike registration, reset sends the Quasavo token and blocks the caller.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/quasavo/reset")
        ResponseObject resetQuasavo(@Header(QUASAVO_TOKEN) String token,
                                   @Body OobeRequestKeyMap quasavoId);

        /**
         * Sends no token header; only the ResetPasswordBodyClass body goes with the request. The
         * reply is an untyped ResponseObject.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/accounts/reset_password")
        void reset_password(
                @Body ResetPasswordBodyClass requestObj,
                Callback<ResponseObject> callback);

        /**
         * The quasavo id appears twice, once in the header token and once in the path; both are
         * sent as given.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/quasavo/{quasavo_id}/update")
        void update_quasavo(
                @Header(QUASAVO_TOKEN) String token,
                @Path("quasavo_id") String quasavoId,
                @Body OobeRequestKeyMap userData,
                Callback<ResponseObject> callback);

        /**
         * A GET that sends no token header; only the quasavo id in the path identifies the target.
         */
        @GET(OOBE_API_PREFIX_v1_0 + "/quasavo/{quasavo_id}/remove")
        void removeQuasavo(
                @Path("quasavo_id") String quasavoId,
                Callback<ResponseObject> callback);

        /**
         * Two plan reads, both with the Quasavo token. They differ in path and in the result type
         * parsed from the response.
         */
        @GET(OOBE_API_PREFIX_v1_0 + "/plan")
        void getCurrentPlanAsync(
                @Header(QUASAVO_TOKEN) String token,
                Callback<ResponseObject<QuasavoPlanResult>> callback);

        @GET(OOBE_API_PREFIX_v1_0 + "/plan/stripe")
        void getCurrentStripePlanAsync(
                @Header(QUASAVO_TOKEN) String token,
                Callback<ResponseObject<StripePlanResult>> callback);

        /**
         * Both payment calls block, take a PaymentKeyMap and parse a QuasavoPaymentResult. Only
         * the path differs.
         */
        @POST(OOBE_API_PREFIX_v1_0 + "/payment/stripe")
        ResponseObject<QuasavoPaymentResult> payStripe(
                @Header(QUASAVO_TOKEN) String token,
                @Body PaymentKeyMap requestKeyMap);

        @POST(OOBE_API_PREFIX_v1_0 + "/payment/stripe/update")
        ResponseObject<QuasavoPaymentResult> payStripeUpdate(
                @Header(QUASAVO_TOKEN) String token,
                @Body PaymentKeyMap requestKeyMap);
    }

    /**
     * Returns the OOBE client, building it on first use against QUASAVO_SERVER_OOBE. It adds JSON
     * headers, the shared error handler and log lines sent to SLog.v with an "OobeApi: " prefix.
     */
    public static RestApiOobeInterface oobe() {
        // The interceptor is created even if the client already exists. It only takes effect
        // through the adapter built below on the first call.
        if (sRestOobeInterceptor == null) {
            sRestOobeInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestInterceptor.RequestFacade request) {
                    request.addHeader("Accept", "application/json");
                    request.addHeader("Content-type", "application/json");
                }
            };
        }

        // Built once. Later calls return this cached interface even if QUASAVO_SERVER_OOBE could
        // now resolve differently.
        if (sOobeInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(QUASAVO_SERVER_OOBE)
                    .setRequestInterceptor(sRestOobeInterceptor)
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            // Retrofit passes each log line here. At DEFAULT_LOG_LEVEL NONE it
                            // passes none.
                            SLog.v(TAG, "OobeApi: " + msg);
                        }
                    }).build();
            // create() returns a dynamic proxy. Each interface call becomes an HTTP request built
            // with this adapter's endpoint, interceptor, converter and handler.
            sOobeInterface = restAdapter.create(RestApiOobeInterface.class);
        }

        return sOobeInterface;
    }

    /**
     * Builds the IP_LOOKUP_SERVER client on first use. No request interceptor is set, so no Accept
     * header is added.
     */
    public static RestApiIpLookupApiInterface ipLookup() {
        if(sRestApiIpLookupApiInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(IP_LOOKUP_SERVER)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "IpLookupApi: " + msg);
                        }
                    }).build();
            sRestApiIpLookupApiInterface = restAdapter.create(RestApiIpLookupApiInterface.class);
        }
        return sRestApiIpLookupApiInterface;
    }

    /**
     * Builds the client on IP_API_SERVER on first use and returns the cached proxy after that.
     */
    public static RestApiIpApiInterface ipApi() {
        if (sIpApiInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(IP_API_SERVER)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "IpApi: " + msg);
                        }
                    }).build();
            sIpApiInterface = restAdapter.create(RestApiIpApiInterface.class);
        }
        return sIpApiInterface;
    }

    /**
     * Same interface as ipApi(), but on the literal IP_API_SERVER_FREE endpoint. It is cached in
     * its own field, so the two clients never share a proxy.
     */
    public static RestApiIpApiInterface ipApiFree() {
        if (sIpApiFreeInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(IP_API_SERVER_FREE)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "IpApiFree: " + msg);
                        }
                    }).build();
            sIpApiFreeInterface = restAdapter.create(RestApiIpApiInterface.class);
        }
        return sIpApiFreeInterface;
    }

    /**
     * Builds the endpoint by string concatenation of WEATHER_SERVER and WeatherRequest.API_KEY.
     * Each getWeather path is then appended after the key.
     */
    public static RestApiWeatherInterface weatherApi() {
        if (sWeatherInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(WEATHER_SERVER + WeatherRequest.API_KEY)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "WeatherApi: " + msg);
                        }
                    }).build();
            sWeatherInterface = restAdapter.create(RestApiWeatherInterface.class);
        }
        return sWeatherInterface;
    }

    /**
     * Builds the client on GOOGLE_GEOCODING_SERVER on first use. No interceptor or custom
     * converter is set.
     */
    public static RestApiGoogleGeocodingInterface GoogleGeocodingApi() {
        if (sGoogleGeocodingInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(GOOGLE_GEOCODING_SERVER)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "GoogleGeocoding API: " + msg);
                        }
                    }).build();
            sGoogleGeocodingInterface = restAdapter.create(RestApiGoogleGeocodingInterface.class);
        }
        return sGoogleGeocodingInterface;
    }

    /**
     * Builds the FREE_GEO_IP_SERVER client. Its log lines use the "GoogleGeocoding API: " prefix,
     * the same as GoogleGeocodingApi(), so logs do not tell the two apart.
     */
    public static RestApiFreeGeoIPInterface iPLookupLocateApi() {
        if (sRestApiFreeGeoIPInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(FREE_GEO_IP_SERVER)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "GoogleGeocoding API: " + msg);
                        }
                    }).build();
            sRestApiFreeGeoIPInterface = restAdapter.create(RestApiFreeGeoIPInterface.class);
        }
        return sRestApiFreeGeoIPInterface;
    }

    /**
     * The only factory that replaces the converter. The custom Gson also parses responses, and
     * since it adds an adapter only for writing JSONObject, reading works as with default Gson.
     */
    public static RestApiDataInterface dataApi() {
        if (sDataInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(QUASAVO_SERVER_DATA)
                    .setErrorHandler(getQuasavoErrorHandler())
                    // A JSONObject body is sent as its own JSON, not as Gson's view of its fields.
                    .setConverter(new GsonConverter(new GsonBuilder().registerTypeAdapter(JSONObject.class,
                            new JsonSerializer<JSONObject>() {
                                @Override
                                public JsonElement serialize(JSONObject src, Type typeOfSrc, JsonSerializationContext context) {
                                    // Round-trips through text. A JSONObject holding id 5 prints
                                    // as {"id":5} and parses back to a JsonObject with that
                                    // member, which Gson then writes out as is.
                                    return new JsonParser().parse(src.toString());
                                }
                            }).create()))
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "DataApi: " + msg);
                        }
                    }).build();
            sDataInterface = restAdapter.create(RestApiDataInterface.class);
        }
        return sDataInterface;
    }

    /**
     * Returns the media client, building it on first use against QUASAVO_SERVER_MEDIA with the
     * Accept-only interceptor below and the shared error handler.
     */
    public static RestApiMediaInterface mediaApi() {
        // Asks for JSON as the OOBE interceptor does, but sets no Content-type: each body keeps its
        // own (JSON from the converter, the file's type for an upload).
        if (sRestMediaInterceptor == null) {
            sRestMediaInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestInterceptor.RequestFacade request) {
                    request.addHeader("Accept", "application/json");
                }
            };
        }

        if (sMediaInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(QUASAVO_SERVER_MEDIA)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setRequestInterceptor(sRestMediaInterceptor)
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "MediaApi: " + msg);
                        }
                    }).build();
            // The first call fixes this proxy. Later calls skip the block above and return it.
            sMediaInterface = restAdapter.create(RestApiMediaInterface.class);
        }
        return sMediaInterface;
    }

    /**
     * Builds the client on NEST_TOKEN_SERVER with no interceptor or custom converter, so the
     * removal reply is parsed into ResponseObject by default Gson.
     */
    public static RestApiNestInterface nestApi() {
        if (sNestInterface == null) {

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(NEST_TOKEN_SERVER)
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "NestApi: " + msg);
                        }
                    }).build();
            sNestInterface = restAdapter.create(RestApiNestInterface.class);
        }
        return sNestInterface;
    }

    /**
     * Same raw-upload paths as dataApi(), but requests go to QUASAVO_SERVER_GDATA.
     */
    public static RestApiGDataInterface gdataApi() {
        // Uses the default converter, so a JSONObject body would not get the serializer from
        // dataApi(). RestApiGDataInterface declares no such body.
        if (sGDataInterface == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(QUASAVO_SERVER_GDATA)
                    .setErrorHandler(getQuasavoErrorHandler())
                    .setLogLevel(DEFAULT_LOG_LEVEL)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            SLog.v(TAG, "GDataApi: " + msg);
                        }
                    }).build();
            // Kept separate from sDataInterface, so dataApi() and gdataApi() return distinct
            // proxies even though they share request paths.
            sGDataInterface = restAdapter.create(RestApiGDataInterface.class);
        }
        return sGDataInterface;
    }
}
