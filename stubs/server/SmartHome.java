/*
 * Stand-in for the vendor's servers, which can't be had: the home-automation API's smart-home part
 * (load devices with their ON/OFF/AUTO activation, timers, schedules and excess-PV use, device
 * settings and icons, excess-PV priorities, permissions and the installer's access level,
 * scenarios, notification settings, weather-guard alerts). Everything is computed from the site's
 * in-memory home state (seeded from seed.json) and the site's measurements; commands change it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/** Smart-home state types, their computed status, and the routes that read and change them. */
final class SmartHome {

    // ---- seed types (field names are those of seed.json; Trigger/ScenarioDef also of the wire) ----

    /** The home-automation part of one site. */
    static final class Home {
        /** Access level the site owner gives installers: NONE, VIEW or CONTROL. */
        String installerAccessLevel = "CONTROL";
        /** Excess-PV priority mode: AUTO (the server orders) or MANUAL (excessPvOrder). */
        String excessPvMode = "AUTO";
        List<Long> excessPvOrder = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<EvCharging.Charger> chargers = new ArrayList<>();
        List<ScenarioDef> scenarios = new ArrayList<>();
        List<EvCharging.Car> cars = new ArrayList<>();
        List<EvCharging.BillingAccountDef> billingAccounts = new ArrayList<>();

        // runtime
        transient String lastDigest;
        transient long lastDigestAt;
        transient long nextId;
        /** Notification choices: "userId|featureId|typeId" (typeId "" for the feature) -> allowed. */
        transient Map<String, Boolean> notificationChoices;
        /** Expense reports made: file name -> [user id, PDF bytes]. */
        transient Map<String, Object[]> reports;
        transient boolean started;

        void init() {
            notificationChoices = new HashMap<>();
            reports = new HashMap<>();
            nextId = 1000;
            for (Device d : devices) {
                if (d.triggers == null) {
                    d.triggers = new ArrayList<>();
                }
                for (Trigger t : d.triggers) {
                    nextId = Math.max(nextId, t.triggerId == null ? 0 : t.triggerId + 1);
                }
            }
            for (EvCharging.Charger c : chargers) {
                c.init();
                for (Trigger t : c.triggers) {
                    nextId = Math.max(nextId, t.triggerId == null ? 0 : t.triggerId + 1);
                }
            }
            for (ScenarioDef sc : scenarios) {
                nextId = Math.max(nextId, Long.parseLong(sc.scenarioId) + 1);
            }
        }

        long newId() {
            return nextId++;
        }

        Device device(long id) {
            for (Device d : devices) {
                if (d.reporterId == id) {
                    return d;
                }
            }
            return null;
        }

        EvCharging.Charger charger(long id) {
            for (EvCharging.Charger c : chargers) {
                if (c.reporterId == id) {
                    return c;
                }
            }
            return null;
        }
    }

    /** A load device (relay, socket, level controller such as a hot-water heater). */
    static final class Device {
        long reporterId;
        String serialNumber;
        String name;
        String iconName;
        String manufacturer;
        String model;
        String macAddress;
        String swVersion;
        /** relay, socket or level. */
        String type = "relay";
        double ratedPowerW;
        Integer minOnTime;
        Integer maxOnTime;
        boolean scenarioSupported = true;
        /** null: the device can't use excess PV. */
        Boolean useExcessPV;
        List<String> excessPVActiveDays;
        /** Longest time (minutes) a day the device may run on excess PV, -1 = unlimited. */
        int maxSolarDuration = -1;
        List<Trigger> triggers = new ArrayList<>();
        /** MANUAL or AUTO. */
        String mode = "MANUAL";
        /** Manual level, 0 or 100. */
        int level;
        /** A manual ON from the seed runs this many minutes from the server's start (null: no timer). */
        Integer timerMinutes;
        /** Minutes the seed's manual state has already lasted at the server's start. */
        int startedMinutesAgo;
        /** A hot-water heater: its water temperature follows the heating. */
        HotWater hotWater;

        // runtime
        transient Long manualStart;
        transient Long manualEnd;
        transient double energyWh;
        transient long advancedAt;
        transient double tempC;
        transient String lastAction;
        /** Minutes run on excess PV on excessPvDay. */
        transient double excessPvMinutes;
        transient LocalDate excessPvDay;
        /** Whether the last computed status ran on excess PV. */
        transient boolean onExcessPv;
    }

    static final class HotWater {
        double targetC = 60;
        double startC = 48;
        double ambientC = 20;
        double heatingCPerHour = 14;
        double coolingCPerHour = 1.2;
    }

    /** A schedule (LoadDeviceTrigger on the wire); times in minutes of the site's local day. */
    static final class Trigger {
        Long triggerId;
        Boolean enable;
        Boolean smartSaver;
        Integer startTime;
        Integer endTime;
        Integer minOnDuration;
        Integer maxOnDuration;
        List<String> scheduledDays;
    }

    /** A scenario (Scenario on the wire). */
    static final class ScenarioDef {
        String scenarioId;
        String scenarioName;
        String iconName;
        List<Operation> operations = new ArrayList<>();
    }

    static final class Operation {
        long deviceId;
        String mode;
        int level;
        Integer duration;
    }

    static final class Provider {
        String uuid;
        String name;
    }

    static final class CatalogueCar {
        String id;
        String manufacturer;
        String model;
        String year;
        /** Miles per Wh. */
        float energyDistance;
    }

    static final class NotificationFeature {
        String featureId;
        String titleKey;
        String descriptionKey;
        boolean allowNotifications = true;
        List<NotificationType> types = new ArrayList<>();
    }

    static final class NotificationType {
        String typeId;
        String titleKey;
        boolean allowNotifications = true;
    }

    // ---- the computed status of a load device ----

    static final class Status {
        int level;
        Long startTime;
        Long endTime;
        String scheduleType;
        String activeTrigger;
    }

