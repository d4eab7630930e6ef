/*
 * Stand-in for the vendor's servers, which can't be had: the home-automation API's EV part (EV
 * chargers with their charging state, sessions, schedules and excess-PV use, the site's cars and
 * the vehicle catalogue, charging history, expense reports as PDF, billing accounts, providers and
 * per-charger billing settings). Computed from the site's in-memory home state (seeded from
 * seed.json) and the site's measurements; commands change it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** EV chargers, cars, charging history and billing of the home-automation API. */
final class EvCharging {

    // ---- seed types ----

    /** An EV charger (SelreRo on the wire). */
    static final class Charger {
        long reporterId;
        String serialNumber;
        String name;
        String manufacturer;
        String model;
        String type = "EV_CHARGER";
        double maxPowerW = 7400;
        boolean carPluggedIn;
        /** Energy the plugged-in car still takes until it is full, Wh (at the server's start). */
        double carNeedWh = 30000;
        /** siteApplianceUUID of the car connected to the charger, or null. */
        String connectedCarUUID;
        /** -1: charge on excess PV, -2: not. */
        Integer excessPV = -2;
        /** MANUAL or AUTO (schedules and excess PV). */
        String mode = "MANUAL";
        int level;
        /** NONE (not yet activated), ACTIVE or FAIL. */
        String activationState = "ACTIVE";
        boolean scenarioSupported = true;
        List<SmartHome.Trigger> triggers = new ArrayList<>();
        BillingSettings billingSettings = new BillingSettings();
        List<SessionSeed> sessions = new ArrayList<>();

        // runtime
        transient List<Session> history;
        transient Session active;
        transient long advancedAt;
        transient double needWh;
        transient boolean chargingOnExcess;
        transient boolean chargingOnSchedule;
        transient double lastPowerW;
        transient Long manualEnd;
        transient Long activationStartedAt;

        void init() {
            if (triggers == null) {
                triggers = new ArrayList<>();
            }
            if (billingSettings == null) {
                billingSettings = new BillingSettings();
            }
            history = new ArrayList<>();
            needWh = carNeedWh;
        }
    }

    static final class BillingSettings {
        boolean enabledSessionBilling;
        String siteBillingAccountUUID;
        /** ALL, SELECTED or NONE. */
        String sessionBillingType = "NONE";
    }

    /** A past charging session of the seed, relative to the server's first use of the charger. */
    static final class SessionSeed {
        int daysAgo;
        /** Local start time at the site, HH:mm. */
        String start = "18:00";
        int durationMinutes;
        double energyWh;
        /** Share of the energy that came from the site's PV (0..1). */
        double solarShare;
        String carUUID;
        String billingAccountUUID;
    }

    static final class Session {
        long start;
        long end;
        double energyWh;
        double solarWh;
        String carUUID;
        String billingUUID;
    }

    /** A car of the site (Appliance on the wire). */
    static final class Car {
        String siteApplianceUUID;
        /** Catalogue id (GLOBAL) or inventory model id (LOCAL). */
        String id;
        String alias;
        String manufacturer;
        Integer manufacturerYear;
        String model;
        /** Miles per Wh. */
        Float energyDistance;
        String licensePlate;
        String origin = "GLOBAL";
    }

    static final class BillingAccountDef {
        String siteBillingAccountUUID;
        String billingProviderUUID;
        String billingAccountName;
        String cardId;
    }

    static final String[] COLORS = {"#2E86DE", "#F39C12", "#27AE60", "#8E44AD", "#C0392B", "#16A085"};

    private final State state;
    private final SmartHome home;

    EvCharging(State state, SmartHome home) {
        this.state = state;
        this.home = home;
    }

    // ---- charging ----

    /** What the charger does now: power W, and whether by excess PV or schedule. */
    private static double wantedPower(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c) {
        c.chargingOnExcess = false;
        c.chargingOnSchedule = false;
        if (!c.carPluggedIn || c.needWh <= 0 || !"ACTIVE".equals(c.activationState)) {
            return 0;
        }
        if ("MANUAL".equals(c.mode)) {
            return c.level > 0 ? c.maxPowerW : 0;
        }
        if (SmartHome.activeWindow(s, c.triggers, state.now(s)) != null) {
            c.chargingOnSchedule = true;
            return c.maxPowerW;
        }
        if (c.excessPV != null && c.excessPV == -1) {
            // What the devices ahead of the charger leave of the excess; 1.4 kW is the least a charger runs on.
            double left = sh.excessW(s);
            Payloads.Now n = Payloads.now(state, s);
            for (long id : sh.priorityOrder(s, h)) {
                if (id == c.reporterId) {
                    break;
                }
                if (s.battery != null && id == s.battery.deviceId) {
                    left -= Math.max(0, n.storageW);
                }
                SmartHome.Device d = h.device(id);
                if (d != null && d.onExcessPv) {
                    left -= d.ratedPowerW;
                }
            }
            if (left >= 1400) {
                c.chargingOnExcess = true;
                return Math.min(c.maxPowerW, left);
            }
        }
        return 0;
    }

