/*
 * Stand-in for the vendor's servers, which can't be had: the home-automation API (base URL
 * .../api/homeautomation/), in JSON: push-notification device tokens, the devices a site allows
 * (storage, smart home), whether the smart-home part is shown, and storage (batteries, backup
 * reserve, weather guard); SmartHome and EvCharging add the smart-home devices, EV chargers,
 * scenarios, cars, charging history and billing to the same routes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

/** Routes of the home-automation API (relative to /api/homeautomation/). */
final class HomeAutomationApi {

    /** Device codes of v1.0/sites/{id}/allowedDevices, as SiteDetailActivity reads them. */
    static final int DEVICE_STORAGE = 19;
    static final int DEVICE_SMART_HOME = 20;

    private final State state;

    HomeAutomationApi(State state) {
        this.state = state;
    }

    void register(Http.Routes r) {
        r.post("v1.0/notification/channel/user/deviceToken", this::registerToken);
        // Open: the logout sends it and clears its cookies at once, so it may come without a session.
        r.open("DELETE", "v1.0/notification/channel/user/deviceToken", this::deleteToken);
        r.get("v1.0/sites/{siteId}/allowedDevices", req -> {
            State.Site s = site(req);
            JsonArray codes = new JsonArray();
            if (s.battery != null) {
                codes.add(DEVICE_STORAGE);
            }
            if (s.smartHome) {
                codes.add(DEVICE_SMART_HOME);
            }
            JsonObject o = new JsonObject();
            o.add("allowedDevices", codes);
            return Http.Reply.json(o);
        });
        r.get("v1.0/storage/{siteId}/getBatteries", req -> Http.Reply.json(Storage.storage(state, site(req))));
        r.put("v1.0/storage/{siteId}/backupReserve", req -> Http.Reply.json(Storage.setBackupReserve(state, site(req), req.json())));
        r.put("v1.0/storage/battery/name", req -> {
            JsonObject body = req.json();
            State.Site s = state.site(req.user(), body.has("siteId") ? body.get("siteId").getAsLong() : -1);
            return Http.Reply.json(Storage.rename(state, s, body));
        });
        r.put("v1.0/sites/{siteId}/weatherGuardSettings/{enabled}", req -> Http.Reply.json(Storage.setWeatherGuard(state, site(req), req.var("enabled"))));
        r.get("v1.0/storage/duration/limit", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("backupReserveControlUpToLimit", state.seed.backupReserveDurationLimitHours);
            return Http.Reply.json(o);
        });
        r.get("v1.0/sites/{siteId}/isShowSmartHome", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("showSmartHome", site(req).smartHome);
            return Http.Reply.json(o);
        });
        new SmartHome(state).register(r);
    }

    private State.Site site(Http.Req req) {
        return state.site(req.user(), req.varLong("siteId"));
    }

    /** An HAValidationResult: status PASSED, or FAILED with one error message key. */
    static JsonObject validation(String errorKey) {
        JsonObject o = new JsonObject();
        o.addProperty("status", errorKey == null ? "PASSED" : "FAILED");
        JsonArray errors = new JsonArray();
        if (errorKey != null) {
            JsonObject e = new JsonObject();
            e.addProperty("message", errorKey);
            errors.add(e);
        }
        o.add("errorMessages", errors);
        o.add("warningMessages", new JsonArray());
        o.add("infoMessages", new JsonArray());
        return o;
    }

    /** Registers (or refreshes) the body's deviceToken for the user; replaces previousToken. */
    private Http.Reply registerToken(Http.Req req) {
        JsonObject body = req.json();
        String token = string(body, "deviceToken");
        if (token == null || token.isEmpty()) {
            return new Http.Reply(400, "application/json;charset=UTF-8", Http.GSON.toJson(validation("Device_Token_Missing")));
        }
        String previous = string(body, "previousToken");
        synchronized (req.user()) {
            Iterator<JsonObject> it = req.user().deviceTokens.iterator();
            while (it.hasNext()) {
                String t = string(it.next(), "deviceToken");
                if (token.equals(t) || (previous != null && previous.equals(t))) {
                    it.remove();
                }
            }
            req.user().deviceTokens.add(body);
        }
        return Http.Reply.json(validation(null));
    }

    /** Deletes the body's deviceToken, which names the installation, from the user that holds it. */
    private Http.Reply deleteToken(Http.Req req) {
        JsonObject body = req.json();
        String token = string(body, "deviceToken");
        boolean removed = false;
        for (State.User u : state.users.values()) {
            synchronized (u) {
                removed |= u.deviceTokens.removeIf(t -> token != null && token.equals(string(t, "deviceToken")));
            }
        }
        if (!removed) {
            return new Http.Reply(404, "application/json;charset=UTF-8", Http.GSON.toJson(validation("Device_Token_Not_Found")));
        }
        return Http.Reply.json(validation(null));
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
