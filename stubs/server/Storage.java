/*
 * Stand-in for the vendor's servers, which can't be had: the home-automation storage answers (the
 * site's batteries and their inverter, charge level, today's charged/discharged energy, backup reserve
 * and weather guard), computed from the battery's run over the site's measurements.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

/** The Storage model payload and the storage settings the app changes. */
final class Storage {

    private Storage() {
    }

    /** v1.0/storage/{siteId}/getBatteries (and the answer of the storage updates). */
    static JsonObject storage(State state, State.Site s) {
        State.Battery b = s.battery;
        if (b == null) {
            throw new Http.Fail(404, "Site " + s.id + " has no storage");
        }
        long nowMs = state.clock.millis();
        double reserve = b.reserveAt(nowMs);
        Long expiration;
        Double previous;
        synchronized (b) {
            expiration = b.reserveChanges.higherKey(nowMs);
            previous = expiration == null ? null : b.reserveChanges.get(expiration);
        }
        Payloads.Now n = Payloads.now(state, s);
        LocalDate today = state.now(s).toLocalDate();
        Measurements.Totals t = state.measurements.totals(s, today, today);
        double fullWh = b.totalKwh() * 1000;
        double remainingWh = fullWh * n.levelPercent / 100;
        boolean communicating = n.today != null;
        long lastComm = n.lastUpdate;
        String commStatus = communicating ? "ACTIVE" : "NOT_ACTIVE";

        // Each battery on the inverter holds its capacity's share of the charge and of today's energies.
        JsonArray batteries = new JsonArray();
        JsonArray connected = new JsonArray();
        for (State.Battery u : b.all()) {
            double share = u.capacityKwh * 1000 / fullWh;
            JsonObject info = new JsonObject();
            info.addProperty("deviceId", u.deviceId);
            info.addProperty("manufacturer", u.manufacturer);
            info.addProperty("model", u.model);
            info.addProperty("name", u.name);
            info.addProperty("portiaSN", b.inverterSerial);
            info.addProperty("serialNumber", u.serialNumber);
            info.addProperty("swVersion", u.swVersion);
            JsonObject battery = new JsonObject();
            battery.addProperty("namePlateEnergy", Payloads.round(fullWh * share, 0));
            battery.addProperty("remainingEnergy", Payloads.round(remainingWh * share, 0));
            battery.addProperty("fullPackEnergy", Payloads.round(fullWh * share, 0));
            battery.addProperty("dischargeEnergy", -Payloads.round(t.discharged * share, 0));
            battery.addProperty("chargeEnergy", Payloads.round(t.charged * share, 0));
            battery.addProperty("batteryState", n.storageW > 10 ? "CHARGING" : n.storageW < -10 ? "DISCHARGING" : "IDLE");
            battery.addProperty("estimatedRemainingTime", n.storageW < -10
                    ? (int) Math.round(Math.max(0, remainingWh - fullWh * reserve / 100) / -n.storageW * 60) : -1);
            battery.addProperty("powerSavingMode", false);
            battery.addProperty("lastUpdated", lastComm);
            String unitStatus = u.silentSinceMs == 0 ? commStatus : "NOT_ACTIVE";
            battery.addProperty("communicationStatus", unitStatus);
            battery.addProperty("lastCommunicationTime", u.silentSinceMs == 0 ? lastComm : u.silentSinceMs);
            battery.addProperty("deviceStatus", unitStatus);
            battery.addProperty("excessPV", 0);
            battery.add("info", info);
            batteries.add(battery);
            connected.add(u.deviceId);
        }

        JsonObject inverterInfo = new JsonObject();
        inverterInfo.addProperty("deviceId", b.inverterId);
        inverterInfo.addProperty("serialNumber", b.inverterSerial);
        JsonObject inverter = new JsonObject();
        inverter.addProperty("communicationStatus", commStatus);
        inverter.addProperty("lastCommunicationTime", lastComm);
        inverter.addProperty("deviceStatus", commStatus);
        inverter.add("connectedDevices", connected);
        inverter.add("info", inverterInfo);

        JsonObject byType = new JsonObject();
        JsonArray inverters = new JsonArray();
        inverters.add(inverter);
        byType.add("POLESTAR", inverters);
        byType.add("BATTERY", batteries);

        JsonObject storageInfo = new JsonObject();
        storageInfo.addProperty("backupMinSOE", b.backupMinSoe);
        storageInfo.addProperty("portiaBackupReserveEditCapable", true);
        storageInfo.addProperty("portiaBackupReserveViewCapable", true);
        boolean backup;
        synchronized (b) {
            backup = !b.weatherGuardAlerts.isEmpty();
        }
        storageInfo.addProperty("inBackupMode", backup);
        if (previous != null) {
            storageInfo.addProperty("previousBackupReserve", previous);
        }
        storageInfo.addProperty("storageFullPackEnergy", Payloads.round(fullWh, 0));
        storageInfo.addProperty("storagePower", Payloads.round(n.storageW, 0));
        storageInfo.addProperty("storageRemainingEnergy", Payloads.round(remainingWh, 0));
        if (expiration != null) {
            storageInfo.addProperty("userBackupReserveCommandExpiration", expiration / 1000);
        }
        storageInfo.addProperty("userBackupReserveValue", reserve);
        storageInfo.addProperty("weatherGuardServiceStatus", b.weatherGuardStatus);
        storageInfo.addProperty("weatherGuardServiceConfiguration", b.weatherGuardConfiguration);
        storageInfo.addProperty("chargingInitiator", backup ? "WEATHER_GUARD" : "MOBILE");

        JsonObject o = HomeAutomationApi.validation(null);
        o.add("devicesByType", byType);
        o.addProperty("fieldLastUpdateTS", lastComm);
        o.addProperty("globalCommunicationStatus", commStatus);
        o.addProperty("httpStatus", 200);
        o.addProperty("isUpdated", true);
        o.add("storageInfo", storageInfo);
        o.addProperty("updateRefreshRate", 30);
        return o;
    }

