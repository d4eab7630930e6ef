/*
 * Stand-in for the vendor's servers, which can't be had: the main API (base URL .../api/), answering
 * in XML (read by the app with SimpleXML) or JSON (Gson) as the app's API interfaces expect, from
 * the server's state: login and session cookies, user details and settings, locales and
 * translations, site list and search, site overview, current power, energy spans, dashboard charts,
 * power flow, environmental benefits and weather.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Routes of the main API (relative to /api/). */
final class MainApi {

    private final State state;

    MainApi(State state) {
        this.state = state;
    }

    void register(Http.Routes r) {
        // session
        r.open("POST", "login", this::login);
        r.open("GET", "demologin", this::demoLogin);
        r.open("GET", "mapperdemologin", this::demoLogin);
        r.open("GET", "logout", this::logout);
        // user
        r.get("user/details", req -> Http.Reply.xml(userXml(req.user(), req.user().locale)));
        r.put("user/updatelocale", this::updateLocale);
        r.put("user/updateSI", this::updateSystemUnits);
        r.get("user/dynamic_properties", req -> Http.Reply.json(req.user().dynamicProperties));
        r.put("user/dynamic_properties", this::putDynamicProperties);
        r.get("registration/registrationState.json", this::registrationState);
        r.post("registration/resendEmail.json", this::resendEmail);
        r.open("POST", "registration/systemOwner/selfRegistration", this::selfRegistration);
        r.open("POST", "registration/resendOwnerEmail", this::resendOwnerEmail);
        r.open("GET", "registration/verifyOwnerEmail", this::verifyOwnerEmail);
        // locales and translations
        r.open("GET", "i18n/localelist", this::localeList);
        r.open("GET", "i18n/fetchtranslations/{locale}/API", this::translations);
        r.open("GET", "GlobalProperties.json", req -> Http.Reply.json(state.seed.globalProperties));
        // sites
        r.get("fields/list", this::siteList);
        r.get("site/{siteId}/details", this::siteDetails);
        r.get("site/{siteId}/image/{imageName}", req -> SiteImage.reply(site(req), req.var("imageName"), req.qInt("maxWidth", 0), req.qInt("maxHeight", 0)));
        r.get("field/{siteId}/fieldOverview", this::fieldOverview);
        r.get("field/{siteId}/currentPower", this::currentPower);
        r.get("field/{siteId}/dataTimeSpan", this::dataTimeSpan);
        r.get("v3/sites/{siteId}", this::siteOverviewJson);
        r.post("v3/sites/{siteId}/billingPeriod", this::saveBillingPeriod);
        r.get("site/{siteId}/isLowCostSiteForUser.json", req -> Http.Reply.json(lowCost(site(req), req.baseUrl())));
        r.get("site/{siteId}/lowCost/{view}/{device}", this::lowCostPage);
        r.get("site/{siteId}/currentPowerFlow.json", this::currentPowerFlow);
        r.get("site/{siteId}/envBenefits.json", this::envBenefits);
        r.get("site/{siteId}/energyCompare.json", req -> Http.Reply.json(Charts.energyCompare(state, site(req))));
        r.get("site/{siteId}/energyDashboardChart", req -> Http.Reply.json(Charts.dashboard(state, site(req), req.q("chartField", "DAY"), req.q("endDate"), false)));
        r.get("site/{siteId}/powerDashboardChart", req -> Http.Reply.json(Charts.dashboard(state, site(req), req.q("chartField", "DAY"), req.q("endDate"), true)));
        r.get("site/{siteId}/customEnergyDashboardChart", req -> Http.Reply.json(Charts.custom(state, site(req), req.q("timeUnit", "DAY"), req.q("startTime"), req.q("endTime"))));
        // site layout (JSON)
        r.get("sites/{siteId}/layout/logical.json", req -> Http.Reply.json(layout(req).logical(state, reporters(req), req.q("timeUnit", "DAY"))));
        r.get("sites/{siteId}/zones/{zoneId}/layout/logical.json", req -> Http.Reply.json(zone(req).logical(state, reporters(req), req.q("timeUnit", "DAY"))));
        r.get("sites/{siteId}/layout/physical.json", req -> Http.Reply.json(layout(req).physical()));
        r.get("sites/{siteId}/zones/{zoneId}/layout/physical.json", req -> Http.Reply.json(zone(req).physical()));
        r.get("sites/{siteId}/layout/info.json", req -> Http.Reply.json(layout(req).info(state, reporters(req))));
        r.post("sites/{siteId}/layout/energy.json", req -> {
            java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
            JsonObject body = req.json();
            if (body.has("reporters") && body.get("reporters").isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray("reporters")) {
                    ids.add(e.getAsLong());
                }
            }
            return Http.Reply.json(layout(req).energies(state, ids, req.q("timeUnit", "DAY")));
        });
        r.get("advantedge/site/{siteId}/optimizers", req -> {
            layout(req);
            JsonObject o = new JsonObject();
            o.add("optimizers", new JsonArray());
            return Http.Reply.json(o);
        });
        // weather (XML)
        r.get("field/{siteId}/liveWeather", req -> Http.Reply.xml(Weather.liveXml(state, site(req), req.user())));
        r.get("field/{siteId}/weatherForecast", req -> Http.Reply.xml(Weather.forecastXml(state, site(req), req.user())));
    }

    private State.Site site(Http.Req req) {
        return state.site(req.user(), req.varLong("siteId"));
    }

    /**
     * A low-cost site's web pages, its layout and its power view, one URL per form factor (the
     * power view's picture is the site image); any other site gets an empty object.
     */
    private static JsonObject lowCost(State.Site s, String baseUrl) {
        JsonObject o = new JsonObject();
        if (s.lowCost) {
            for (String view : new String[]{"layout", "powerView"}) {
                JsonObject forms = new JsonObject();
                for (String device : new String[]{"mobile", "tablet"}) {
                    JsonObject form = new JsonObject();
                    form.addProperty("url", baseUrl + "api/site/" + s.id + "/lowCost/" + view + "/" + device);
                    if ("powerView".equals(view) && s.imageName != null) {
                        form.addProperty("image", "site/" + s.id + "/image/" + s.imageName);
                    }
                    forms.add(device, form);
                }
                o.add(view, forms);
            }
        }
        return o;
    }

    /** The page a low-cost site's web view shows: its inverters (layout) or its current PV power (power view). */
    private Http.Reply lowCostPage(Http.Req req) {
        State.Site s = site(req);
        String view = req.var("view");
        if (!s.lowCost || !("layout".equals(view) || "powerView".equals(view))) {
            throw new Http.Fail(404, "No low-cost " + view + " for site " + s.id);
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(s.name).append("</title></head><body><h1>").append(s.name).append("</h1>");
        if ("layout".equals(view)) {
            html.append("<ul>");
            for (String serial : Layout.inverterSerials(s)) {
                html.append("<li>Inverter ").append(serial).append("</li>");
            }
            html.append("</ul>");
        } else {
            html.append("<p>PV ").append(Math.round(Payloads.now(state, s).pvW)).append(" W</p>");
        }
        return new Http.Reply(200, "text/html;charset=UTF-8", html.append("</body></html>").toString());
    }

    private Layout layout(Http.Req req) {
        return Layout.of(site(req));
    }

    /** The layout of a zone: a zoned site has one zone, its whole roof. */
    private Layout zone(Http.Req req) {
        State.Site s = site(req);
        if (!s.zoned || req.varLong("zoneId") != zoneId(s)) {
            throw new Http.Fail(404, "No zone " + req.var("zoneId") + " at site " + s.id);
        }
        return Layout.of(s);
    }

    static long zoneId(State.Site s) {
        return s.id * 10000 + 9000;
    }

    /** The reporters query: repeated (reporters=1&reporters=2) or comma-separated ids. */
    private static java.util.Set<Long> reporters(Http.Req req) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (String v : req.qAll("reporters")) {
            for (String part : v.split(",")) {
                if (!part.trim().isEmpty()) {
                    try {
                        ids.add(Long.parseLong(part.trim()));
                    } catch (NumberFormatException e) {
                        throw new Http.Fail(400, "Bad reporter id " + part);
                    }
                }
            }
        }
        return ids;
    }

    // ---- session ----

    private Http.Reply login(Http.Req req) {
        String email = req.formValue("j_username");
        String password = req.formValue("j_password");
        State.User user = state.userByEmail(email);
        if (user == null || user.demo || password == null || !password.equals(user.password)) {
            return Http.Reply.status(401, "Bad credentials");
        }
        if (user.pendingVerification) {
            return Http.Reply.status(401, "E-mail not verified yet");
        }
        return startSession(user, user.locale);
    }

    private Http.Reply demoLogin(Http.Req req) {
        State.User demo = state.demoUser();
        if (demo == null) {
            return Http.Reply.status(404, "No demo account");
        }
        String locale = req.q("locale");
        return startSession(demo, locale != null && state.hasLocale(locale) ? locale : demo.locale);
    }

    private Http.Reply startSession(State.User user, String locale) {
        State.Session session = state.newSession(user);
        return Http.Reply.xml(userXml(user, locale))
                .header("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + session.id + "; Path=/; HttpOnly")
                .header("Set-Cookie", StandInServer.CSRF_COOKIE + "=" + session.csrf + "; Path=/");
    }

    private Http.Reply logout(Http.Req req) {
        String id = req.cookies.get(StandInServer.SESSION_COOKIE);
        if (id != null) {
            state.sessions.remove(id);
        }
        return Http.Reply.ok()
                .header("Set-Cookie", StandInServer.SESSION_COOKIE + "=; Path=/; Max-Age=0")
                .header("Set-Cookie", StandInServer.CSRF_COOKIE + "=; Path=/; Max-Age=0");
    }

    // ---- user ----

    /** The UserResponse model (root "user"). */
    private Xml userXml(State.User u, String locale) {
        Xml x = new Xml().open("user")
                .leaf("locale", locale)
                .leaf("si", u.systemUnits)
                .leaf("firstName", u.firstName)
                .leaf("lastName", u.lastName)
                .leaf("email", u.email)
                .leaf("metrics", u.systemUnits)
                .leaf("accountRole", u.accountRole)
                .leaf("trustedInstaller", u.trustedInstaller);
        if (u.accountId != null) {
            x.open("account").leaf("accountId", u.accountId).leaf("name", u.accountName).close();
        }
        x.open("services");
        for (String s : u.services) {
            x.leaf("service", s);
        }
        return x.close().close();
    }

    private Http.Reply updateLocale(Http.Req req) {
        String locale = req.q("locale");
        if (locale == null || !state.hasLocale(locale)) {
            return Http.Reply.status(400, "Unsupported locale " + locale);
        }
        req.user().locale = locale;
        return Http.Reply.ok();
    }

    private Http.Reply updateSystemUnits(Http.Req req) {
        String units = req.q("isu");
        if (!"Metrics".equals(units) && !"Imperial".equals(units)) {
            return Http.Reply.status(400, "Unknown system units " + units);
        }
        req.user().systemUnits = units;
        State.User u = req.user();
        return Http.Reply.xml(new Xml().open("user").leaf("locale", u.locale).leaf("si", u.systemUnits).close());
    }

    private Http.Reply putDynamicProperties(Http.Req req) {
        req.user().dynamicProperties = req.json();
        return Http.Reply.ok();
    }

    private Http.Reply registrationState(Http.Req req) {
        JsonObject o = new JsonObject();
        o.addProperty("shouldDisplayLimitedAccountMessage", "LimitedAccount".equalsIgnoreCase(req.user().accountRole));
        o.addProperty("shouldDisplayPendingApprovalAccountMessage", "PendingApprovalAccount".equalsIgnoreCase(req.user().accountRole));
        return Http.Reply.json(o);
    }

    private Http.Reply resendEmail(Http.Req req) {
        State.User u = req.user();
        if (u.accountRole == null) {
            return Http.Reply.status(400, "Account is not limited");
        }
        u.registrationEmailsSent++;
        JsonObject o = new JsonObject();
        o.addProperty("email", u.email);
        o.addProperty("sent", u.registrationEmailsSent);
        return Http.Reply.json(o);
    }

    /**
     * registration/systemOwner/selfRegistration (RegistrationRequest): a system owner signs up with
     * the serial number of a seed site's inverter, in any form the app sends (whole, as typed on the
     * serial screen, or as scanned: see Layout.signUpPart); the account waits for the e-mail verification
     * link (registration/verifyOwnerEmail?token=...). Answers an ActivationResponse.
     */
    private Http.Reply selfRegistration(Http.Req req) {
        JsonObject body = req.json();
        String email = string(body, "email");
        String password = string(body, "password");
        String serial = string(body, "serialNumber");
        String locale = string(body, "locale");
        String first = string(body, "firstName");
        String last = string(body, "lastName");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || first == null || last == null) {
            return activation("FAILED", 400);
        }
        if (password == null || password.length() < 8) {
            return activation("FAILED", 400);
        }
        State.Site site = null;
        for (State.Site s : state.sites.values()) {
            for (String inverter : Layout.inverterSerials(s)) {
                if (serial != null && Layout.signUpPart(inverter).equals(Layout.signUpPart(serial))) {
                    site = s;
                }
            }
        }
        if (site == null) {
            return activation("FAILED", 404);
        }
        synchronized (state) {
            if (state.userByEmail(email) != null) {
                return activation("FAILED", 409);
            }
            State.User u = new State.User();
            u.id = state.users.keySet().stream().mapToLong(Long::longValue).max().orElse(1000) + 1;
            u.email = email.trim();
            u.password = password;
            u.firstName = first;
            u.lastName = last;
            u.locale = locale != null && state.hasLocale(locale) ? locale : state.seed.defaultLocale;
            u.systemUnits = "US".equalsIgnoreCase(site.countryCode) ? "Imperial" : "Metrics";
            u.services.add("Monitoring");
            u.siteIds.add(site.id);
            u.pendingVerification = true;
            u.verificationToken = state.token(16);
            state.users.put(u.id, u);
        }
        return activation("PASSED", 200);
    }

    /** registration/resendOwnerEmail?encodedEmail=<base64 e-mail>&locale: re-sends the verification e-mail. */
    private Http.Reply resendOwnerEmail(Http.Req req) {
        String email;
        try {
            email = new String(java.util.Base64.getDecoder().decode(req.q("encodedEmail", "")), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return activation("FAILED", 400);
        }
        State.User u = state.userByEmail(email);
        if (u == null || !u.pendingVerification) {
            return activation("FAILED", 404);
        }
        u.registrationEmailsSent++;
        return activation("PASSED", 200);
    }

    /** The verification link of the registration e-mail. */
    private Http.Reply verifyOwnerEmail(Http.Req req) {
        String token = req.q("token");
        for (State.User u : state.users.values()) {
            if (u.pendingVerification && token != null && token.equals(u.verificationToken)) {
                u.pendingVerification = false;
                u.verificationToken = null;
                return new Http.Reply(200, "text/plain;charset=UTF-8", "E-mail verified");
            }
        }
        return Http.Reply.status(404, "Unknown or used verification link");
    }

    /** Verification link of a pending owner (for tests standing in for the e-mail). */
    static String verificationLink(State state, String email) {
        State.User u = state.userByEmail(email);
        return u == null || u.verificationToken == null ? null : "registration/verifyOwnerEmail?token=" + u.verificationToken;
    }

    private static Http.Reply activation(String status, int code) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return new Http.Reply(code, "application/json;charset=UTF-8", Http.GSON.toJson(o));
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    // ---- locales and translations ----

    /** The LocalesListResponse model: root "locales", entries "locale" (code, name) inline. */
    private Http.Reply localeList(Http.Req req) {
        Xml x = new Xml().open("locales");
        for (State.LocaleEntry l : state.seed.locales) {
            x.open("locale").leaf("code", l.code).leaf("name", l.name).close();
        }
        return Http.Reply.xml(x.close());
    }

    /** The TranslationResponse model: root "translations", entries "translation" (key, value) inline. */
    private Http.Reply translations(Http.Req req) {
        String locale = req.var("locale");
        Map<String, String> t = state.translations(locale);
        if (t == null) {
            return Http.Reply.status(404, "No translations for " + locale);
        }
        Xml x = new Xml().open("translations");
        for (Map.Entry<String, String> e : t.entrySet()) {
            x.open("translation").leaf("key", e.getKey()).leaf("value", e.getValue()).close();
        }
        return Http.Reply.xml(x.close());
    }

    // ---- sites ----

    /** fields/list: the user's sites filtered by searchText, sorted, one page (SiteListResponse). */
    private Http.Reply siteList(Http.Req req) {
        int size = req.qInt("size", 50);
        int start = req.qInt("startIndex", 0);
        String search = req.q("searchText");
        String sortProperty = req.q("sortProperty", "name");
        boolean descending = "DESC".equalsIgnoreCase(req.q("sortOrder", "ASC"));
        List<State.Site> sites = new ArrayList<>();
        for (State.Site s : state.sitesOf(req.user())) {
            if (matches(s, search)) {
                sites.add(s);
            }
        }
        Comparator<State.Site> order = comparator(sortProperty);
        sites.sort(descending ? order.reversed() : order);
        Xml x = new Xml().open("siteList").leaf("total", sites.size()).open("solarFields");
        for (int i = Math.max(0, start); i < sites.size() && i < start + size; i++) {
            x.map("solarField", Payloads.solarField(state, sites.get(i), req.baseUrl()));
        }
        return Http.Reply.xml(x.close().close());
    }

    /** A site matches when every word of the search text is in its name, address or id. */
    static boolean matches(State.Site s, String search) {
        if (search == null || search.trim().isEmpty()) {
            return true;
        }
        String text = (s.id + " " + s.name + " " + s.address + " " + s.city + " " + s.state + " " + s.zip + " "
                + s.country + " " + s.countryCode).toLowerCase(Locale.ROOT);
        for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private Comparator<State.Site> comparator(String property) {
        switch (property) {
            case "peakPower":
                return Comparator.comparingDouble(s -> s.peakPowerKw);
            case "installationDate":
                return Comparator.comparing(s -> s.installationDate == null ? "" : s.installationDate);
            case "status":
                return Comparator.comparing((State.Site s) -> s.status == null ? "" : s.status).thenComparing(s -> s.name.toLowerCase(Locale.ROOT));
            case "country":
                return Comparator.comparing((State.Site s) -> s.country == null ? "" : s.country).thenComparing(s -> s.name.toLowerCase(Locale.ROOT));
            case "city":
                return Comparator.comparing((State.Site s) -> s.city == null ? "" : s.city).thenComparing(s -> s.name.toLowerCase(Locale.ROOT));
            case "id":
            case "siteId":
                return Comparator.comparingLong(s -> s.id);
            case "name":
            default:
                return Comparator.comparing((State.Site s) -> s.name.toLowerCase(Locale.ROOT)).thenComparingLong(s -> s.id);
        }
    }

    /** site/{id}/details: the SolarSite model (root "solarSite"). */
    private Http.Reply siteDetails(Http.Req req) {
        State.Site s = site(req);
        Xml x = new Xml().open("solarSite")
                .leaf("id", s.id)
                .leaf("name", s.name)
                .leaf("peakPower", s.peakPowerKw)
                .leaf("status", s.status)
                .leaf("fieldImageUrl", s.imageName);
        x.map("location", Payloads.location(s));
        return Http.Reply.xml(x.close());
    }

    /** field/{id}/fieldOverview: the response.FieldOverviewResponse model (root "fieldOverview"). */
    private Http.Reply fieldOverview(Http.Req req) {
        State.Site s = site(req);
        Payloads.Now now = Payloads.now(state, s);
        LocalDate today = state.now(s).toLocalDate();
        Xml x = new Xml().open("fieldOverview");
        x.map("solarField", Payloads.solarField(state, s, req.baseUrl()));
        x.leaf("currentPower", Payloads.round(now.pvW, 1));
        x.leaf("lastDayEnergy", Payloads.round(state.measurements.totals(s, today, today).production, 1));
        return Http.Reply.xml(x.close());
    }

    /** field/{id}/currentPower: the CurrentPowerResponse model (root "currentPower"). */
    private Http.Reply currentPower(Http.Req req) {
        State.Site s = site(req);
        Payloads.Now now = Payloads.now(state, s);
        return Http.Reply.xml(new Xml().open("currentPower").leaf("currentPower", Payloads.round(now.pvW, 1)).close());
    }

    /** field/{id}/dataTimeSpan: installation day to now, site-local time (EnergySpanResponse). */
    private Http.Reply dataTimeSpan(Http.Req req) {
        State.Site s = site(req);
        ZonedDateTime now = state.now(s);
        LocalDate start = s.installed() != null ? s.installed() : now.toLocalDate();
        return Http.Reply.xml(new Xml().open("dataTimeSpan")
                .leaf("startDate", Payloads.dateTime(start.atStartOfDay()))
                .leaf("endDate", Payloads.dateTime(now.toLocalDateTime().withNano(0)))
                .close());
    }

    /**
     * v3/sites/{id}: the fieldOverview.FieldOverviewResponse model; with ?stats=EnergyConsumption or
     * EstimatedProduction, the stand-alone dashboard answers of the same path.
     */
    private Http.Reply siteOverviewJson(Http.Req req) {
        State.Site s = site(req);
        String stats = req.q("stats");
        if ("EnergyConsumption".equals(stats)) {
            return Http.Reply.json(Charts.energyConsumption(state, s));
        }
        if ("EstimatedProduction".equals(stats)) {
            return Http.Reply.json(Charts.estimatedProduction(state, s));
        }
        JsonObject data = new JsonObject();
        data.add("solarField", Http.GSON.toJsonTree(Payloads.solarField(state, s, req.baseUrl())));
        Payloads.Now now = Payloads.now(state, s);
        data.addProperty("lastUpdateTime", now.lastUpdate == 0 ? null
                : Payloads.dateTime(java.time.Instant.ofEpochMilli(now.lastUpdate).atZone(s.zone()).toLocalDateTime()));
        if (s.billingPeriod != null) {
            data.add("billingPeriod", s.billingPeriod);
        }
        JsonObject inner = new JsonObject();
        inner.add("fieldOverviewData", data);
        JsonObject root = new JsonObject();
        root.add("fieldOverviewData", inner);
        // Only a zoned site lists zones: with a list the layout tab opens on the site map and waits for a zone.
        if (s.zoned) {
            JsonArray zones = new JsonArray();
            JsonObject zone = new JsonObject();
            zone.addProperty("id", zoneId(s));
            zone.addProperty("name", "Roof");
            zones.add(zone);
            root.add("sitesZones", zones);
        }
        return Http.Reply.json(root);
    }

    /** v3/sites/{id}/billingPeriod: stores the BillingPeriodFieldOverview body. */
    private Http.Reply saveBillingPeriod(Http.Req req) {
        State.Site s = site(req);
        JsonObject body = req.json();
        JsonElement cycle = body.get("billingCycle");
        if (cycle == null || cycle.isJsonNull() || cycle.getAsString().isEmpty()) {
            return Http.Reply.status(400, "billingCycle missing");
        }
        s.billingPeriod = body;
        return Http.Reply.ok();
    }

    /** site/{id}/currentPowerFlow.json: the CurrentPowerFlowResponse model. */
    private Http.Reply currentPowerFlow(Http.Req req) {
        State.Site s = site(req);
        JsonObject flow = PowerFlow.flow(state, s, true);
        if (!"true".equalsIgnoreCase(req.q("getLoadType"))) {
            flow.remove("loadType");
        }
        JsonObject root = new JsonObject();
        root.add("siteCurrentPowerFlow", flow);
        return Http.Reply.json(root);
    }

    /** site/{id}/envBenefits.json: savings computed from lifetime production. */
    private Http.Reply envBenefits(Http.Req req) {
        State.Site s = site(req);
        double kwh = state.measurements.lifetime(s).production / 1000;
        State.Factors f = state.seed.factors;
        boolean imperial = "Imperial".equals(req.user().systemUnits);
        double toUnit = imperial ? 2.20462 : 1;
        JsonObject gas = new JsonObject();
        gas.addProperty("units", imperial ? "lb" : "kg");
        gas.addProperty("co2", Payloads.round(kwh * f.co2KgPerKwh * toUnit, 2));
        gas.addProperty("so2", Payloads.round(kwh * f.so2KgPerKwh * toUnit, 2));
        gas.addProperty("nox", Payloads.round(kwh * f.noxKgPerKwh * toUnit, 2));
        JsonObject benefits = new JsonObject();
        benefits.add("gasEmissionSaved", gas);
        benefits.addProperty("treesPlanted", Payloads.round(kwh * f.co2KgPerKwh * f.treesPerKgCo2, 2));
        benefits.addProperty("lightBulbs", Payloads.round(kwh * f.lightBulbsPerKwh, 2));
        JsonObject root = new JsonObject();
        root.add("envBenefits", benefits);
        return Http.Reply.json(root);
    }
}