    /** Brings the charger up to now: seed sessions, charged energy, session start and end, timer end. */
    static void advance(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c) {
        long now = state.clock.millis();
        if (c.advancedAt == 0) {
            LocalDate today = state.now(s).toLocalDate();
            for (SessionSeed seed : c.sessions) {
                Session x = new Session();
                x.start = LocalDate.from(today).minusDays(seed.daysAgo).atTime(LocalTime.parse(seed.start))
                        .atZone(s.zone()).toInstant().toEpochMilli();
                x.end = x.start + seed.durationMinutes * 60_000L;
                if (x.end > now) {
                    continue;
                }
                x.energyWh = seed.energyWh;
                x.solarWh = seed.energyWh * seed.solarShare;
                x.carUUID = seed.carUUID;
                x.billingUUID = seed.billingAccountUUID;
                c.history.add(x);
            }
            c.history.sort(Comparator.comparingLong(x -> x.start));
            c.advancedAt = now;
            update(sh, state, s, h, c, now);
            return;
        }
        double hours = Math.max(0, now - c.advancedAt) / 3_600_000.0;
        Long stoppedAt = null;
        if (c.active != null && c.lastPowerW > 0) {
            // Charging since the last look, until the car was full, the schedule window or the manual timer ended.
            double chargeHours = Math.min(hours, c.needWh / c.lastPowerW);
            if (c.chargingOnSchedule) {
                SmartHome.Window w = SmartHome.activeWindow(s, c.triggers, java.time.Instant.ofEpochMilli(c.advancedAt).atZone(s.zone()));
                if (w != null) {
                    chargeHours = Math.min(chargeHours, Math.max(0, w.end - c.advancedAt) / 3_600_000.0);
                }
            }
            if ("MANUAL".equals(c.mode) && c.manualEnd != null) {
                chargeHours = Math.min(chargeHours, Math.max(0, c.manualEnd - c.advancedAt) / 3_600_000.0);
            }
            double wh = Math.min(c.needWh, c.lastPowerW * chargeHours);
            c.active.energyWh += wh;
            c.needWh -= wh;
            double solar = Math.min(c.lastPowerW, sh.excessW(s) + (c.chargingOnExcess ? c.lastPowerW : 0));
            c.active.solarWh += Math.min(wh, solar * chargeHours);
            if (chargeHours < hours) {
                stoppedAt = c.advancedAt + Math.round(chargeHours * 3_600_000.0);
            }
        }
        if ("MANUAL".equals(c.mode) && c.level > 0 && c.manualEnd != null && now >= c.manualEnd) {
            c.level = 0;
            c.manualEnd = null;
        }
        c.advancedAt = now;
        update(sh, state, s, h, c, now);
        if (stoppedAt != null && !c.history.isEmpty() && c.history.get(c.history.size() - 1).end == now) {
            // The session that just ended ended when the charging stopped.
            c.history.get(c.history.size() - 1).end = stoppedAt;
        }
    }

    /** Starts or ends the session as the charger starts or stops charging. */
    private static void update(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c, long now) {
        double p = wantedPower(sh, state, s, h, c);
        if (p > 0 && c.active == null) {
            Session x = new Session();
            x.start = now;
            x.carUUID = c.connectedCarUUID;
            if (c.billingSettings.enabledSessionBilling && "ALL".equals(c.billingSettings.sessionBillingType)) {
                x.billingUUID = c.billingSettings.siteBillingAccountUUID;
            }
            c.active = x;
        } else if (p <= 0 && c.active != null) {
            c.active.end = now;
            c.history.add(c.active);
            c.active = null;
        }
        c.lastPowerW = p;
    }

    static String activate(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c, String mode, int level, Integer duration) {
        advance(sh, state, s, h, c);
        if (!"ACTIVE".equals(c.activationState)) {
            return "API_SelreRo_Charger_Not_Activated";
        }
        if ("MANUAL".equals(mode) && level > 0 && !c.carPluggedIn) {
            return "API_SelreRo_Car_Not_Connected";
        }
        c.mode = mode;
        c.level = "MANUAL".equals(mode) && level > 0 ? 100 : 0;
        c.manualEnd = "MANUAL".equals(mode) && level > 0 && duration != null ? state.clock.millis() + duration * 60_000L : null;
        update(sh, state, s, h, c, state.clock.millis());
        return null;
    }

    static JsonObject setExcessPv(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c, JsonObject b) {
        Boolean use = SmartHome.bool(b, "useExcessPV");
        if (use == null) {
            throw new Http.Fail(400, "useExcessPV missing");
        }
        advance(sh, state, s, h, c);
        c.excessPV = use ? -1 : -2;
        String mode = SmartHome.str(b, "mode");
        if (mode != null) {
            mode = mode.toUpperCase(Locale.ROOT);
            if (!"AUTO".equals(mode) && !"MANUAL".equals(mode)) {
                throw new Http.Fail(400, "mode must be AUTO or MANUAL");
            }
            c.mode = mode;
            if ("AUTO".equals(mode)) {
                c.level = 0;
            }
        }
        update(sh, state, s, h, c, state.clock.millis());
        return SmartHome.result(null);
    }

    static JsonObject setTriggers(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c, List<SmartHome.Trigger> triggers, String mode) {
        advance(sh, state, s, h, c);
        c.triggers = triggers;
        if (mode != null) {
            mode = mode.toUpperCase(Locale.ROOT);
            if (!"AUTO".equals(mode) && !"MANUAL".equals(mode)) {
                throw new Http.Fail(400, "mode must be AUTO or MANUAL");
            }
            c.mode = mode;
            if ("AUTO".equals(mode)) {
                c.level = 0;
            }
        }
        update(sh, state, s, h, c, state.clock.millis());
        return SmartHome.result(null);
    }

