/*
 * Stand-in for the vendor's servers (main API, services API, home-automation API), which can't be
 * had: the server's in-memory state, seeded from seed.json (users, sites, measurements, locales,
 * translations...). Handlers read and change it; nothing here is a canned answer.
 */
package server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory state of the stand-in server. Field names are those of seed.json. */
final class State {

    // ---- seed types (filled by Gson from seed.json) ----

    static final class User {
        long id;
        String email;
        String password;
        String firstName;
        String lastName;
        String locale;
        /** "Metrics" or "Imperial". */
        String systemUnits;
        boolean demo;
        /** Services the user may use (the app checks its own service name against these). */
        List<String> services = new ArrayList<>();
        List<Long> siteIds = new ArrayList<>();
        /** null, "LimitedAccount" or "PendingApprovalAccount". */
        String accountRole;
        Long accountId;
        String accountName;
        boolean trustedInstaller;
        JsonObject dynamicProperties = new JsonObject();
        /** A self-registered owner who has not yet opened the e-mail's verification link. */
        boolean pendingVerification;
        /** Token of the verification link (runtime). */
        transient String verificationToken;
        /** Registration e-mails re-sent on request (runtime). */
        transient int registrationEmailsSent;
        /** FCM device tokens registered by the app (runtime). */
        transient List<JsonObject> deviceTokens = new ArrayList<>();
    }

    static final class Battery {
        double capacityKwh;
        double maxPowerKw;
        double startLevelPercent;
        long deviceId;
        String name;
        String serialNumber;
        String manufacturer;
        String model;
        String swVersion;
        long inverterId;
        String inverterName;
        String inverterSerial;
        /** The share (%) the battery keeps for backup (the seed's value, before any change). */
        double backupReservePercent;
        /** Reserve changes by the user: from this epoch ms on, this share (runtime). */
        transient java.util.TreeMap<Long, Double> reserveChanges = new java.util.TreeMap<>();

        /** The reserve (%) in effect at an instant. */
        synchronized double reserveAt(long epochMs) {
            java.util.Map.Entry<Long, Double> e = reserveChanges.floorEntry(epochMs);
            return e == null ? backupReservePercent : e.getValue();
        }

        int backupMinSoe;
        /** "AVAILABLE" or "NOT_AVAILABLE". */
        String weatherGuardStatus = "AVAILABLE";
        /** "ENABLED" or "DISABLED". */
        String weatherGuardConfiguration = "DISABLED";
        /** Weather-guard alerts the user activated ("source/alertId" -> epoch ms): the battery keeps its charge for backup (runtime). */
        transient Map<String, Long> weatherGuardAlerts = new LinkedHashMap<>();
        /** Epoch ms of the last sample the battery sent before it stopped communicating; 0 while it communicates (runtime, set by tests). */
        transient long silentSinceMs;
        /** Further batteries on the same inverter, each with its own device id, name, serial, model and capacity; they share this battery's charge level and settings. */
        List<Battery> moreBatteries = new ArrayList<>();

        /** This battery and the further ones on its inverter. */
        List<Battery> all() {
            List<Battery> out = new ArrayList<>(moreBatteries);
            out.add(0, this);
            return out;
        }

        /** The capacity (kWh) of all the batteries on the inverter. */
        double totalKwh() {
            return all().stream().mapToDouble(x -> x.capacityKwh).sum();
        }
    }

    /** One day of measurements: power in W, one value per interval starting at local midnight. */
    static final class Day {
        int intervalMinutes = 60;
        double[] production;
        double[] consumption;
    }

    /** Past days relative to the measured day: factor per day, index 0 = yesterday, repeating. */
    static final class History {
        double[] productionFactors = {1};
        double[] consumptionFactors = {1};
    }

    static final class Weather {
        String condition;
        double temperatureC;
        double feelsLikeC;
        int humidity;
        double windKph;
        String sunrise;
        String sunset;
        List<Forecast> forecast = new ArrayList<>();
    }

    static final class Forecast {
        String condition;
        double highC;
        double lowC;
    }

    static final class Site {
        long id;
        String name;
        String address;
        String address2;
        String city;
        String state;
        String zip;
        String country;
        String countryCode;
        String timeZone;
        double latitude;
        double longitude;
        double elevation;
        double peakPowerKw;
        /** "Active", "PendingCommunication", "Disabled"... */
        String status;
        /** "PV", "CONSUMPTION"... */
        String type = "PV";
        String installationDate;
        String imageName;
        String currency;
        double energyPrice;
        String accountName;
        String loadType = "Residential";
        /** Whether the site has a layout (inverters, strings, modules generated from its peak power). */
        boolean layout;
        /** Whether the site's layout is a zone ("Roof", its whole roof) that the field overview lists. */
        boolean zoned;
        /** Whether the site is a low-cost site: its layout and power view are web pages (site/{id}/isLowCostSiteForUser.json). */
        boolean lowCost;
        /** Whether the site shows the smart-home tab. */
        boolean smartHome;
        String installationType;
        Battery battery;
        Day measurements;
        History history = new History();
        Weather weather;
        /** Billing period settings (saved by the app). */
        JsonObject billingPeriod;
        /** Home-automation part (smart-home devices, EV chargers, scenarios, cars, billing accounts), or null. */
        SmartHome.Home home;

        ZoneId zone() {
            return ZoneId.of(timeZone == null ? "UTC" : timeZone);
        }

        LocalDate installed() {
            return installationDate == null ? null : LocalDate.parse(installationDate);
        }
    }

    static final class LocaleEntry {
        String code;
        String name;
    }