    static final List<String> DAYS = Arrays.asList("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY");

    private final State state;

    SmartHome(State state) {
        this.state = state;
    }

    // ---- permissions ----

    static final String VIEW = "ViewHomeAutomation";
    static final String MANAGE = "ManageHomeAutomation";

    /** The home-automation permissions of a user at a site. */
    static List<String> permissions(State.User u, State.Site s) {
        List<String> p = new ArrayList<>();
        // A site without home-automation data has no access restriction set by its owner.
        String level = s.home == null ? "CONTROL" : s.home.installerAccessLevel;
        if (u.accountId == null) {
            // The site's owner.
            p.addAll(Arrays.asList(VIEW, MANAGE, "UserManageHomeAutomation", "ConfigureSiteHomeAutomationAccessLevel",
                    "ViewBatteryBackupReserve", "ManageBatteryBackupReserve"));
        } else if (u.accountId == 32) {
            // The vendor: configures the access level after confirming in the access-level dialog.
            p.addAll(Arrays.asList(VIEW, MANAGE, "EvneLioManageHomeAutomation", "ConfigureSiteHomeAutomationAccessLevel",
                    "ViewBatteryBackupReserve", "ManageBatteryBackupReserve"));
        } else {
            // An installer: what the owner's access level allows.
            p.add("AccountHomeAutomationControl");
            if ("VIEW".equals(level) || "CONTROL".equals(level)) {
                p.add(VIEW);
                p.add("ViewBatteryBackupReserve");
            }
            if ("CONTROL".equals(level)) {
                p.add(MANAGE);
                p.add("ManageBatteryBackupReserveUpToX");
            }
        }
        return p;
    }

    static void need(Http.Req req, State.Site s, String permission) {
        if (!permissions(req.user(), s).contains(permission)) {
            throw new Http.Fail(403, "Not permitted: " + permission);
        }
    }

    // ---- helpers ----

    State.Site site(Http.Req req) {
        return state.site(req.user(), req.varLong("siteId"));
    }

    /** The caller's site, once the caller holds the permission on it. */
    State.Site site(Http.Req req, String permission) {
        State.Site s = site(req);
        need(req, s, permission);
        return s;
    }

    static Home home(State.Site s) {
        if (s.home == null) {
            throw new Http.Fail(404, "Site " + s.id + " has no home automation");
        }
        return s.home;
    }

    /**
     * A ValidationResult / HAValidationResult; a failure carries the key as message, and as
     * messageKey without its "API_" (the app looks up "API_" + messageKey).
     */
    static JsonObject result(String errorKey) {
        JsonObject o = HomeAutomationApi.validation(errorKey);
        if (errorKey != null) {
            o.getAsJsonArray("errorMessages").get(0).getAsJsonObject().addProperty("messageKey", errorKey.replaceFirst("^API_", ""));
        }
        return o;
    }

    static Http.Reply failed(int status, String errorKey) {
        return new Http.Reply(status, "application/json;charset=UTF-8", Http.GSON.toJson(result(errorKey)));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    static Boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsBoolean();
    }

    static String dayName(ZonedDateTime t) {
        return t.getDayOfWeek().name();
    }

    /** Epoch ms of a minute of a local day at the site. */
    static long at(State.Site s, LocalDate day, int minute) {
        return day.atStartOfDay(s.zone()).plusMinutes(minute).toInstant().toEpochMilli();
    }

    /** Current excess PV of the site in W (production not used by the house), 0 without measurements. */
    double excessW(State.Site s) {
        Payloads.Now n = Payloads.now(state, s);
        return n.today == null ? 0 : Math.max(0, n.pvW - n.loadW);
    }

    // ---- schedules ----

    /** A schedule window [start, end) in epoch ms. */
    static final class Window {
        final long start;
        final long end;
        final Trigger trigger;

        Window(long start, long end, Trigger trigger) {
            this.start = start;
            this.end = end;
            this.trigger = trigger;
        }
    }

    /** The window of a trigger that starts on a given local day (null when it does not run that day). */
    static Window window(State.Site s, Trigger t, LocalDate day) {
        if (t.enable != null && !t.enable) {
            return null;
        }
        List<String> days = t.scheduledDays == null || t.scheduledDays.isEmpty() ? DAYS : t.scheduledDays;
        if (!days.contains(day.getDayOfWeek().name())) {
            return null;
        }
        boolean smart = Boolean.TRUE.equals(t.smartSaver);
        if (t.endTime == null) {
            return null;
        }
        int start;
        int end = t.endTime;
        if (smart || t.startTime == null) {
            // Smart: ready by endTime, running the needed minimum just before it.
            int need = t.minOnDuration != null ? t.minOnDuration : t.maxOnDuration != null ? t.maxOnDuration : 60;
            start = end - need;
        } else {
            start = t.startTime;
            if (end <= start) {
                end += 24 * 60;
            }
        }
        return new Window(at(s, day, start), at(s, day, end), t);
    }