    // ---- JSON ----

    static Car car(SmartHome.Home h, String uuid) {
        if (uuid == null) {
            return null;
        }
        for (Car car : h.cars) {
            if (uuid.equals(car.siteApplianceUUID)) {
                return car;
            }
        }
        return null;
    }

    static BillingAccountDef account(SmartHome.Home h, String uuid) {
        if (uuid == null) {
            return null;
        }
        for (BillingAccountDef a : h.billingAccounts) {
            if (uuid.equals(a.siteBillingAccountUUID)) {
                return a;
            }
        }
        return null;
    }

    static JsonObject carJson(Car car) {
        return Http.GSON.toJsonTree(car).getAsJsonObject();
    }

    static String solarUsage(Session x) {
        if (x.energyWh <= 0) {
            return "NONE";
        }
        double share = x.solarWh / x.energyWh;
        return share >= 0.9 ? "SOLAR_POWERED" : share >= 0.5 ? "MOSTLY_SOLAR" : "NONE";
    }

    /** Miles driven on a session's energy with its car, or -1 when the car is unknown. */
    static double distance(SmartHome.Home h, Session x) {
        Car car = car(h, x.carUUID);
        return car == null || car.energyDistance == null ? -1 : x.energyWh * car.energyDistance;
    }

    /** One charger as SelreRo JSON. */
    static JsonObject chargerJson(SmartHome sh, State state, State.Site s, SmartHome.Home h, Charger c) {
        advance(sh, state, s, h, c);
        long now = state.clock.millis();
        boolean charging = c.lastPowerW > 0;
        JsonObject o = new JsonObject();
        o.addProperty("reporterId", c.reporterId);
        o.addProperty("isScenarioSupported", c.scenarioSupported);
        o.addProperty("serialNumber", c.serialNumber);
        o.addProperty("name", c.name);
        o.addProperty("manufacturer", c.manufacturer);
        o.addProperty("model", c.model);
        o.addProperty("type", c.type);
        o.addProperty("connectionStatus", !c.carPluggedIn ? "DISCONNECTED" : charging ? "CHARGING" : "CONNECTED");
        o.addProperty("connectionSubStatus", !charging ? "NONE" : c.chargingOnExcess ? "EXCESS_PV"
                : c.chargingOnSchedule ? "SCHEDULE_CHARGE" : "CHARGING");
        o.add("actionOperationDetails", new JsonArray());
        o.addProperty("chargerStatus", charging ? "CHARGING" : "IDLE");
        Session shown = c.active != null ? c.active : c.history.isEmpty() ? null : c.history.get(c.history.size() - 1);
        o.addProperty("sessionActive", c.active != null);
        if (shown != null) {
            long end = c.active != null ? now : shown.end;
            o.addProperty("sessionStartTime", shown.start);
            o.addProperty("sessionDuration", (int) ((end - shown.start) / 1000));
            o.addProperty("sessionEnergy", Payloads.round(shown.energyWh, 0));
            o.addProperty("sessionSolarUsage", solarUsage(shown));
            double miles = distance(h, shown);
            if (miles >= 0) {
                o.addProperty("sessionDistance", Payloads.round(miles, 1));
            }
        }
        boolean activating = c.activationStartedAt != null && now - c.activationStartedAt < 5000;
        o.addProperty("activationState", activating ? "INPROGRESS" : c.activationState);
        JsonObject span = new JsonObject();
        Long first = c.history.isEmpty() ? (c.active == null ? null : c.active.start) : c.history.get(0).start;
        span.addProperty("startDate", first == null ? now : first);
        span.addProperty("endDate", now);
        o.add("chargingHistoryTimespan", span);
        if ("AUTO".equals(c.mode)) {
            if (c.chargingOnSchedule) {
                o.addProperty("scheduleTitle", "SCHEDULED_CHARGE");
            } else if (SmartHome.nextWindow(s, c.triggers, state.now(s)) != null) {
                o.addProperty("scheduleTitle", "NEXT_SCHEDULED_CHARGE");
            }
        }
        o.add("chargerStatusSubTitle", new JsonArray());
        o.add("scheduleInfo", new JsonObject());
        o.add("deviceTriggers", Http.GSON.toJsonTree(c.triggers));
        o.addProperty("reconnectInterval", 30);
        o.addProperty("excessPV", c.excessPV);
        Car car = car(h, c.connectedCarUUID);
        if (car != null) {
            o.add("applianceData", carJson(car));
        }
        if (first != null) {
            o.addProperty("firstSessionStartTime", first);
        }
        o.addProperty("communicationStatus", "ACTIVE");
        o.addProperty("lastCommunicationTime", now);
        o.add("billingSettings", Http.GSON.toJsonTree(c.billingSettings));
        if (c.active != null) {
            o.addProperty("currentSessionBillingAccount", c.active.billingUUID);
        }
        if (!c.history.isEmpty()) {
            Session last = c.history.get(c.history.size() - 1);
            BillingAccountDef a = account(h, last.billingUUID);
            o.addProperty("latestSessionBillingAccount", last.billingUUID);
            o.addProperty("latestSessionBillingAccountName", a == null ? null : a.billingAccountName);
        }
        return o;
    }