    static final class Factors {
        double co2KgPerKwh = 0.5;
        double so2KgPerKwh = 0.0003;
        double noxKgPerKwh = 0.0004;
        double treesPerKgCo2 = 0.0165;
        double lightBulbsPerKwh = 1.67;
        /** Yearly yield of 1 kWp, for the estimated production of consumption-only sites. */
        double yieldKwhPerKwpYear = 1000;
        /** Seasonal production factor per month, January first. */
        double[] seasonal = {0.35, 0.5, 0.75, 0.95, 1.1, 1.2, 1.2, 1.1, 0.9, 0.65, 0.4, 0.3};
    }

    static final class Seed {
        List<User> users = new ArrayList<>();
        List<Site> sites = new ArrayList<>();
        List<LocaleEntry> locales = new ArrayList<>();
        Map<String, Map<String, String>> translations = new LinkedHashMap<>();
        String defaultLocale = "en_US";
        JsonObject globalProperties = new JsonObject();
        Factors factors = new Factors();
        /** Applications (query "application") for which weather/m/isWeatherEnabled answers true: they then use the weather widget endpoint instead of live weather plus forecast. */
        List<String> weatherWidgetApplications = new ArrayList<>();
        /** Longest time (hours) a user-set backup reserve may stay before it returns to the previous one. */
        int backupReserveDurationLimitHours = 72;
        /** Home automation: billing providers of EV charging sessions. */
        List<SmartHome.Provider> billingProviders = new ArrayList<>();
        /** Home automation: the vehicle catalogue (v1.0/appliances?type=VEHICLE). */
        List<SmartHome.CatalogueCar> vehicleCatalogue = new ArrayList<>();
        /** Home automation: icon names per icon folder (DEVICES_IMAGES, SCENARIOS_IMAGES). */
        Map<String, List<String>> haIcons = new LinkedHashMap<>();
        /** Home automation: the notification features and their types (defaults of every user). */
        List<SmartHome.NotificationFeature> notificationFeatures = new ArrayList<>();
    }

    /** A logged-in session: the remember-me cookie value and its CSRF token. */
    static final class Session {
        final String id;
        final String csrf;
        final User user;

        Session(String id, String csrf, User user) {
            this.id = id;
            this.csrf = csrf;
            this.user = user;
        }
    }

    // ---- state ----

    final Seed seed;
    final Map<Long, User> users = new ConcurrentHashMap<>();
    final Map<Long, Site> sites = new LinkedHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Measurements measurements;
    volatile Clock clock = Clock.systemUTC();
    private final SecureRandom random = new SecureRandom();

    State(Seed seed) {
        this.seed = seed;
        for (User u : seed.users) {
            if (u.dynamicProperties == null) {
                u.dynamicProperties = new JsonObject();
            }
            u.deviceTokens = new ArrayList<>();
            users.put(u.id, u);
        }
        for (Site s : seed.sites) {
            if (s.history == null) {
                s.history = new History();
            }
            if (s.battery != null) {
                s.battery.reserveChanges = new java.util.TreeMap<>();
                s.battery.weatherGuardAlerts = new LinkedHashMap<>();
            }
            if (s.home != null) {
                s.home.init();
            }
            sites.put(s.id, s);
        }
        this.measurements = new Measurements(this);
    }

    /** Loads the seed: system property standin.seed, else server/seed.json on the class path, else stubs/server/seed.json. */
    static State load() {
        String path = System.getProperty("standin.seed");
        try {
            if (path != null) {
                try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
                    return new State(Http.GSON.fromJson(r, Seed.class));
                }
            }
            InputStream in = State.class.getResourceAsStream("/server/seed.json");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return new State(Http.GSON.fromJson(r, Seed.class));
                }
            }
            Path file = Paths.get(System.getProperty("user.dir"), "stubs", "server", "seed.json");
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                return new State(Http.GSON.fromJson(r, Seed.class));
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: seed.json not found (" + e.getMessage() + ")", e);
        }
    }

    // ---- lookups ----

    User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User demoUser() {
        for (User u : users.values()) {
            if (u.demo) {
                return u;
            }
        }
        return null;
    }

    /** The user's site, or a Fail: 404 when unknown, 403 when the user has no access. */
    Site site(User user, long siteId) {
        Site site = sites.get(siteId);
        if (site == null) {
            throw new Http.Fail(404, "Site " + siteId + " not found");
        }
        if (user == null || !user.siteIds.contains(siteId)) {
            throw new Http.Fail(403, "No access to site " + siteId);
        }
        return site;
    }

    List<Site> sitesOf(User user) {
        List<Site> out = new ArrayList<>();
        for (Long id : user.siteIds) {
            Site s = sites.get(id);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    ZonedDateTime now(Site site) {
        return ZonedDateTime.now(clock).withZoneSameInstant(site.zone());
    }

    Session newSession(User user) {
        Session s = new Session(token(32), token(18), user);
        sessions.put(s.id, s);
        return s;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Translations of a supported locale: the default locale's texts overlaid with the locale's
     * own (a key the locale lacks keeps its default-locale text). null for an unsupported locale.
     */
    Map<String, String> translations(String locale) {
        if (locale == null || !hasLocale(locale)) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, String> base = seed.translations.get(seed.defaultLocale);
        if (base != null) {
            out.putAll(base);
        }
        Map<String, String> own = seed.translations.get(locale);
        if (own != null) {
            out.putAll(own);
        }
        return out;
    }

    boolean hasLocale(String code) {
        for (LocaleEntry l : seed.locales) {
            if (l.code.equals(code)) {
                return true;
            }
        }
        return false;
    }
}
