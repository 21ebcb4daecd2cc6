/*
 * Stand-in for the Quasavo cloud's REST endpoints (part of CloudServer): OOBE /api/v1/...,
 * data /data/v1/..., media /stream, /event, /liveRecord, /video. Every answer is the
 * {result_code, result_message, result_data} wrapper of com.quasavo.lib.restapi.ResponseObject,
 * computed from CloudState and the request; errors carry the codes of ResultCodeHelper with an
 * HTTP error status: 400 or 404 for a wrong request, 403 for a missing or wrong token (not 401:
 * the JDK's HttpURLConnection, Retrofit's client under Robolectric, drops the body of a 401
 * answer to a POST). Plans and payments always answer unpaid; licence fields stay empty.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import standin.rtsp.RtspStandIn;

final class CloudApi {

    /** An error answer: HTTP status plus the result code and message of the body. */
    static final class Fail extends Exception {
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final int PAGE = 20;
    private static final String QUASAVO_TOKEN = "X-Quasavo-Token";
    private static final String USER_TOKEN = "X-User-Token";

    private final CloudState mState;
    /** The RTSP stand-in behind rtspBase(), when the server started one. */
    RtspStandIn mMediaServer;

    CloudApi(CloudState state) {
        mState = state;
    }

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        o.addProperty("result_message", message);
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = error(0, "ok");
        if (data != null) {
            o.add("result_data", data);
        }
        return o;
    }

    void handle(CloudServer.Req req) throws IOException {
        JsonElement data;
        try {
            synchronized (mState) {
                data = route(req);
            }
        } catch (Fail f) {
            req.json(f.status, error(f.code, f.getMessage()));
            return;
        }
        req.json(200, ok(data));
    }

    private JsonElement route(CloudServer.Req req) throws Fail {
        String p = req.path.replaceAll("/+$", "");
        String m = req.method;
        switch (m + " " + p) {
            case "POST /api/v1/accounts/login": return login(req);
            case "POST /api/v1/accounts/login/quasavo": return loginFromQuasavo(req);
            case "POST /api/v1/accounts/signup": return signup(req);
            case "POST /api/v1/accounts/reset_password": return resetPassword(req);
            case "GET /api/v1/version": userOf(req); return mState.settings.get("app_version");
            case "GET /api/v1/paired/quasavo": return pairedQuasavos(userOf(req));
            case "GET /api/v1/paired/users": return pairedUsers(quasavoOf(req));
            case "POST /api/v1/quasavo/register": return register(req);
            case "POST /api/v1/quasavo/reset": return resetQuasavo(req);
            case "GET /api/v1/plan": return plan(req);
            case "GET /api/v1/plan/stripe": quasavoOf(req); return obj("stripe_plan", "");
            case "POST /api/v1/payment/stripe":
            case "POST /api/v1/payment/stripe/update":
                quasavoOf(req);
                throw new Fail(402, 100, "payment refused: no payment service here");
            case "POST /data/v1/raw": return uploadRaw(req);
            case "POST /data/v1/misc": return uploadMisc(req);
            case "POST /data/v1/event": return uploadEvents(req, quasavoOf(req));
            case "POST /data/v1/eventFake": return uploadEvents(req, null);
            case "GET /data/v1/event": return getEvents(req);
            case "POST /data/v1/trending": return uploadTrending(req);
            case "GET /data/v1/trending": return getTrending(req);
            case "POST /data/v1/falsealarm": return falseAlarm(req);
            case "POST /stream/create": return createStream(quasavoOf(req), false);
            case "POST /stream/join": return joinStream(req);
            case "POST /stream/clients": return obj("clients", new JsonPrimitive(num(quasavoOf(req), "clients")));
            case "POST /stream/stop": return stopStream(quasavoOf(req));
            case "POST /event/record": return createStream(quasavoOf(req), true);
            case "POST /event/stopRecord":
            case "POST /liveRecord/stop": return stopRecording(req, m + " " + p);
            case "POST /liveRecord/start": return startLiveRecording(req);
            case "POST /video/play": return playVideo(req, quasavoFromBody(req, userOf(req)));
            case "POST /video/play/quasavo": return playVideo(req, quasavoOf(req));
            case "POST /video/upload": return uploadVideo(req);
            default:
        }
        String[] parts = p.split("/");
        // /api/v1/quasavo/{id}/update and /api/v1/quasavo/{id}/remove
        if (parts.length == 6 && p.startsWith("/api/v1/quasavo/")) {
            if ("POST".equals(m) && "update".equals(parts[5])) return updateQuasavo(req, parts[4]);
            if ("GET".equals(m) && "remove".equals(parts[5])) return removeQuasavo(parts[4]);
        }
        throw new Fail(404, 100, "no such endpoint: " + m + " " + p);
    }

    // ---- accounts

    private JsonElement login(CloudServer.Req req) throws Fail {
        JsonObject account = checkPassword(body(req));
        JsonObject r = new JsonObject();
        for (String k : new String[] {"access_token", "email", "first_name", "last_name", "user_id",
                "notification_id", "identify", "email_verified"}) {
            r.add(k, account.get(k));
        }
        return r;
    }

    /** A user signs in on the Quasavo itself: the user is paired with that Quasavo. */
    private JsonElement loginFromQuasavo(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        pair(q, checkPassword(body(req)));
        return null;
    }

    private JsonObject checkPassword(JsonObject b) throws Fail {
        String email = str(b, "email");
        String password = str(b, "password");
        if (email.isEmpty() || password.isEmpty()) {
            throw new Fail(400, 100, "email and password are required");
        }
        JsonObject account = accountByEmail(email);
        if (account == null || !password.equals(str(account, "password"))) {
            throw new Fail(400, 201, "Invalid credential");
        }
        return account;
    }

    private JsonElement signup(CloudServer.Req req) throws Fail {
        String quasavoToken = req.header(QUASAVO_TOKEN);
        JsonObject q = quasavoToken == null ? null : quasavoOf(req);
        JsonObject b = body(req);
        String email = str(b, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || str(b, "password").isEmpty()) {
            throw new Fail(400, 100, "a valid email and a password are required");
        }
        if (accountByEmail(email) != null) {
            throw new Fail(400, 200, "User already registered");
        }
        JsonObject a = new JsonObject();
        String id = mState.nextId("u-");
        a.addProperty("user_id", id);
        a.addProperty("email", email);
        a.addProperty("password", str(b, "password"));
        a.addProperty("first_name", str(b, "first_name"));
        a.addProperty("last_name", str(b, "last_name"));
        a.addProperty("email_verified", false);
        a.addProperty("notification_id", "n" + id);
        a.addProperty("identify", email);
        a.addProperty("access_token", UUID.randomUUID().toString());
        mState.accounts.add(a);
        if (q != null) {
            pair(q, a);
        }
        return null;
    }

    private JsonElement resetPassword(CloudServer.Req req) throws Fail {
        JsonObject account = accountByEmail(str(body(req), "email").trim());
        if (account == null) {
            throw new Fail(404, 201, "Invalid credential: unknown email");
        }
        account.addProperty("password_reset_requested", CloudState.now());
        return null;
    }

    private JsonObject accountByEmail(String email) {
        for (JsonObject a : mState.accounts) {
            if (str(a, "email").equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    // ---- pairing

    private JsonElement pairedQuasavos(JsonObject user) {
        JsonObject aws = mState.settings.getAsJsonObject("aws");
        JsonObject r = new JsonObject();
        r.add("AWS_ACCESS_KEY", aws.get("access_key"));
        r.add("AWS_SECRET_KEY", aws.get("secret_key"));
        JsonArray pairs = new JsonArray();
        for (JsonObject q : mState.quasavos) {
            if (isPaired(q, user)) {
                JsonObject info = new JsonObject();
                for (String k : new String[] {"status", "home_name", "quasavo_name", "quasavo_id",
                        "cs2_init_string", "cs2_did", "version"}) {
                    info.add(k, q.get(k));
                }
                info.addProperty("cs2_api_license", "");
                pairs.add(info);
            }
        }
        r.add("pairs", pairs);
        return r;
    }

    private JsonElement pairedUsers(JsonObject q) {
        JsonArray ids = new JsonArray();
        JsonArray notificationIds = new JsonArray();
        for (JsonElement id : q.getAsJsonArray("users")) {
            JsonObject a = mState.find(mState.accounts, "user_id", id.getAsString());
            ids.add(id);
            notificationIds.add(a.get("notification_id"));
        }
        JsonObject r = new JsonObject();
        r.add("user_ids", ids);
        r.add("notification_ids", notificationIds);
        return r;
    }

    private JsonElement register(CloudServer.Req req) throws Fail {
        JsonObject b = body(req);
        JsonObject q = mState.find(mState.quasavos, "quasavo_id", str(b, "quasavo_id"));
        if (q == null) {
            throw new Fail(404, 300, "Quasavo id not in inventory");
        }
        if (q.get("registered").getAsBoolean()) {
            throw new Fail(400, 302, "Quasavo already registered");
        }
        if (str(b, "public_key").isEmpty()) {
            throw new Fail(400, 304, "Public key not provided");
        }
        q.addProperty("registered", true);
        q.addProperty("status", "online");
        if (b.has("quasavo_name")) q.add("quasavo_name", b.get("quasavo_name"));
        if (b.has("version")) q.add("version", b.get("version"));
        // no encryption here: the values go back as they are; the licence and trial stay empty
        JsonObject r = new JsonObject();
        r.add("encrypted_access_token", q.get("access_token"));
        r.add("encrypted_cs2_init_string", q.get("cs2_init_string"));
        r.add("encrypted_cs2_did", q.get("cs2_did"));
        r.addProperty("encrypted_cs2_api_license", "");
        r.addProperty("encrypted_trail_expire_time", "");
        return r;
    }

    private JsonElement resetQuasavo(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        sameQuasavo(q, str(body(req), "quasavo_id"));
        q.add("users", new JsonArray());
        return null;
    }

    private JsonElement updateQuasavo(CloudServer.Req req, String id) throws Fail {
        JsonObject q = quasavoOf(req);
        sameQuasavo(q, id);
        JsonObject b = body(req);
        for (String k : new String[] {"quasavo_name", "version"}) {
            if (b.has(k)) q.add(k, b.get(k));
        }
        return null;
    }

    private JsonElement removeQuasavo(String id) throws Fail {
        JsonObject q = mState.find(mState.quasavos, "quasavo_id", id);
        if (q == null) {
            throw new Fail(404, 306, "Invalid quasavo id");
        }
        q.addProperty("registered", false);
        q.addProperty("status", "offline");
        q.add("users", new JsonArray());
        return null;
    }

    private JsonElement plan(CloudServer.Req req) throws Fail {
        quasavoOf(req);
        JsonObject r = obj("current_plan", "free");
        r.addProperty("paied_user", false);
        return r;
    }

    private void pair(JsonObject q, JsonObject user) {
        if (!isPaired(q, user)) {
            q.getAsJsonArray("users").add(user.get("user_id"));
        }
    }

    private static boolean isPaired(JsonObject q, JsonObject user) {
        return q.get("registered").getAsBoolean() && q.getAsJsonArray("users").contains(user.get("user_id"));
    }

    // ---- data

    private JsonElement uploadEvents(CloudServer.Req req, JsonObject from) throws Fail {
        for (JsonElement e : array(req)) {
            JsonObject ev = e.getAsJsonObject();
            JsonObject q = from != null ? from : mState.find(mState.quasavos, "quasavo_id", str(ev, "quasavo_id"));
            if (q == null) {
                throw new Fail(404, 306, "Invalid quasavo id");
            }
            sameQuasavo(q, str(ev, "quasavo_id"));
            checkType(ev, 1, 999);
            ev.add("quasavo_id", q.get("quasavo_id"));
            ev.remove("row_id");
            if (str(ev, "raw_data_id").isEmpty()) ev.addProperty("raw_data_id", mState.nextId("ev-"));
            if (num(ev, "reported_time") == 0) ev.addProperty("reported_time", CloudState.now());
            mState.events.add(ev);
        }
        return null;
    }

    /** Newest first, a page of PAGE; reported_time, when given, is the newest time wanted. */
    private JsonElement getEvents(CloudServer.Req req) throws Fail {
        JsonObject q = readableQuasavo(req, req.query.get("quasavo_id"));
        long before = req.query.containsKey("reported_time") ? parseLong(req.query.get("reported_time")) : Long.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject ev : mState.events) {
            if (str(ev, "quasavo_id").equals(str(q, "quasavo_id")) && num(ev, "reported_time") <= before) {
                found.add(ev);
            }
        }
        found.sort((a, b) -> Long.compare(num(b, "reported_time"), num(a, "reported_time")));
        JsonArray page = new JsonArray();
        for (JsonObject ev : found.subList(0, Math.min(PAGE, found.size()))) {
            page.add(ev);
        }
        return obj("event_data", page);
    }

    private JsonElement falseAlarm(CloudServer.Req req) throws Fail {
        JsonObject b = body(req);
        JsonObject ev = mState.find(mState.events, "raw_data_id", str(b, "raw_data_id"));
        if (ev == null) {
            throw new Fail(404, 100, "no event " + str(b, "raw_data_id"));
        }
        readableQuasavo(req, str(ev, "quasavo_id"));
        long time = num(b, "timestamp");
        ev.addProperty("is_false_alarm", true);
        ev.addProperty("false_alarm_feedback_time", time != 0 ? time : CloudState.now());
        return null;
    }

    private JsonElement uploadRaw(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        for (JsonElement e : array(req)) {
            JsonObject raw = e.getAsJsonObject();
            sameQuasavo(q, str(raw, "quasavo_id"));
            int type = checkType(raw, 1, 99);
            raw.add("quasavo_id", q.get("quasavo_id"));
            mState.raws.add(raw);
            // a sensor reading is also a trend sample, of its trending type (raw type + 100)
            JsonObject value = raw.getAsJsonObject("value");
            if (type <= 10 && value != null && value.has("value")) {
                mState.addSample(str(q, "quasavo_id"), type + 100, num(raw, "reported_time"), value.get("value").getAsDouble());
            }
        }
        return null;
    }

    private JsonElement uploadMisc(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        for (JsonElement e : array(req)) {
            JsonObject misc = e.getAsJsonObject();
            sameQuasavo(q, str(misc, "quasavo_id"));
            misc.add("quasavo_id", q.get("quasavo_id"));
            mState.miscs.add(misc);
        }
        return null;
    }

    private JsonElement uploadTrending(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        for (JsonElement e : array(req)) {
            JsonObject t = e.getAsJsonObject();
            sameQuasavo(q, str(t, "quasavo_id"));
            int type = checkType(t, 101, 199);
            JsonArray values = t.getAsJsonArray("value");
            if (values == null || values.size() == 0) {
                throw new Fail(400, 100, "trend point without a value");
            }
            long time = num(t, "timepoint") != 0 ? num(t, "timepoint") : num(t, "reported_time");
            mState.addSample(str(q, "quasavo_id"), type, time, values.get(0).getAsDouble());
        }
        return null;
    }

    /**
     * The samples of one Quasavo and type in the scale's window that ends at timepoint (default
     * now), averaged per step (day: 24 h by hours, week: 7 days by 6 h, month: 30 days by days),
     * oldest first.
     */
    private JsonElement getTrending(CloudServer.Req req) throws Fail {
        JsonObject q = readableQuasavo(req, req.query.get("quasavo_id"));
        int type = (int) parseLong(req.query.get("data_type"));
        String scale = String.valueOf(req.query.get("scale"));
        long hour = 3600000L;
        long window;
        long step;
        switch (scale) {
            case "day": window = 24 * hour; step = hour; break;
            case "week": window = 7 * 24 * hour; step = 6 * hour; break;
            case "month": window = 30 * 24 * hour; step = 24 * hour; break;
            default: throw new Fail(400, 100, "scale must be day, week or month");
        }
        long end = req.query.containsKey("timepoint") ? parseLong(req.query.get("timepoint")) : CloudState.now();
        long start = end - window;
        TreeMap<Long, double[]> buckets = new TreeMap<>();
        for (JsonObject s : mState.trendSamples) {
            long t = num(s, "timepoint");
            if (str(s, "quasavo_id").equals(str(q, "quasavo_id")) && s.get("data_type").getAsInt() == type
                    && t > start && t <= end) {
                double[] sum = buckets.computeIfAbsent((t - start - 1) / step, k -> new double[2]);
                sum[0] += s.get("value").getAsDouble();
                sum[1]++;
            }
        }
        JsonArray points = new JsonArray();
        for (java.util.Map.Entry<Long, double[]> b : buckets.entrySet()) {
            long time = start + (b.getKey() + 1) * step;
            JsonObject item = new JsonObject();
            item.add("quasavo_id", q.get("quasavo_id"));
            item.addProperty("data_type", type);
            item.addProperty("timepoint", time);
            item.addProperty("reported_time", time);
            item.addProperty("scale", scale);
            JsonArray value = new JsonArray();
            value.add(new JsonPrimitive(String.format(Locale.US, "%.1f", b.getValue()[0] / b.getValue()[1])));
            item.add("value", value);
            points.add(item);
        }
        JsonObject r = new JsonObject();
        r.add("quasavo_id", q.get("quasavo_id"));
        r.addProperty("data_type", type);
        r.addProperty("data_scale", scale);
        r.add("trending_data", points);
        return r;
    }

    // ---- media

    private String rtspBase() {
        JsonObject s = mState.settings.getAsJsonObject("stream");
        return "rtsp://" + str(s, "host") + ":" + num(s, "port") + "/";
    }

    /** The Quasavo publishes its live stream (or an event recording) at its stream name. */
    private JsonElement createStream(JsonObject q, boolean recording) {
        JsonObject s = mState.settings.getAsJsonObject("stream");
        q.addProperty("streaming", true);
        q.addProperty("clients", 0);
        JsonObject r = new JsonObject();
        r.add("stream_application", s.get("application"));
        r.add("stream_ip", s.get("host"));
        r.add("stream_port", s.get("port"));
        r.add("stream_name", q.get("quasavo_id"));
        r.add("stream_user", q.get("quasavo_id"));
        r.add("stream_password", q.get("access_token"));
        r.add("setting", obj("bitrate", s.get("bitrate")));
        if (recording) {
            String video = mState.nextId("vod-");
            q.addProperty("recording", video);
            r.addProperty("vod_stream_uri", rtspBase() + "vod/" + video);
        } else if (mMediaServer != null) {
            mMediaServer.addStream(livePath(q), null, null);
        }
        return r;
    }

    private JsonElement joinStream(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoFromBody(req, userOf(req));
        q.addProperty("clients", num(q, "clients") + 1);
        return obj("stream_uri", rtspBase() + livePath(q).substring(1));
    }

    private String livePath(JsonObject q) {
        return "/" + str(mState.settings.getAsJsonObject("stream"), "application") + "/" + str(q, "quasavo_id");
    }

    private JsonElement stopStream(JsonObject q) {
        if (mMediaServer != null) mMediaServer.removeStream(livePath(q));
        q.addProperty("streaming", false);
        q.addProperty("clients", 0);
        return null;
    }

    private JsonElement startLiveRecording(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        sameQuasavo(q, str(body(req), "quasavo_id"));
        String video = mState.nextId("vod-");
        q.addProperty("recording", video);
        return obj("stream_uri", rtspBase() + "vod/" + video);
    }

    /** Ends the recording that /event/record or /liveRecord/start began; its clip becomes playable. */
    private JsonElement stopRecording(CloudServer.Req req, String which) throws Fail {
        JsonObject q = quasavoOf(req);
        sameQuasavo(q, str(body(req), "quasavo_id"));
        if (!q.has("recording")) {
            throw new Fail(400, 100, "no recording in progress");
        }
        String video = q.remove("recording").getAsString();
        JsonObject clip = obj("video_id", video);
        clip.add("quasavo_id", q.get("quasavo_id"));
        clip.addProperty("uri", rtspBase() + "vod/" + video);
        mState.videos.add(clip);
        return which.endsWith("/liveRecord/stop") ? obj("video_id", video) : null;
    }

    private JsonElement uploadVideo(CloudServer.Req req) throws Fail {
        JsonObject q = quasavoOf(req);
        String video = mState.nextId("");
        String key = str(q, "quasavo_id") + "/video-" + video + ".mp4";
        String type = req.header("Content-Type");
        mState.objects.put("quasavo-snapshot-stage/" + key, new CloudState.S3Object(req.body, type == null ? "video/mp4" : type));
        JsonObject r = new JsonObject();
        r.addProperty("video_id", Integer.parseInt(video));
        r.addProperty("file", key);
        return r;
    }

    /** A clip is a finished recording, or an object in the snapshot bucket under the Quasavo's id. */
    private JsonElement playVideo(CloudServer.Req req, JsonObject q) throws Fail {
        String video = str(body(req), "video_id");
        for (JsonObject clip : mState.videos) {
            if (str(clip, "video_id").equals(video) && str(clip, "quasavo_id").equals(str(q, "quasavo_id"))) {
                return obj("stream_uri", str(clip, "uri"));
            }
        }
        if (video.startsWith(str(q, "quasavo_id") + "/") && mState.objects.containsKey("quasavo-snapshot-stage/" + video)) {
            return obj("stream_uri", presigned("quasavo-snapshot-stage", video));
        }
        throw new Fail(404, 100, "no clip " + video);
    }

    /** An hour's GET of an object, signed with the stand-in's S3 secret as the service presigns its URLs. */
    private String presigned(String bucket, String key) throws Fail {
        long expires = CloudState.now() / 1000 + 3600;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(str(mState.settings.getAsJsonObject("aws"), "secret_key")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal(("GET\n/" + bucket + "/" + key + "\n" + expires).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // The URL carries only Expires and an X-Amz-Signature: a hex HMAC-SHA256, keyed
            // directly with the secret key, over the method, path and expiry. Amazon S3's own
            // presigned URLs differ. SigV4 ones also carry X-Amz-Algorithm, X-Amz-Credential,
            // X-Amz-Date, X-Amz-Expires and X-Amz-SignedHeaders, and they sign a canonical request
            // with a derived signing key, so S3 itself would reject this URL.
            return "https://" + bucket + ".s3.amazonaws.com/" + key + "?Expires=" + expires + "&X-Amz-Signature="
                    + String.format("%064x", new java.math.BigInteger(1, sig));
        } catch (java.security.GeneralSecurityException e) {
            throw new Fail(500, 100, e.getMessage());
        }
    }

    // ---- callers

    private JsonObject userOf(CloudServer.Req req) throws Fail {
        String token = req.header(USER_TOKEN);
        if (token == null || token.isEmpty()) {
            throw new Fail(403, 101, "No user access token provided");
        }
        JsonObject a = mState.find(mState.accounts, "access_token", token);
        if (a == null) {
            throw new Fail(403, 102, "Invalid user access token");
        }
        return a;
    }

    private JsonObject quasavoOf(CloudServer.Req req) throws Fail {
        String token = req.header(QUASAVO_TOKEN);
        if (token == null || token.isEmpty()) {
            throw new Fail(403, 104, "No quasavo access token provided");
        }
        JsonObject q = mState.find(mState.quasavos, "access_token", token);
        if (q == null || !q.get("registered").getAsBoolean()) {
            throw new Fail(403, 105, "Invalid quasavo access token");
        }
        return q;
    }

    /** The Quasavo named in the body, which the user must be paired with. */
    private JsonObject quasavoFromBody(CloudServer.Req req, JsonObject user) throws Fail {
        return pairedQuasavo(user, str(body(req), "quasavo_id"));
    }

    private JsonObject pairedQuasavo(JsonObject user, String id) throws Fail {
        JsonObject q = mState.find(mState.quasavos, "quasavo_id", id);
        if (q == null) {
            throw new Fail(404, 306, "Invalid quasavo id");
        }
        if (!isPaired(q, user)) {
            throw new Fail(403, 311, "Invalid pairing");
        }
        return q;
    }

    /** With a Quasavo token only that Quasavo; with a user token any Quasavo paired with the user. */
    private JsonObject readableQuasavo(CloudServer.Req req, String id) throws Fail {
        if (req.header(QUASAVO_TOKEN) != null && req.header(USER_TOKEN) != null) {
            throw new Fail(400, 107, "More than one access token");
        }
        if (req.header(QUASAVO_TOKEN) != null) {
            JsonObject q = quasavoOf(req);
            sameQuasavo(q, id);
            return q;
        }
        if (req.header(USER_TOKEN) == null) {
            throw new Fail(403, 106, "No access token provided");
        }
        return pairedQuasavo(userOf(req), id);
    }

    /** An id in the request, when there is one, must be the caller's own Quasavo. */
    private static void sameQuasavo(JsonObject q, String id) throws Fail {
        if (id != null && !id.isEmpty() && !id.equals(str(q, "quasavo_id"))) {
            throw new Fail(403, 305, "Quasavo token does not match quasavo id");
        }
    }

    // ---- JSON helpers

    private static int checkType(JsonObject item, int min, int max) throws Fail {
        int type = (int) num(item, "data_type");
        if (type < min || type > max) {
            throw new Fail(400, 500, "Wrong data type " + type);
        }
        return type;
    }

    private static JsonObject body(CloudServer.Req req) throws Fail {
        JsonElement e = parse(req);
        if (!e.isJsonObject()) {
            throw new Fail(400, 100, "a JSON object body is required");
        }
        return e.getAsJsonObject();
    }

    private static JsonArray array(CloudServer.Req req) throws Fail {
        JsonElement e = parse(req);
        if (!e.isJsonArray()) {
            throw new Fail(400, 100, "a JSON array body is required");
        }
        return e.getAsJsonArray();
    }

    private static JsonElement parse(CloudServer.Req req) throws Fail {
        try {
            JsonElement e = new JsonParser().parse(req.bodyText());
            return e == null ? JsonNull.INSTANCE : e;
        } catch (RuntimeException e) {
            throw new Fail(400, 100, "body is not JSON");
        }
    }

    private static long parseLong(String s) throws Fail {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, 100, "not a number: " + s);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }
}