    // ---- history ----

    /** Sessions (past and running) starting within [from, to]. */
    private static List<Session> sessions(State state, Charger c, long from, long to) {
        List<Session> out = new ArrayList<>();
        for (Session x : c.history) {
            if (x.start >= from && x.start <= to) {
                out.add(x);
            }
        }
        if (c.active != null && c.active.start >= from && c.active.start <= to) {
            Session running = new Session();
            running.start = c.active.start;
            running.end = state.clock.millis();
            running.energyWh = c.active.energyWh;
            running.solarWh = c.active.solarWh;
            running.carUUID = c.active.carUUID;
            running.billingUUID = c.active.billingUUID;
            out.add(running);
        }
        return out;
    }

    JsonObject history(State.Site s, SmartHome.Home h, Charger c, long from, long to, String range) {
        ZoneId zone = java.time.ZoneOffset.UTC; // the app asks for whole GMT days
        boolean byMonth = "YEAR".equals(range);
        if (!byMonth && !"WEEK".equals(range) && !"MONTH".equals(range)) {
            throw new Http.Fail(400, "timeRange must be WEEK, MONTH or YEAR");
        }
        List<Session> list = sessions(state, c, from, to);
        JsonArray sessionsJson = new JsonArray();
        Map<String, List<Session>> byCar = new LinkedHashMap<>();
        for (Session x : list) {
            JsonObject o = new JsonObject();
            o.addProperty("date", x.start);
            o.addProperty("duration", (int) ((x.end - x.start) / 1000));
            o.addProperty("energy", Payloads.round(x.energyWh, 0));
            o.addProperty("distance", Payloads.round(distance(h, x), 1));
            o.addProperty("siteApplianceUUID", x.carUUID);
            o.addProperty("siteBillingAccountUUID", x.billingUUID);
            BillingAccountDef a = account(h, x.billingUUID);
            o.addProperty("siteBillingAccountName", a == null ? null : a.billingAccountName);
            sessionsJson.add(o);
            if (car(h, x.carUUID) != null) {
                byCar.computeIfAbsent(x.carUUID, k -> new ArrayList<>()).add(x);
            }
        }
        // Periods: each day of the range (week, month) or each month (year).
        List<Long> periods = new ArrayList<>();
        LocalDate first = java.time.Instant.ofEpochMilli(from).atZone(zone).toLocalDate();
        LocalDate last = java.time.Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
        if (byMonth) {
            first = first.withDayOfMonth(1);
        }
        for (LocalDate d = first; !d.isAfter(last); d = byMonth ? d.plusMonths(1) : d.plusDays(1)) {
            periods.add(d.atStartOfDay(zone).toInstant().toEpochMilli());
        }
        JsonArray details = new JsonArray();
        int index = 0;
        for (Car car : h.cars) {
            List<Session> carSessions = byCar.get(car.siteApplianceUUID);
            if (carSessions == null) {
                continue;
            }
            JsonObject d = new JsonObject();
            d.addProperty("applianceId", car.id);
            d.addProperty("siteApplianceUUID", car.siteApplianceUUID);
            d.addProperty("name", car.alias != null && !car.alias.isEmpty() ? car.alias : car.manufacturer + " " + car.model);
            d.addProperty("color", COLORS[index++ % COLORS.length]);
            JsonObject stats = new JsonObject();
            stats.add("Energy", statistics(h, carSessions, periods, zone, byMonth, false));
            stats.add("Distance", statistics(h, carSessions, periods, zone, byMonth, true));
            d.add("applianceStatistics", stats);
            details.add(d);
        }
        JsonObject o = new JsonObject();
        o.add("applianceSessions", sessionsJson);
        o.add("applianceDetails", details);
        return o;
    }

    private static JsonObject statistics(SmartHome.Home h, List<Session> list, List<Long> periods, ZoneId zone, boolean byMonth, boolean distance) {
        double[] totals = new double[periods.size()];
        for (Session x : list) {
            double v = distance ? Math.max(0, distance(h, x)) : x.energyWh;
            for (int i = periods.size() - 1; i >= 0; i--) {
                if (x.start >= periods.get(i)) {
                    totals[i] += v;
                    break;
                }
            }
        }
        double min = Double.MAX_VALUE;
        double max = 0;
        double sum = 0;
        JsonArray periodic = new JsonArray();
        for (int i = 0; i < totals.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("temporalUnit", periods.get(i));
            p.addProperty("totalValue", Payloads.round(totals[i], 2));
            periodic.add(p);
            min = Math.min(min, totals[i]);
            max = Math.max(max, totals[i]);
            sum += totals[i];
        }
        JsonObject o = new JsonObject();
        o.addProperty("minimumValue", Payloads.round(totals.length == 0 ? 0 : min, 2));
        o.addProperty("maximumValue", Payloads.round(max, 2));
        o.addProperty("averageValue", Payloads.round(totals.length == 0 ? 0 : sum / totals.length, 2));
        o.addProperty("totalValue", Payloads.round(sum, 2));
        o.add("appliancePeriodicStatistics", periodic);
        return o;
    }

    // ---- expense report ----

