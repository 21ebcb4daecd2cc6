/*
 * Stand-in cloud's state (part of the stand-in for the Quasavo cloud, see CloudServer): the data
 * file's accounts, Quasavos, events, trend samples, S3 objects, places and Nest tokens, held in
 * memory and changed only by requests. Times in the file are ages ("age_minutes", trend series
 * ending now) so that a fresh start always has recent data.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CloudState {

    /** One stored S3 object. */
    static final class S3Object {
        final byte[] data;
        final String contentType;

        S3Object(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    final JsonObject settings;
    final List<JsonObject> accounts = new ArrayList<>();
    final List<JsonObject> quasavos = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    /** Samples {quasavo_id, data_type, timepoint, value} that the trend answers are made from. */
    final List<JsonObject> trendSamples = new ArrayList<>();
    final List<JsonObject> raws = new ArrayList<>();
    final List<JsonObject> miscs = new ArrayList<>();
    /** Finished recordings {video_id, quasavo_id, uri}. */
    final List<JsonObject> videos = new ArrayList<>();
    final List<JsonObject> places = new ArrayList<>();
    final Map<String, S3Object> objects = new LinkedHashMap<>();
    final Set<String> nestTokens = new HashSet<>();
    private long mSerial = 1000;

    private CloudState(JsonObject root) {
        settings = root.getAsJsonObject("settings");
        long now = now();
        addAll(accounts, root, "accounts");
        addAll(quasavos, root, "quasavos");
        addAll(places, root, "places");
        for (JsonObject e : list(root, "events")) {
            e.addProperty("reported_time", now - e.remove("age_minutes").getAsLong() * 60000L);
            events.add(e);
        }
        // each series: values every "every_minutes", the last one now
        for (JsonObject s : list(root, "trend_series")) {
            JsonArray values = s.getAsJsonArray("values");
            long step = s.get("every_minutes").getAsLong() * 60000L;
            for (int i = 0; i < values.size(); i++) {
                addSample(s.get("quasavo_id").getAsString(), s.get("data_type").getAsInt(),
                        now - (values.size() - 1 - i) * step, values.get(i).getAsDouble());
            }
        }
        for (JsonObject o : list(root, "objects")) {
            byte[] data = o.has("base64") ? Base64.getDecoder().decode(o.get("base64").getAsString())
                    : o.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
            objects.put(o.get("bucket").getAsString() + "/" + o.get("key").getAsString(),
                    new S3Object(data, o.get("content_type").getAsString()));
        }
        for (JsonElement t : root.getAsJsonArray("nest_tokens")) {
            nestTokens.add(t.getAsString());
        }
    }

    static CloudState load(String file) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        return new CloudState(new JsonParser().parse(text).getAsJsonObject());
    }

    /** Wall-clock time, read so that it stays real inside a Robolectric sandbox too. */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    synchronized String nextId(String prefix) {
        return prefix + (++mSerial);
    }

    void addSample(String quasavoId, int dataType, long timepoint, double value) {
        JsonObject p = new JsonObject();
        p.addProperty("quasavo_id", quasavoId);
        p.addProperty("data_type", dataType);
        p.addProperty("timepoint", timepoint);
        p.addProperty("value", value);
        trendSamples.add(p);
    }

    JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject o : list) {
            if (o.has(key) && value.equals(o.get(key).getAsString())) {
                return o;
            }
        }
        return null;
    }

    private static List<JsonObject> list(JsonObject root, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static void addAll(List<JsonObject> to, JsonObject root, String name) {
        to.addAll(list(root, name));
    }
}
