/*
 * Stand-in for the outside web services that RestApi and the Nest helper call (part of
 * CloudServer): the Nest token revoke (api.home.nest.com), IP lookup (api.ipify.org, ip-api.com
 * and the ip.backend.example setting, freegeoip.net), geocoding (maps.googleapis.com) and
 * weather (weather.backend.example). Places, their addresses, the addresses of the machines in
 * them and their weather come from the data file's "places".
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.UUID;

/**
 * Answers each listed host from the data file's places and Nest tokens; the public services answer
 * for any address, while here an address or place missing from places gives a failure or no
 * result.
 */
final class WebApis {

    private final CloudState mState;

    WebApis(CloudState state) {
        mState = state;
    }

    /** Returns false when the host is not one of these services. */
    boolean handle(CloudServer.Req req) throws IOException {
        synchronized (mState) {
            switch (req.host) {
                case "api.home.nest.com": nest(req); return true;
                case "api.ipify.org": ipify(req); return true;
                case "ip-api.com":
                case "ip.backend.example": ipApi(req); return true;
                case "freegeoip.net": freeGeoIp(req); return true;
                case "maps.googleapis.com": geocode(req); return true;
                case "weather.backend.example": weather(req); return true;
                default: return false;
            }
        }
    }

    /**
     * The Nest service's tokens: POST /oauth2/access_token issues one to a signed-in client (the
     * Nest SDK stand-in's sign-in asks), GET /oauth2/access_tokens/{token} answers 200 while the
     * token is known (the SDK stand-in's check before it accepts one), DELETE forgets it, 204;
     * an unknown token gets 404.
     */
    private void nest(CloudServer.Req req) throws IOException {
        String prefix = "/oauth2/access_tokens/";
        String token = req.path.startsWith(prefix) ? req.path.substring(prefix.length()) : null;
        // Only grant_type is checked; the Nest token endpoint also requires code, client_id and
        // client_secret, which this stub ignores.
        if ("POST".equals(req.method) && req.path.equals("/oauth2/access_token")
                && "authorization_code".equals(req.query.get("grant_type"))) {
            token = "c." + UUID.randomUUID();
            mState.nestTokens.add(token);
            JsonObject r = CloudApi.obj("access_token", token);
            r.addProperty("expires_in", 315360000L);
            req.json(200, r);
        } else if ("GET".equals(req.method) && mState.nestTokens.contains(token)) {
            req.json(200, CloudApi.obj("access_token", token));
        } else if ("DELETE".equals(req.method) && mState.nestTokens.remove(token)) {
            req.send(204, null, null);
        } else {
            req.json(404, CloudApi.obj("error", "invalid token"));
        }
    }