    /** A PDF listing the billed sessions of the range with their energy and cost, per billing account. */
    byte[] expenseReport(State.Site s, SmartHome.Home h, Charger c, List<Session> billed, long from, long to, String locale) {
        ZoneId zone = s.zone();
        Locale loc = locale == null ? Locale.US : Locale.forLanguageTag(locale.replace('_', '-'));
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd", loc);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", loc);
        List<String> lines = new ArrayList<>();
        lines.add("EV charging expense report");
        lines.add("Site: " + s.name + "   Charger: " + c.name + " (" + c.serialNumber + ")");
        lines.add("Period: " + day.format(java.time.Instant.ofEpochMilli(from).atZone(java.time.ZoneOffset.UTC)) + " to "
                + day.format(java.time.Instant.ofEpochMilli(to).atZone(java.time.ZoneOffset.UTC)));
        lines.add("Energy price: " + s.energyPrice + " " + (s.currency == null ? "" : s.currency) + " per kWh");
        lines.add("");
        Map<String, List<Session>> byAccount = new LinkedHashMap<>();
        for (Session x : billed) {
            byAccount.computeIfAbsent(x.billingUUID, k -> new ArrayList<>()).add(x);
        }
        double grandKwh = 0;
        for (Map.Entry<String, List<Session>> e : byAccount.entrySet()) {
            BillingAccountDef a = account(h, e.getKey());
            String provider = "";
            if (a != null) {
                for (SmartHome.Provider p : state.seed.billingProviders) {
                    if (p.uuid.equals(a.billingProviderUUID)) {
                        provider = p.name;
                    }
                }
            }
            lines.add("Account: " + (a == null ? e.getKey() : a.billingAccountName) + "   Provider: " + provider
                    + (a != null && a.cardId != null ? "   Card: " + a.cardId : ""));
            lines.add(String.format(loc, "  %-18s %10s %10s %12s %s", "Start", "Duration", "kWh", "Cost", "Car"));
            double kwh = 0;
            for (Session x : e.getValue()) {
                Car car = car(h, x.carUUID);
                long minutes = (x.end - x.start) / 60_000;
                lines.add(String.format(loc, "  %-18s %7d:%02d %10.2f %12.2f %s", time.format(java.time.Instant.ofEpochMilli(x.start).atZone(zone)),
                        minutes / 60, minutes % 60, x.energyWh / 1000, x.energyWh / 1000 * s.energyPrice,
                        car == null ? "" : (car.alias == null ? car.model : car.alias)));
                kwh += x.energyWh / 1000;
            }
            lines.add(String.format(loc, "  Total: %.2f kWh, %.2f %s", kwh, kwh * s.energyPrice, s.currency == null ? "" : s.currency));
            lines.add("");
            grandKwh += kwh;
        }
        lines.add(String.format(loc, "All accounts: %.2f kWh, %.2f %s", grandKwh, grandKwh * s.energyPrice, s.currency == null ? "" : s.currency));
        return pdf(lines);
    }

    /** A plain PDF (Helvetica, A4) with the lines, 60 to a page. */
    static byte[] pdf(List<String> lines) {
        int perPage = 60;
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) {
            kids.append(4 + p * 2).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder content = new StringBuilder("BT /F1 9 Tf 40 800 Td 12 TL\n");
            for (int i = p * perPage; i < Math.min(lines.size(), (p + 1) * perPage); i++) {
                content.append('(').append(escape(lines.get(i))).append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (5 + p * 2)
                    + " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            pdf.append(String.format("%010d 00000 n \n", off));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        byte[] bytes = pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 32 || ch > 126) {
                b.append('?');
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    // ---- routes ----

    private Charger charger(Http.Req req, State.Site s, SmartHome.Home h) {
        Charger c = h.charger(req.varLong("deviceId"));
        if (c == null) {
            throw new Http.Fail(404, "No EV charger " + req.var("deviceId") + " at site " + s.id);
        }
        return c;
    }

    private static JsonObject appliances(SmartHome.Home h) {
        JsonObject o = HomeAutomationApi.validation(null);
        JsonArray list = new JsonArray();
        for (Car car : h.cars) {
            list.add(carJson(car));
        }
        o.add("appliances", list);
        return o;
    }

    private SmartHome.CatalogueCar catalogue(String id) {
        for (SmartHome.CatalogueCar c : state.seed.vehicleCatalogue) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static Float energyDistance(JsonObject b) {
        JsonElement o = b.get("overriddenDetails");
        if (o == null || !o.isJsonObject()) {
            return null;
        }
        JsonElement e = o.getAsJsonObject().get("energyDistance");
        return e == null || e.isJsonNull() ? null : e.getAsFloat();
    }

    private static String plate(JsonObject b) {
        String p = SmartHome.str(b, "licensePlate");
        return p == null ? null : p.trim();
    }

    /** Fills a car from a siteApplianceRequest (catalogue id); returns an error key or null. */
    private String fromCatalogue(Car car, JsonObject b) {
        String id = SmartHome.str(b, "id");
        SmartHome.CatalogueCar model = id == null ? null : catalogue(id);
        if (model == null) {
            return "API_SelreRo_Car_Model_Not_Found";
        }
        String alias = SmartHome.str(b, "alias");
        Float distance = energyDistance(b);
        if (distance != null && distance <= 0) {
            return "API_SelreRo_Car_Energy_Distance_Invalid";
        }
        car.id = model.id;
        car.manufacturer = model.manufacturer;
        car.model = model.model;
        car.manufacturerYear = Integer.valueOf(model.year);
        car.energyDistance = distance != null ? distance : model.energyDistance;
        car.alias = alias == null || alias.trim().isEmpty() ? model.manufacturer + " " + model.model : alias.trim();
        car.licensePlate = plate(b);
        car.origin = "GLOBAL";
        return null;
    }

    /** Fills a car from a definedSiteApplianceRequest (a car not in the catalogue). */
    private static String fromDefinition(Car car, JsonObject b) {
        String manufacturer = SmartHome.str(b, "manufacturer");
        String model = SmartHome.str(b, "model");
        Integer year = SmartHome.integer(b, "manufacturerYear");
        Float distance = energyDistance(b);
        if (manufacturer == null || manufacturer.trim().isEmpty() || model == null || model.trim().isEmpty()) {
            return "API_SelreRo_Car_Details_Missing";
        }
        if (distance == null || distance <= 0) {
            return "API_SelreRo_Car_Energy_Distance_Invalid";
        }
        String alias = SmartHome.str(b, "alias");
        car.manufacturer = manufacturer.trim();
        car.model = model.trim();
        car.manufacturerYear = year;
        car.energyDistance = distance;
        car.alias = alias == null || alias.trim().isEmpty() ? car.manufacturer + " " + car.model : alias.trim();
        car.licensePlate = plate(b);
        car.origin = "LOCAL";
        return null;
    }

    private static void removeCar(SmartHome.Home h, Car car) {
        h.cars.remove(car);
        for (Charger c : h.chargers) {
            if (car.siteApplianceUUID.equals(c.connectedCarUUID)) {
                c.connectedCarUUID = null;
            }
        }
    }

    void register(Http.Routes r) {
        r.get("v1.0/sites/{siteId}/appliances", req -> {
            State.Site s = home.site(req, SmartHome.VIEW);
            String type = req.q("type", "VEHICLE");
            if (!"VEHICLE".equals(type)) {
                throw new Http.Fail(400, "Unknown appliance type " + type);
            }
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                return Http.Reply.json(appliances(h));
            }
        });
        r.get("v1.0/appliances", req -> {
            String type = req.q("type", "VEHICLE");
            if (!"VEHICLE".equals(type)) {
                throw new Http.Fail(400, "Unknown appliance type " + type);
            }
            JsonObject makes = new JsonObject();
            for (SmartHome.CatalogueCar c : state.seed.vehicleCatalogue) {
                JsonObject make = makes.has(c.manufacturer) ? makes.getAsJsonObject(c.manufacturer) : new JsonObject();
                makes.add(c.manufacturer, make);
                JsonObject models = make.has("models") ? make.getAsJsonObject("models") : new JsonObject();
                make.add("models", models);
                JsonObject model = models.has(c.model) ? models.getAsJsonObject(c.model) : new JsonObject();
                models.add(c.model, model);
                JsonObject years = model.has("yearsOfManufacture") ? model.getAsJsonObject("yearsOfManufacture") : new JsonObject();
                model.add("yearsOfManufacture", years);
                JsonObject year = new JsonObject();
                year.addProperty("id", c.id);
                year.addProperty("energyDistance", c.energyDistance);
                years.add(c.year, year);
            }
            JsonObject o = new JsonObject();
            o.add("manufacturers", makes);
            return Http.Reply.json(o);
        });
        r.post("v1.0/sites/{siteId}/appliance", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            Car car = new Car();
            String error = fromCatalogue(car, req.json());
            if (error != null) {
                return SmartHome.failed(200, error);
            }
            car.siteApplianceUUID = UUID.randomUUID().toString();
            synchronized (h) {
                h.cars.add(car);
            }
            JsonObject o = SmartHome.result(null);
            o.addProperty("id", car.siteApplianceUUID);
            return Http.Reply.json(o);
        });
        r.put("v1.0/sites/{siteId}/appliance", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            JsonObject b = req.json();
            synchronized (h) {
                Car car = car(h, SmartHome.str(b, "siteApplianceUUID"));
                if (car == null) {
                    return SmartHome.failed(404, "API_SelreRo_Car_Not_Found");
                }
                Car changed = new Car();
                String error = fromCatalogue(changed, b);
                if (error != null) {
                    return SmartHome.failed(200, error);
                }
                changed.siteApplianceUUID = car.siteApplianceUUID;
                h.cars.set(h.cars.indexOf(car), changed);
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.delete("v1.0/sites/{siteId}/appliance", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                Car car = car(h, SmartHome.str(req.json(), "siteApplianceUUID"));
                if (car == null) {
                    return SmartHome.failed(404, "API_SelreRo_Car_Not_Found");
                }
                removeCar(h, car);
                return Http.Reply.json(appliances(h));
            }
        });
        r.put("v1.0/sites/{siteId}/appliancesInventoryModel", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            Car car = new Car();
            String error = fromDefinition(car, req.json());
            if (error != null) {
                return SmartHome.failed(200, error);
            }
            car.id = UUID.randomUUID().toString();
            car.siteApplianceUUID = UUID.randomUUID().toString();
            synchronized (h) {
                h.cars.add(car);
            }
            JsonObject o = SmartHome.result(null);
            o.addProperty("id", car.id);
            return Http.Reply.json(o);
        });
        r.post("v1.0/sites/{siteId}/appliancesInventoryModel/{uuid}", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                for (Car car : h.cars) {
                    if (!"GLOBAL".equals(car.origin) && req.var("uuid").equals(car.id)) {
                        Car changed = new Car();
                        String error = fromDefinition(changed, req.json());
                        if (error != null) {
                            return SmartHome.failed(200, error);
                        }
                        changed.id = car.id;
                        changed.siteApplianceUUID = car.siteApplianceUUID;
                        h.cars.set(h.cars.indexOf(car), changed);
                        return Http.Reply.json(SmartHome.result(null));
                    }
                }
            }
            return SmartHome.failed(404, "API_SelreRo_Car_Not_Found");
        });
        r.delete("v1.0/sites/{siteId}/appliancesInventoryModel/{uuid}", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                for (Car car : h.cars) {
                    if (!"GLOBAL".equals(car.origin) && req.var("uuid").equals(car.id)) {
                        removeCar(h, car);
                        return Http.Reply.json(appliances(h));
                    }
                }
            }
            return SmartHome.failed(404, "API_SelreRo_Car_Not_Found");
        });
        r.post("v1.0/{siteId}/devices/{deviceId}/connectAppliance", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                Charger c = charger(req, s, h);
                Car car = car(h, SmartHome.str(req.json(), "siteApplianceUUID"));
                if (car == null) {
                    return SmartHome.failed(404, "API_SelreRo_Car_Not_Found");
                }
                advance(home, state, s, h, c);
                c.connectedCarUUID = car.siteApplianceUUID;
                if (c.active != null) {
                    c.active.carUUID = car.siteApplianceUUID;
                }
                return Http.Reply.json(appliances(h));
            }
        });
        r.put("v1.0/{siteId}/devices/{deviceId}/activate", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                Charger c = charger(req, s, h);
                if (!"ACTIVE".equals(c.activationState)) {
                    c.activationState = "ACTIVE";
                    c.activationStartedAt = state.clock.millis();
                }
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.get("v1.0/{siteId}/devices/{deviceId}/applianceSessionsHistory", req -> {
            State.Site s = home.site(req, SmartHome.VIEW);
            SmartHome.Home h = SmartHome.home(s);
            long from = req.qLong("startTime", 0);
            long to = req.qLong("endTime", state.clock.millis());
            synchronized (h) {
                Charger c = charger(req, s, h);
                advance(home, state, s, h, c);
                return Http.Reply.json(history(s, h, c, from, to, req.q("timeRange", "WEEK").toUpperCase(Locale.ROOT)));
            }
        });
        r.get("v1.0/{siteId}/devices/{deviceId}/expenseReport", req -> {
            State.Site s = home.site(req, SmartHome.VIEW);
            SmartHome.Home h = SmartHome.home(s);
            long from = req.qLong("startTime", 0);
            long to = req.qLong("endTime", state.clock.millis());
            JsonObject o = new JsonObject();
            o.add("warningMessages", new JsonArray());
            JsonArray errors = new JsonArray();
            o.add("errorMessages", errors);
            synchronized (h) {
                Charger c = charger(req, s, h);
                advance(home, state, s, h, c);
                List<Session> billed = new ArrayList<>();
                for (Session x : sessions(state, c, from, to)) {
                    if (x.billingUUID != null) {
                        billed.add(x);
                    }
                }
                if (from > to || billed.isEmpty()) {
                    o.addProperty("status", "FAILED");
                    errors.add(from > to ? "API_Expense_Report_Invalid_Period" : "API_Expense_Report_No_Billed_Sessions");
                    return Http.Reply.json(o);
                }
                byte[] pdf = expenseReport(s, h, c, billed, from, to, req.q("userLocale"));
                String name = "expense_report_" + s.id + "_" + c.reporterId + "_" + h.newId() + ".pdf";
                h.reports.put(name, new Object[]{req.user().id, pdf});
                o.addProperty("status", "PASSED");
                o.addProperty("fileName", name);
            }
            return Http.Reply.json(o);
        });
        r.get("v1.0/resources/downloadReport/{filename}", req -> {
            for (Long siteId : req.user().siteIds) {
                State.Site s = state.sites.get(siteId);
                if (s == null || s.home == null) {
                    continue;
                }
                synchronized (s.home) {
                    Object[] report = s.home.reports.get(req.var("filename"));
                    if (report != null && report[0].equals(req.user().id)) {
                        return new Http.Reply(200, "application/pdf", (byte[]) report[1])
                                .header("Content-Disposition", "attachment; filename=\"" + req.var("filename") + "\"");
                    }
                }
            }
            return Http.Reply.status(404, "No report " + req.var("filename"));
        });
        r.get("v1.0/sites/{siteId}/billing-account", req -> {
            State.Site s = home.site(req, SmartHome.VIEW);
            SmartHome.Home h = SmartHome.home(s);
            JsonObject o = HomeAutomationApi.validation(null);
            synchronized (h) {
                o.add("billingAccounts", Http.GSON.toJsonTree(h.billingAccounts));
            }
            return Http.Reply.json(o);
        });
        r.put("v1.0/sites/{siteId}/billing-account", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            BillingAccountDef a = Http.GSON.fromJson(req.json(), BillingAccountDef.class);
            if (a.billingAccountName == null || a.billingAccountName.trim().isEmpty()) {
                return SmartHome.failed(200, "API_Billing_Account_Name_Missing");
            }
            boolean providerKnown = false;
            for (SmartHome.Provider p : state.seed.billingProviders) {
                providerKnown |= p.uuid.equals(a.billingProviderUUID);
            }
            if (!providerKnown) {
                return SmartHome.failed(200, "API_Billing_Provider_Not_Found");
            }
            a.billingAccountName = a.billingAccountName.trim();
            synchronized (h) {
                for (BillingAccountDef other : h.billingAccounts) {
                    if (other.billingAccountName.equalsIgnoreCase(a.billingAccountName) && !other.siteBillingAccountUUID.equals(a.siteBillingAccountUUID)) {
                        return SmartHome.failed(200, "API_Billing_Account_Name_Exists");
                    }
                }
                BillingAccountDef existing = account(h, a.siteBillingAccountUUID);
                if (existing != null) {
                    h.billingAccounts.set(h.billingAccounts.indexOf(existing), a);
                } else if (a.siteBillingAccountUUID != null && !a.siteBillingAccountUUID.isEmpty()) {
                    return SmartHome.failed(404, "API_Billing_Account_Not_Found");
                } else {
                    a.siteBillingAccountUUID = UUID.randomUUID().toString();
                    h.billingAccounts.add(a);
                }
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.delete("v1.0/sites/{siteId}/billing-account/{uuid}", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                BillingAccountDef a = account(h, req.var("uuid"));
                if (a == null) {
                    return SmartHome.failed(404, "API_Billing_Account_Not_Found");
                }
                h.billingAccounts.remove(a);
                // Chargers that billed to it stop billing; past sessions keep their account.
                for (Charger c : h.chargers) {
                    if (a.siteBillingAccountUUID.equals(c.billingSettings.siteBillingAccountUUID)) {
                        c.billingSettings.siteBillingAccountUUID = null;
                        c.billingSettings.enabledSessionBilling = false;
                        c.billingSettings.sessionBillingType = "NONE";
                    }
                    if (c.active != null && a.siteBillingAccountUUID.equals(c.active.billingUUID)) {
                        c.active.billingUUID = null;
                    }
                }
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.put("v1.0/sites/{siteId}/devices/{deviceId}/billing-settings", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            JsonObject b = req.json();
            String type = SmartHome.str(b, "sessionBillingType");
            Boolean enabled = SmartHome.bool(b, "enabledSessionBilling");
            String account = SmartHome.str(b, "siteBillingAccountUUID");
            if (type == null || !("ALL".equals(type) || "SELECTED".equals(type) || "NONE".equals(type))) {
                return SmartHome.failed(400, "API_Billing_Settings_Type_Invalid");
            }
            synchronized (h) {
                Charger c = charger(req, s, h);
                boolean on = enabled != null ? enabled : !"NONE".equals(type);
                if (on && "ALL".equals(type) && account(h, account) == null) {
                    return SmartHome.failed(200, "API_Billing_Account_Not_Found");
                }
                advance(home, state, s, h, c);
                c.billingSettings.enabledSessionBilling = on;
                c.billingSettings.sessionBillingType = on ? type : "NONE";
                c.billingSettings.siteBillingAccountUUID = on ? account : null;
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.put("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/{uuid}/current-session/", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                Charger c = charger(req, s, h);
                advance(home, state, s, h, c);
                if (account(h, req.var("uuid")) == null) {
                    return SmartHome.failed(404, "API_Billing_Account_Not_Found");
                }
                if (c.active == null) {
                    return SmartHome.failed(200, "API_Billing_No_Current_Session");
                }
                c.active.billingUUID = req.var("uuid");
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.delete("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/current-session/", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            synchronized (h) {
                Charger c = charger(req, s, h);
                advance(home, state, s, h, c);
                if (c.active == null || c.active.billingUUID == null) {
                    return SmartHome.failed(200, "API_Billing_No_Current_Session");
                }
                c.active.billingUUID = null;
            }
            return Http.Reply.json(SmartHome.result(null));
        });
        r.put("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/{uuid}/historic-session/{start}", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            long start = req.varLong("start");
            synchronized (h) {
                Charger c = charger(req, s, h);
                if (account(h, req.var("uuid")) == null) {
                    return SmartHome.failed(404, "API_Billing_Account_Not_Found");
                }
                for (Session x : c.history) {
                    if (x.start == start) {
                        x.billingUUID = req.var("uuid");
                        return Http.Reply.json(SmartHome.result(null));
                    }
                }
            }
            return SmartHome.failed(404, "API_Billing_Session_Not_Found");
        });
        r.delete("v1.0/sites/{siteId}/devices/{deviceId}/billing-account/historic-session/{start}", req -> {
            State.Site s = home.site(req, SmartHome.MANAGE);
            SmartHome.Home h = SmartHome.home(s);
            long start = req.varLong("start");
            synchronized (h) {
                Charger c = charger(req, s, h);
                for (Session x : c.history) {
                    if (x.start == start) {
                        x.billingUUID = null;
                        return Http.Reply.json(SmartHome.result(null));
                    }
                }
            }
            return SmartHome.failed(404, "API_Billing_Session_Not_Found");
        });
    }
}