    /** The active window at an instant (triggers starting today, yesterday or tomorrow), or null. */
    static Window activeWindow(State.Site s, List<Trigger> triggers, ZonedDateTime now) {
        long ms = now.toInstant().toEpochMilli();
        for (Trigger t : triggers) {
            for (int d = -1; d <= 1; d++) {
                Window w = window(s, t, now.toLocalDate().plusDays(d));
                if (w != null && w.start <= ms && ms < w.end) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The next window to start after an instant within a week, or null. */
    static Window nextWindow(State.Site s, List<Trigger> triggers, ZonedDateTime now) {
        long ms = now.toInstant().toEpochMilli();
        Window best = null;
        for (Trigger t : triggers) {
            for (int d = -1; d <= 7; d++) {
                Window w = window(s, t, now.toLocalDate().plusDays(d));
                if (w != null && w.start > ms && (best == null || w.start < best.start)) {
                    best = w;
                }
            }
        }
        return best;
    }

    // ---- load devices ----

    /** Brings the device up to now: seed start, timer end, energy, water temperature, excess-PV minutes. */
    void advance(State.Site s, Home h, Device d) {
        long now = state.clock.millis();
        if (d.advancedAt == 0) {
            d.advancedAt = now;
            if ("MANUAL".equals(d.mode) && d.level > 0) {
                d.manualStart = now - d.startedMinutesAgo * 60_000L;
                d.manualEnd = d.timerMinutes == null ? null : now + d.timerMinutes * 60_000L;
            } else {
                d.manualStart = now - d.startedMinutesAgo * 60_000L;
            }
            d.tempC = d.hotWater == null ? 0 : d.hotWater.startC;
            return;
        }
        double hours = Math.max(0, now - d.advancedAt) / 3_600_000.0;
        Status st = status(s, h, d);
        double power = power(d, st);
        // A manual timer that ran out since the last look: on until its end only.
        double onHours = hours;
        if ("MANUAL".equals(d.mode) && d.level > 0 && d.manualEnd != null && now >= d.manualEnd) {
            onHours = Math.max(0, d.manualEnd - d.advancedAt) / 3_600_000.0;
            d.level = 0;
            d.manualStart = d.manualEnd;
            d.manualEnd = null;
        }
        if (d.hotWater != null) {
            // The heater's thermostat stops at the target; the water cools while it is off.
            HotWater w = d.hotWater;
            double heatHours = power > 0 ? Math.min(onHours, Math.max(0, w.targetC - d.tempC) / w.heatingCPerHour) : 0;
            d.energyWh += power * heatHours;
            d.tempC = Math.min(w.targetC, d.tempC + w.heatingCPerHour * heatHours);
            double offHours = power > 0 ? hours - onHours : hours;
            d.tempC = Math.max(w.ambientC, d.tempC - w.coolingCPerHour * offHours);
        } else {
            d.energyWh += power * onHours;
        }
        LocalDate today = state.now(s).toLocalDate();
        if (!today.equals(d.excessPvDay)) {
            d.excessPvDay = today;
            d.excessPvMinutes = 0;
        }
        if (d.onExcessPv) {
            d.excessPvMinutes += hours * 60;
        }
        d.advancedAt = now;
    }

    /** Power the device draws in a status, W. A heater at its target temperature draws nothing. */
    static double power(Device d, Status st) {
        if (st.level <= 0) {
            return 0;
        }
        if (d.hotWater != null && d.tempC >= d.hotWater.targetC) {
            return 0;
        }
        return d.ratedPowerW * st.level / 100.0;
    }

    /** The device's status now, computed from its mode, timer, schedules and the site's excess PV. */
    Status status(State.Site s, Home h, Device d) {
        Status st = new Status();
        ZonedDateTime now = state.now(s);
        d.onExcessPv = false;
        if ("MANUAL".equals(d.mode)) {
            st.activeTrigger = "MANUAL";
            st.level = d.level;
            st.startTime = d.manualStart;
            st.endTime = d.level > 0 ? d.manualEnd : null;
            return st;
        }
        st.activeTrigger = "SCHEDULE";
        Window w = activeWindow(s, d.triggers, now);
        if (w != null) {
            st.level = 100;
            st.startTime = w.start;
            st.endTime = w.end;
            st.scheduleType = Boolean.TRUE.equals(w.trigger.smartSaver) ? "SMART" : "SIMPLE";
            return st;
        }
        if (excessPvRuns(s, h, d, now)) {
            d.onExcessPv = true;
            st.level = 100;
            st.scheduleType = "EXCESS_PV";
            return st;
        }
        Window next = nextWindow(s, d.triggers, now);
        st.level = 0;
        if (next != null) {
            st.startTime = next.start;
            st.endTime = next.end;
            st.scheduleType = Boolean.TRUE.equals(next.trigger.smartSaver) ? "SMART" : "SIMPLE";
        } else if (Boolean.TRUE.equals(d.useExcessPV)) {
            st.scheduleType = "EXCESS_PV";
        }
        return st;
    }

    /**
     * Whether excess PV runs the device now: the site's excess is shared out in priority order
     * (the battery takes its charging power first when it is ahead), and the device runs when its
     * share covers its rated power and its daily excess-PV limit is not used up.
     */
    private boolean excessPvRuns(State.Site s, Home h, Device d, ZonedDateTime now) {
        if (!Boolean.TRUE.equals(d.useExcessPV)) {
            return false;
        }
        if (d.excessPVActiveDays != null && !d.excessPVActiveDays.isEmpty() && !d.excessPVActiveDays.contains(dayName(now))) {
            return false;
        }
        if (d.maxSolarDuration >= 0 && now.toLocalDate().equals(d.excessPvDay) && d.excessPvMinutes >= d.maxSolarDuration) {
            return false;
        }
        double left = excessW(s);
        Payloads.Now n = Payloads.now(state, s);
        for (long id : priorityOrder(s, h)) {
            if (s.battery != null && id == s.battery.deviceId) {
                left -= Math.max(0, n.storageW);
                continue;
            }
            Device other = h.device(id);
            if (other == d) {
                return left >= d.ratedPowerW;
            }
            if (other != null && Boolean.TRUE.equals(other.useExcessPV) && other.onExcessPv) {
                left -= other.ratedPowerW;
            }
            EvCharging.Charger c = h.charger(id);
            if (c != null && c.chargingOnExcess) {
                left -= c.lastPowerW;
            }
        }
        return false;
    }

    /** One load device as LoadControlElement JSON. */
    JsonObject deviceJson(State.Site s, Home h, Device d) {
        advance(s, h, d);
        Status st = status(s, h, d);
        JsonObject o = new JsonObject();
        o.addProperty("reporterId", d.reporterId);
        o.addProperty("serialNumber", d.serialNumber);
        o.addProperty("deviceStatus", "ACTIVE");
        o.addProperty("iconName", d.iconName);
        o.addProperty("name", d.name);
        o.addProperty("manufacturer", d.manufacturer);
        o.addProperty("model", d.model);
        o.addProperty("macAddress", d.macAddress);
        o.addProperty("swVersion", d.swVersion);
        o.addProperty("type", d.type);
        o.addProperty("lastUpdated", Payloads.dateTime(state.now(s).toLocalDateTime()));
        o.addProperty("totalEnergy", Payloads.round(d.energyWh, 0));
        if (d.useExcessPV != null) {
            o.add("excessPVConfiguration", excessPvConfig(d));
        }
        o.addProperty("isScenarioSupported", d.scenarioSupported);
        o.add("deviceTriggers", Http.GSON.toJsonTree(d.triggers));
        JsonObject config = new JsonObject();
        config.addProperty("deviceName", d.name);
        config.addProperty("iconName", d.iconName);
        config.addProperty("ratedPower", d.ratedPowerW);
        config.addProperty("minOnTime", d.minOnTime);
        config.addProperty("maxOnTime", d.maxOnTime);
        o.add("config", config);
        JsonObject status = new JsonObject();
        status.addProperty("level", st.level);
        status.addProperty("startTime", st.startTime);
        status.addProperty("endTime", st.endTime);
        status.addProperty("scheduleType", st.scheduleType);
        status.addProperty("activeTrigger", st.activeTrigger);
        if (d.hotWater != null) {
            status.addProperty("measuredTemperature", Payloads.round(d.tempC, 1));
        }
        status.addProperty("activePowerMeter", Math.round(power(d, st)));
        o.add("status", status);
        if (d.lastAction != null) {
            JsonObject op = new JsonObject();
            op.addProperty("status", "COMPLETED");
            op.addProperty("requestedAction", d.lastAction);
            o.add("remoteOpInfo", op);
        }
        return o;
    }

    static JsonObject excessPvConfig(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("useExcessPV", d.useExcessPV);
        JsonArray days = new JsonArray();
        for (String day : d.excessPVActiveDays == null ? DAYS : d.excessPVActiveDays) {
            days.add(day);
        }
        o.add("excessPVActiveDays", days);
        return o;
    }

    /** GET v1.0/sites/{siteId}/devices?lastupdatetime: LoadDeviceResponse. */
    JsonObject devices(Http.Req req, State.Site s) {
        need(req, s, VIEW);
        JsonObject o = new JsonObject();
        long nowMs = state.clock.millis();
        Home h = s.home;
        JsonArray devices = new JsonArray();
        JsonArray chargers = new JsonArray();
        if (h != null) {
            synchronized (h) {
                for (EvCharging.Charger c : h.chargers) {
                    chargers.add(EvCharging.chargerJson(this, state, s, h, c));
                }
                for (Device d : h.devices) {
                    devices.add(deviceJson(s, h, d));
                }
            }
        }
        o.add("devices", devices);
        JsonObject byType = new JsonObject();
        byType.add("EV_CHARGER", chargers);
        o.add("devicesByType", byType);
        JsonArray providers = new JsonArray();
        for (Provider p : state.seed.billingProviders) {
            JsonObject po = new JsonObject();
            po.addProperty("name", p.name);
            po.addProperty("uuid", p.uuid);
            providers.add(po);
        }
        o.add("billingProviders", providers);
        o.addProperty("globalCommunicationStatus", "ACTIVE");
        o.addProperty("updateRefreshRate", 15);
        o.addProperty("excessPvSupported", s.layout || s.peakPowerKw > 0);
        // The stamp is the time the answer last changed (leaving out the running meters).
        long stamp;
        if (h == null) {
            stamp = 0;
        } else {
            String digest = Http.GSON.toJson(withoutMeters(o.deepCopy()));
            synchronized (h) {
                if (!digest.equals(h.lastDigest)) {
                    h.lastDigest = digest;
                    h.lastDigestAt = nowMs;
                }
                stamp = h.lastDigestAt;
            }
        }
        o.addProperty("fieldLastUpdateTS", stamp);
        Long since = req.q("lastupdatetime") == null ? null : req.qLong("lastupdatetime", 0);
        boolean updated = since == null || since < stamp;
        o.addProperty("isUpdated", updated);
        if (!updated) {
            o.remove("devices");
            o.remove("devicesByType");
        }
        return o;
    }

    private static final Set<String> METERS = new LinkedHashSet<>(Arrays.asList("totalEnergy", "activePowerMeter",
            "measuredTemperature", "lastUpdated", "lastCommunicationTime", "sessionDuration", "sessionEnergy", "sessionDistance",
            "endDate"));

    private static JsonElement withoutMeters(JsonElement e) {
        if (e.isJsonObject()) {
            for (String k : METERS) {
                e.getAsJsonObject().remove(k);
            }
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                withoutMeters(en.getValue());
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                withoutMeters(x);
            }
        }
        return e;
    }

    /** Sets a device's (or charger's) activation: MANUAL level 0/100 with an optional timer (minutes), or AUTO. */
    String activate(State.Site s, Home h, long deviceId, String mode, Integer level, Integer duration) {
        long now = state.clock.millis();
        String m = mode == null ? "MANUAL" : mode.toUpperCase(Locale.ROOT);
        if (!"MANUAL".equals(m) && !"AUTO".equals(m)) {
            throw new Http.Fail(400, "mode must be MANUAL or AUTO");
        }
        int lv = level == null ? ("AUTO".equals(m) ? 0 : 100) : level;
        if (lv < 0 || lv > 100) {
            throw new Http.Fail(400, "level must be between 0 and 100");
        }
        if (duration != null && duration <= 0) {
            throw new Http.Fail(400, "duration must be positive");
        }
        Device d = h.device(deviceId);
        if (d != null) {
            advance(s, h, d);
            if ("AUTO".equals(m) && d.triggers.isEmpty() && !Boolean.TRUE.equals(d.useExcessPV)) {
                return "API_LoadControl_Schedule_No_Schedules_Defined";
            }
            if ("MANUAL".equals(m) && lv > 0 && duration != null && d.maxOnTime != null && d.maxOnTime > 0 && duration > d.maxOnTime) {
                return "API_LoadControl_Timer_Exceeds_Max_On_Time";
            }
            d.mode = m;
            d.level = "MANUAL".equals(m) ? (lv > 0 ? 100 : 0) : 0;
            d.manualStart = now;
            d.manualEnd = "MANUAL".equals(m) && lv > 0 && duration != null ? now + duration * 60_000L : null;
            d.lastAction = "MANUAL".equals(m) ? (lv > 0 ? "ON" : "OFF") : "AUTO";
            return null;
        }
        EvCharging.Charger c = h.charger(deviceId);
        if (c != null) {
            return EvCharging.activate(this, state, s, h, c, m, lv, duration);
        }
        throw new Http.Fail(404, "No device " + deviceId + " at site " + s.id);
    }

    // ---- excess-PV priorities ----

    /** Device ids (battery, load devices with an excess-PV setting, chargers) in priority order. */
    List<Long> priorityOrder(State.Site s, Home h) {
        List<Long> all = new ArrayList<>();
        List<Device> byPower = new ArrayList<>();
        for (Device d : h.devices) {
            if (d.useExcessPV != null) {
                byPower.add(d);
            }
        }
        if ("MANUAL".equals(h.excessPvMode)) {
            for (Long id : h.excessPvOrder) {
                if ((s.battery != null && id == s.battery.deviceId) || (h.device(id) != null && h.device(id).useExcessPV != null) || h.charger(id) != null) {
                    all.add(id);
                }
            }
        }
        // AUTO (and anything the manual order lacks): battery first, then the smallest loads, chargers last.
        if (s.battery != null && !all.contains(s.battery.deviceId)) {
            all.add(0, s.battery.deviceId);
        }
        byPower.sort(Comparator.comparingDouble(d -> d.ratedPowerW));
        for (Device d : byPower) {
            if (!all.contains(d.reporterId)) {
                all.add(d.reporterId);
            }
        }
        for (EvCharging.Charger c : h.chargers) {
            if (!all.contains(c.reporterId)) {
                all.add(c.reporterId);
            }
        }
        return all;
    }

    JsonObject priorities(State.Site s, Home h) {
        JsonObject o = new JsonObject();
        o.addProperty("mode", h.excessPvMode);
        JsonArray durations = new JsonArray();
        for (int m : new int[]{30, 60, 120, 180, 240, 360, -1}) {
            durations.add(m);
        }
        o.add("maxSolarDurations", durations);
        JsonArray list = new JsonArray();
        for (long id : priorityOrder(s, h)) {
            JsonObject p = new JsonObject();
            p.addProperty("deviceId", id);
            if (s.battery != null && id == s.battery.deviceId) {
                p.addProperty("type", "BATTERY");
                p.addProperty("serialNumber", s.battery.serialNumber);
                p.addProperty("iconName", "battery");
                p.addProperty("name", s.battery.name);
                p.addProperty("minChargePercent", s.battery.backupMinSoe);
                p.addProperty("maxChargePercent", 100);
                p.addProperty("targetChargePercent", 100);
                p.addProperty("excessPVEnabled", true);
            } else if (h.device(id) != null) {
                Device d = h.device(id);
                p.addProperty("type", "LOAD_DEVICE");
                p.addProperty("serialNumber", d.serialNumber);
                p.addProperty("iconName", d.iconName);
                p.addProperty("name", d.name);
                p.addProperty("excessPVEnabled", Boolean.TRUE.equals(d.useExcessPV));
                p.addProperty("maxSolarDuration", d.maxSolarDuration);
            } else {
                EvCharging.Charger c = h.charger(id);
                p.addProperty("type", c.type);
                p.addProperty("serialNumber", c.serialNumber);
                p.addProperty("iconName", "ev_charger");
                p.addProperty("name", c.name);
                p.addProperty("excessPVEnabled", c.excessPV != null && c.excessPV == -1);
                p.addProperty("maxSolarDuration", -1);
            }
            list.add(p);
        }
        o.add("devices", list);
        return o;
    }

    // ---- scenarios ----

    JsonObject scenarioJson(ScenarioDef sc) {
        return Http.GSON.toJsonTree(sc).getAsJsonObject();
    }

    /** Checks and normalises a scenario from the app; returns an error key or null. */
    static String checkScenario(Home h, ScenarioDef sc) {
        if (sc.scenarioName == null || sc.scenarioName.trim().isEmpty()) {
            return "API_Scenarios_Name_Missing";
        }
        sc.scenarioName = sc.scenarioName.trim();
        if (sc.operations == null) {
            sc.operations = new ArrayList<>();
        }
        for (Operation op : sc.operations) {
            Device d = h.device(op.deviceId);
            EvCharging.Charger c = h.charger(op.deviceId);
            if ((d == null || !d.scenarioSupported) && (c == null || !c.scenarioSupported)) {
                return "API_Scenarios_Device_Not_Supported";
            }
            if (op.mode == null) {
                op.mode = "MANUAL";
            }
        }
        return null;
    }

    // ---- icons ----

    JsonArray icons(Http.Req req, String folder) {
        List<String> names = state.seed.haIcons.get(folder);
        if (names == null) {
            throw new Http.Fail(404, "No icon folder " + folder);
        }
        JsonArray out = new JsonArray();
        for (String name : names) {
            JsonObject o = new JsonObject();
            o.addProperty("iconName", name);
            // The app puts the HA base URL (without its last "/") in front of this path.
            o.addProperty("iconURL", "/v1.0/resources/icons/" + folder + "/" + name + ".png");
            out.add(o);
        }
        return out;
    }

    /** Draws an icon: a round badge in a colour of the name with the name's initials. */
    static byte[] drawIcon(String name, int size) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float hue = (name.hashCode() & 0xffff) / 65535f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
        g.fillOval(1, 1, size - 2, size - 2);
        StringBuilder initials = new StringBuilder();
        for (String part : name.split("[_\\s-]+")) {
            if (!part.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 5));
        FontMetrics fm = g.getFontMetrics();
        String text = initials.toString();
        g.drawString(text, (size - fm.stringWidth(text)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- notification settings ----

    JsonObject notificationSettings(State.User u, State.Site s, Home h) {
        JsonObject o = HomeAutomationApi.validation(null);
        JsonArray features = new JsonArray();
        for (NotificationFeature f : state.seed.notificationFeatures) {
            if ("WEATHER_GUARD".equals(f.featureId) && s.battery == null) {
                continue;
            }
            if ("EV_CHARGING".equals(f.featureId) && h.chargers.isEmpty()) {
                continue;
            }
            JsonObject fo = new JsonObject();
            fo.addProperty("featureId", f.featureId);
            fo.addProperty("titleKey", f.titleKey);
            fo.addProperty("descriptionKey", f.descriptionKey);
            fo.addProperty("allowNotifications", h.notificationChoices.getOrDefault(u.id + "|" + f.featureId + "|", f.allowNotifications));
            JsonArray types = new JsonArray();
            for (NotificationType t : f.types) {
                JsonObject to = new JsonObject();
                to.addProperty("typeId", t.typeId);
                to.addProperty("titleKey", t.titleKey);
                to.addProperty("allowNotifications", h.notificationChoices.getOrDefault(u.id + "|" + f.featureId + "|" + t.typeId, t.allowNotifications));
                types.add(to);
            }
            fo.add("types", types);
            features.add(fo);
        }
        o.add("features", features);
        return o;
    }

    Http.Reply setNotification(State.User u, Home h, JsonObject body) {
        String featureId = str(body, "featureId");
        String typeId = str(body, "typeId");
        Boolean allow = bool(body, "allowNotifications");
        if (featureId == null || allow == null) {
            return failed(400, "Notification_Setting_Missing");
        }
        NotificationFeature feature = null;
        for (NotificationFeature f : state.seed.notificationFeatures) {
            if (f.featureId.equals(featureId)) {
                feature = f;
            }
        }
        if (feature == null) {
            return failed(404, "Notification_Feature_Not_Found");
        }
        if (typeId != null && !typeId.isEmpty()) {
            boolean known = false;
            for (NotificationType t : feature.types) {
                known |= t.typeId.equals(typeId);
            }
            if (!known) {
                return failed(404, "Notification_Type_Not_Found");
            }
        }
        h.notificationChoices.put(u.id + "|" + featureId + "|" + (typeId == null ? "" : typeId), allow);
        return Http.Reply.json(result(null));
    }

    // ---- routes ----

    void register(Http.Routes r) {
        r.get("v1.0/sites/{siteId}/userPermissions", req -> {
            State.Site s = site(req);
            JsonObject o = new JsonObject();
            o.addProperty("status", "PASSED");
            o.add("permissions", Http.GSON.toJsonTree(permissions(req.user(), s)));
            o.add("errorMessages", new JsonArray());
            o.add("warningMessages", new JsonArray());
            return Http.Reply.json(o);
        });
        r.get("v1.0/sites/{siteId}/accessLevel", req -> {
            State.Site s = site(req);
            String userType = req.q("userType", "INSTALLER");
            if (!"INSTALLER".equalsIgnoreCase(userType)) {
                throw new Http.Fail(400, "Unknown userType " + userType);
            }
            JsonObject o = new JsonObject();
            o.addProperty("accessLevel", home(s).installerAccessLevel);
            return Http.Reply.json(o);
        });
        r.put("v1.0/sites/{siteId}/updateAccessLevel", req -> {
            State.Site s = site(req, "ConfigureSiteHomeAutomationAccessLevel");
            String level = str(req.json(), "accessLevel");
            if (level == null || !Arrays.asList("NONE", "VIEW", "CONTROL").contains(level.toUpperCase(Locale.ROOT))) {
                throw new Http.Fail(400, "accessLevel must be NONE, VIEW or CONTROL");
            }
            home(s).installerAccessLevel = level.toUpperCase(Locale.ROOT);
            return Http.Reply.ok();
        });
        r.get("v1.0/sites/{siteId}/devices", req -> Http.Reply.json(devices(req, site(req))));
        r.put("v1.0/{siteId}/devices/{deviceId}/activationState", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            JsonObject b = req.json();
            String error;
            synchronized (h) {
                error = activate(s, h, req.varLong("deviceId"), str(b, "mode"), integer(b, "level"), integer(b, "duration"));
            }
            return error == null ? Http.Reply.json(result(null)) : failed(200, error);
        });
        r.put("v1.0/{siteId}/devices/{deviceId}/settings", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            JsonObject b = req.json();
            synchronized (h) {
                Device d = h.device(req.varLong("deviceId"));
                if (d == null) {
                    throw new Http.Fail(404, "No device " + req.var("deviceId"));
                }
                String name = str(b, "deviceName");
                if (name != null) {
                    name = name.trim();
                    if (name.isEmpty() || name.length() > 40) {
                        return failed(200, "API_LoadControl_Device_Name_Invalid");
                    }
                }
                String icon = str(b, "iconName");
                if (icon != null && !state.seed.haIcons.getOrDefault("DEVICES_IMAGES", new ArrayList<>()).contains(icon)) {
                    return failed(200, "API_LoadControl_Device_Icon_Invalid");
                }
                Integer minOn = integer(b, "minOnTime");
                Integer maxOn = integer(b, "maxOnTime");
                Integer min = minOn != null ? minOn : d.minOnTime;
                Integer max = maxOn != null ? maxOn : d.maxOnTime;
                if (min != null && max != null && max > 0 && min > max) {
                    return failed(200, "API_LoadControl_Device_Min_Max_On_Time_Invalid");
                }
                JsonElement rated = b.get("ratedPower");
                if (rated != null && !rated.isJsonNull() && rated.getAsDouble() <= 0) {
                    return failed(200, "API_LoadControl_Device_Rated_Power_Invalid");
                }
                advance(s, h, d);
                if (name != null) {
                    d.name = name;
                }
                if (icon != null) {
                    d.iconName = icon;
                }
                if (rated != null && !rated.isJsonNull()) {
                    d.ratedPowerW = rated.getAsDouble();
                }
                d.minOnTime = min;
                d.maxOnTime = max;
            }
            return Http.Reply.json(result(null));
        });
        r.put("v1.0/{siteId}/devices/{deviceId}/excessPVConfiguration", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            JsonObject b = req.json();
            long id = req.varLong("deviceId");
            synchronized (h) {
                Device d = h.device(id);
                if (d != null) {
                    Boolean use = bool(b, "useExcessPV");
                    if (use == null) {
                        return failed(400, "API_LoadControl_Excess_PV_Missing");
                    }
                    advance(s, h, d);
                    d.useExcessPV = use;
                    JsonElement days = b.get("excessPVActiveDays");
                    if (days != null && days.isJsonArray()) {
                        List<String> list = new ArrayList<>();
                        for (JsonElement e : days.getAsJsonArray()) {
                            String day = e.getAsString().toUpperCase(Locale.ROOT);
                            if (!DAYS.contains(day)) {
                                return failed(400, "API_LoadControl_Excess_PV_Day_Invalid");
                            }
                            list.add(day);
                        }
                        d.excessPVActiveDays = list;
                    }
                    return Http.Reply.json(result(null));
                }
                EvCharging.Charger c = h.charger(id);
                if (c != null) {
                    return Http.Reply.json(EvCharging.setExcessPv(this, state, s, h, c, b));
                }
            }
            throw new Http.Fail(404, "No device " + id + " at site " + s.id);
        });
        r.put("v1.0/{siteId}/devices/{deviceId}/schedulerTriggers", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            JsonObject b = req.json();
            long id = req.varLong("deviceId");
            List<Trigger> triggers = new ArrayList<>();
            JsonElement list = b.get("triggers");
            if (list == null || !list.isJsonArray()) {
                return failed(400, "API_LoadControl_Schedule_Triggers_Missing");
            }
            synchronized (h) {
                for (JsonElement e : list.getAsJsonArray()) {
                    Trigger t = Http.GSON.fromJson(e, Trigger.class);
                    String error = checkTrigger(t);
                    if (error != null) {
                        return failed(200, error);
                    }
                    if (t.triggerId == null || t.triggerId <= 0) {
                        t.triggerId = h.newId();
                    }
                    triggers.add(t);
                }
                Device d = h.device(id);
                if (d != null) {
                    advance(s, h, d);
                    d.triggers = triggers;
                    return Http.Reply.json(result(null));
                }
                EvCharging.Charger c = h.charger(id);
                if (c != null) {
                    return Http.Reply.json(EvCharging.setTriggers(this, state, s, h, c, triggers, str(b, "mode")));
                }
            }
            throw new Http.Fail(404, "No device " + id + " at site " + s.id);
        });
        r.get("v1.0/sites/{siteId}/excessPvPriorities", req -> {
            State.Site s = site(req, VIEW);
            Home h = home(s);
            synchronized (h) {
                return Http.Reply.json(priorities(s, h));
            }
        });
        r.put("v1.0/sites/{siteId}/excessPvPriorities", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            JsonObject b = req.json();
            String mode = str(b, "mode");
            JsonObject o = new JsonObject();
            if (mode == null || !("AUTO".equalsIgnoreCase(mode) || "MANUAL".equalsIgnoreCase(mode))) {
                o.addProperty("status", "FAILED");
                return Http.Reply.json(o);
            }
            synchronized (h) {
                List<Long> known = priorityOrder(s, h);
                List<Long> order = new ArrayList<>();
                JsonElement ids = b.get("devices");
                if (ids != null && ids.isJsonArray()) {
                    for (JsonElement e : ids.getAsJsonArray()) {
                        long id = e.getAsLong();
                        if (!known.contains(id) || order.contains(id)) {
                            o.addProperty("status", "FAILED");
                            return Http.Reply.json(o);
                        }
                        order.add(id);
                    }
                }
                h.excessPvMode = mode.toUpperCase(Locale.ROOT);
                if ("MANUAL".equals(h.excessPvMode)) {
                    h.excessPvOrder = order;
                }
            }
            o.addProperty("status", "PASSED");
            return Http.Reply.json(o);
        });
        r.get("v1.0/resources/icons/", req -> Http.Reply.json(icons(req, req.q("path", "DEVICES_IMAGES"))));
        // Icon images are loaded by the image loader, which sends no session.
        r.open("GET", "v1.0/resources/icons/{folder}/{file}", req -> {
            String file = req.var("file");
            List<String> names = state.seed.haIcons.get(req.var("folder"));
            String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
            if (names == null || !names.contains(name)) {
                return Http.Reply.status(404, "No icon " + file);
            }
            return new Http.Reply(200, "image/png", drawIcon(name, 96));
        });
        r.get("v1.0/sites/{siteId}/scenarios", req -> {
            State.Site s = site(req, VIEW);
            Home h = home(s);
            JsonObject o = HomeAutomationApi.validation(null);
            JsonArray list = new JsonArray();
            synchronized (h) {
                for (ScenarioDef sc : h.scenarios) {
                    list.add(scenarioJson(sc));
                }
            }
            o.add("scenarios", list);
            return Http.Reply.json(o);
        });
        r.put("v1.0/sites/{siteId}/scenario", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            JsonObject b = req.json();
            if (!b.has("iconName") && b.has("scenarioIcon")) {
                b.add("iconName", b.get("scenarioIcon"));
            }
            ScenarioDef sc = Http.GSON.fromJson(b, ScenarioDef.class);
            synchronized (h) {
                ScenarioDef existing = null;
                if (sc.scenarioId != null && !sc.scenarioId.isEmpty()) {
                    for (ScenarioDef x : h.scenarios) {
                        if (x.scenarioId.equals(sc.scenarioId)) {
                            existing = x;
                        }
                    }
                    if (existing == null) {
                        return failed(404, "API_Scenarios_Not_Found");
                    }
                } else {
                    sc.scenarioId = null;
                }
                String error = checkScenario(h, sc);
                if (error != null) {
                    return failed(200, error);
                }
                if (existing != null) {
                    existing.scenarioName = sc.scenarioName;
                    existing.iconName = sc.iconName;
                    existing.operations = sc.operations;
                } else {
                    sc.scenarioId = String.valueOf(h.newId());
                    h.scenarios.add(sc);
                }
                JsonObject o = result(null);
                o.addProperty("id", existing != null ? existing.scenarioId : sc.scenarioId);
                return Http.Reply.json(o);
            }
        });
        r.put("v1.0/sites/{siteId}/scenario/{scenarioId}", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            synchronized (h) {
                ScenarioDef sc = null;
                for (ScenarioDef x : h.scenarios) {
                    if (x.scenarioId.equals(req.var("scenarioId"))) {
                        sc = x;
                    }
                }
                if (sc == null) {
                    return failed(404, "API_Scenarios_Not_Found");
                }
                // Every operation is applied like the device's own activation command.
                for (Operation op : sc.operations) {
                    String error = activate(s, h, op.deviceId, op.mode, op.level, op.level > 0 ? op.duration : null);
                    if (error != null) {
                        return failed(200, error);
                    }
                }
            }
            return Http.Reply.json(result(null));
        });
        r.delete("v1.0/sites/{siteId}/scenario/{scenarioId}", req -> {
            State.Site s = site(req, MANAGE);
            Home h = home(s);
            boolean removed;
            synchronized (h) {
                removed = h.scenarios.removeIf(x -> x.scenarioId.equals(req.var("scenarioId")));
            }
            return removed ? Http.Reply.json(result(null)) : failed(404, "API_Scenarios_Not_Found");
        });
        r.get("v1.0/notification/{siteId}/user/settings", req -> {
            State.Site s = site(req);
            Home h = home(s);
            synchronized (h) {
                return Http.Reply.json(notificationSettings(req.user(), s, h));
            }
        });
        r.put("v1.0/notification/{siteId}/user/settings", req -> {
            State.Site s = site(req);
            Home h = home(s);
            synchronized (h) {
                return setNotification(req.user(), h, req.json());
            }
        });
        r.post("v1.0/sites/{siteId}/alert/{alertId}/{alertSource}/weather-guard/{action}", req -> {
            State.Site s = site(req);
            State.Battery b = s.battery;
            if (b == null) {
                return failed(404, "Weather_Guard_No_Storage");
            }
            String action = req.var("action");
            if (!"ACTIVATE".equals(action) && !"CANCEL".equals(action)) {
                throw new Http.Fail(404, "Unknown weather guard action " + action);
            }
            synchronized (b) {
                if ("ACTIVATE".equals(action)) {
                    if (!"AVAILABLE".equals(b.weatherGuardStatus) || !"ENABLED".equals(b.weatherGuardConfiguration)) {
                        return failed(409, "Weather_Guard_Not_Enabled");
                    }
                    b.weatherGuardAlerts.put(req.var("alertSource") + "/" + req.var("alertId"), state.clock.millis());
                } else if (b.weatherGuardAlerts.remove(req.var("alertSource") + "/" + req.var("alertId")) == null) {
                    return failed(404, "Weather_Guard_Alert_Not_Active");
                }
            }
            return Http.Reply.json(result(null));
        });
        new EvCharging(state, this).register(r);
    }

    /** Checks a schedule; returns an error key or null. Days are upper-cased. */
    static String checkTrigger(Trigger t) {
        boolean smart = Boolean.TRUE.equals(t.smartSaver);
        if (t.endTime == null || t.endTime < 0 || t.endTime > 24 * 60) {
            return "API_LoadControl_Schedule_End_Time_Invalid";
        }
        if (!smart) {
            if (t.startTime == null || t.startTime < 0 || t.startTime >= 24 * 60) {
                return "API_LoadControl_Schedule_Start_Time_Invalid";
            }
            if (t.startTime.equals(t.endTime)) {
                return "API_LoadControl_Schedule_Start_Equals_End";
            }
        } else {
            Integer need = t.minOnDuration != null ? t.minOnDuration : t.maxOnDuration;
            if (need == null || need <= 0 || need > 24 * 60) {
                return "API_LoadControl_Schedule_Duration_Invalid";
            }
        }
        if (t.scheduledDays != null) {
            List<String> days = new ArrayList<>();
            for (String d : t.scheduledDays) {
                String day = d.toUpperCase(Locale.ROOT);
                if (!DAYS.contains(day)) {
                    return "API_LoadControl_Schedule_Day_Invalid";
                }
                days.add(day);
            }
            t.scheduledDays = days;
        }
        if (t.enable == null) {
            t.enable = true;
        }
        return null;
    }
}