    /** PUT v1.0/storage/{siteId}/backupReserve {reserve, durationHours}; durationHours -1 is unlimited. */
    static JsonObject setBackupReserve(State state, State.Site s, JsonObject body) {
        State.Battery b = battery(s);
        if (!body.has("reserve") || body.get("reserve").isJsonNull()) {
            throw new Http.Fail(400, "reserve missing");
        }
        double reserve = body.get("reserve").getAsDouble();
        if (reserve < b.backupMinSoe || reserve > 100) {
            throw new Http.Fail(400, "reserve must be between " + b.backupMinSoe + " and 100");
        }
        Integer hours = body.has("durationHours") && !body.get("durationHours").isJsonNull() ? body.get("durationHours").getAsInt() : null;
        if (hours != null && hours == -1) {
            hours = null; // the app's "Unlimited": the reserve stays until changed
        }
        if (hours != null && (hours <= 0 || hours > state.seed.backupReserveDurationLimitHours)) {
            throw new Http.Fail(400, "durationHours must be between 1 and " + state.seed.backupReserveDurationLimitHours);
        }
        // From now on the new reserve; with a duration, the reserve before it returns afterwards.
        long now = state.clock.millis();
        synchronized (b) {
            Long pendingReturn = b.reserveChanges.higherKey(now);
            double before = pendingReturn != null ? b.reserveChanges.get(pendingReturn) : b.reserveAt(now);
            b.reserveChanges.tailMap(now, true).clear();
            b.reserveChanges.put(now, reserve);
            if (hours != null) {
                b.reserveChanges.put(now + hours * 3_600_000L, before);
            }
        }
        return storage(state, s);
    }

    /** PUT v1.0/storage/battery/name {deviceId, name, siteId}. */
    static JsonObject rename(State state, State.Site s, JsonObject body) {
        long deviceId = body.has("deviceId") ? body.get("deviceId").getAsLong() : -1;
        String name = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString().trim() : "";
        State.Battery b = battery(s).all().stream().filter(x -> x.deviceId == deviceId).findFirst()
                .orElseThrow(() -> new Http.Fail(404, "No battery " + deviceId + " at site " + s.id));
        if (name.isEmpty() || name.length() > 40) {
            throw new Http.Fail(400, "Battery name must have 1 to 40 characters");
        }
        b.name = name;
        return storage(state, s);
    }

    /** PUT v1.0/sites/{siteId}/weatherGuardSettings/{ENABLED|DISABLED}. */
    static JsonObject setWeatherGuard(State state, State.Site s, String value) {
        State.Battery b = battery(s);
        String v = value.toUpperCase();
        if (!"ENABLED".equals(v) && !"DISABLED".equals(v) && !"TRUE".equals(v) && !"FALSE".equals(v)) {
            throw new Http.Fail(400, "ENABLED or DISABLED expected");
        }
        if (!"AVAILABLE".equals(b.weatherGuardStatus)) {
            throw new Http.Fail(409, "Weather guard not available at site " + s.id);
        }
        b.weatherGuardConfiguration = "ENABLED".equals(v) || "TRUE".equals(v) ? "ENABLED" : "DISABLED";
        return storage(state, s);
    }

    private static State.Battery battery(State.Site s) {
        if (s.battery == null) {
            throw new Http.Fail(404, "Site " + s.id + " has no storage");
        }
        return s.battery;
    }
}