    /** The caller's address, as JSON with format=json, else as text. */
    private void ipify(CloudServer.Req req) throws IOException {
        if ("json".equals(req.query.get("format"))) {
            req.json(200, CloudApi.obj("ip", req.remoteIp()));
        } else {
            req.send(200, "text/plain", req.remoteIp().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /json/ looks up the caller, /json/{ip} that address. */
    private void ipApi(CloudServer.Req req) throws IOException {
        String ip = ipOf(req, "/json");
        JsonObject place = placeOfIp(ip);
        JsonObject r = new JsonObject();
        if (place == null) {
            r.addProperty("status", "fail");
            r.addProperty("message", "no place known for this address");
        } else {
            // On success ip-api.com also returns country, region, timezone and other fields; here
            // only city and coordinates are sent.
            r.addProperty("status", "success");
            r.add("city", place.get("city"));
            r.add("lat", place.get("lat"));
            r.add("lon", place.get("lng"));
        }
        r.addProperty("query", ip);
        req.json(200, r);
    }

    private void freeGeoIp(CloudServer.Req req) throws IOException {
        String ip = ipOf(req, "/json");
        JsonObject place = placeOfIp(ip);
        if (place == null) {
            req.send(404, "text/plain", "404 page not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject r = new JsonObject();
        r.addProperty("ip", ip);
        r.add("city", place.get("city"));
        r.add("latitude", place.get("lat"));
        r.add("longitude", place.get("lng"));
        req.json(200, r);
    }

    /**
     * /maps/api/geocode/json with address= (places whose address contains it) or latlng=
     * (the nearest place).
     */
    private void geocode(CloudServer.Req req) throws IOException {
        JsonObject r = new JsonObject();
        JsonArray results = new JsonArray();
        String address = req.query.get("address");
        String latlng = req.query.get("latlng");
        if (!"/maps/api/geocode/json".equals(req.path) || (address == null) == (latlng == null)) {
            r.addProperty("status", "INVALID_REQUEST");
        } else {
            // No API key is asked for, where Google's geocoding answers REQUEST_DENIED without
            // one, and addresses match by plain substring.
            if (address != null) {
                for (JsonObject p : mState.places) {
                    if (CloudApi.str(p, "address").toLowerCase().contains(address.trim().toLowerCase())) {
                        results.add(geocodeResult(p));
                    }
                }
            } else {
                // A reverse lookup gives the nearest listed place, however far away, by squared
                // degree differences, rather than the address at the point.
                String[] ll = latlng.split(",");
                JsonObject p = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
                if (p != null) {
                    results.add(geocodeResult(p));
                }
            }
            r.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        }
        r.add("results", results);
        req.json(200, r);
    }

    /**
     * Google's results also carry address_components, place_id and types; this stub sends only
     * formatted_address and geometry.
     */
    private static JsonObject geocodeResult(JsonObject p) {
        JsonObject location = new JsonObject();
        location.add("lat", p.get("lat"));
        location.add("lng", p.get("lng"));
        JsonObject result = new JsonObject();
        result.add("formatted_address", p.get("address"));
        result.add("geometry", CloudApi.obj("location", location));
        return result;
    }

    /** /{key}/{lat},{lng}: the nearest place's weather now and its daily forecast from today. */
    private void weather(CloudServer.Req req) throws IOException {
        String[] segments = req.path.split("/");
        String[] ll = segments.length == 0 ? new String[0] : segments[segments.length - 1].split(",");
        JsonObject p;
        try {
            p = ll.length == 2 ? nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])) : null;
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) {
            req.json(400, CloudApi.obj("error", "The given location is invalid."));
            return;
        }
        JsonObject w = p.getAsJsonObject("weather");
        JsonObject currently = copy(w.getAsJsonObject("currently"));
        currently.addProperty("time", CloudState.now() / 1000);
        long day = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        JsonArray data = new JsonArray();
        for (JsonElement d : w.getAsJsonArray("daily")) {
            JsonObject point = copy(d.getAsJsonObject());
            point.add("time", new JsonPrimitive(day));
            data.add(point);
            day += 86400;
        }
        JsonObject r = new JsonObject();
        r.addProperty("latitude", Double.parseDouble(ll[0]));
        r.addProperty("longitude", Double.parseDouble(ll[1]));
        r.add("currently", currently);
        r.add("daily", CloudApi.obj("data", data));
        req.json(200, r);
    }

    private static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    private static String ipOf(CloudServer.Req req, String prefix) {
        String rest = req.path.startsWith(prefix) ? req.path.substring(prefix.length()).replace("/", "") : "";
        return rest.isEmpty() ? req.remoteIp() : rest;
    }

    private JsonObject placeOfIp(String ip) {
        for (JsonObject p : mState.places) {
            if (p.getAsJsonArray("ips").contains(new JsonPrimitive(ip))) {
                return p;
            }
        }
        return null;
    }

    private JsonObject nearest(double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonObject p : mState.places) {
            double dLat = p.get("lat").getAsDouble() - lat;
            double dLng = p.get("lng").getAsDouble() - lng;
            double d = dLat * dLat + dLng * dLng;
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }
}
