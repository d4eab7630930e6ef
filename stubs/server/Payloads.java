/*
 * Stand-in for the vendor's servers (main API, services API, home-automation API), which can't be
 * had: builds the answer payloads (as maps, written as XML or JSON) from the server's state.
 */
package server;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Payload builders shared by the APIs. */
final class Payloads {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private Payloads() {
    }

    /**
     * Site-local wall-clock time written as if it were UTC: the API's dates carry the site's local
     * time and the app reads them in UTC/GMT.
     */
    static long localAsUtcMillis(LocalDateTime t) {
        return t.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static LocalDateTime utcMillisAsLocal(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    /** The site's location (the Location model: country, state, city, zip, address...). */
    static Map<String, Object> location(State.Site s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("country", s.country);
        m.put("state", s.state);
        m.put("city", s.city);
        m.put("zip", s.zip);
        m.put("address", s.address);
        m.put("address2", s.address2);
        m.put("latitude", s.latitude);
        m.put("longitude", s.longitude);
        m.put("elevation", s.elevation);
        m.put("timeZone", s.timeZone);
        return m;
    }

    /** Current production (W) and the time of the last sample, from today's measurements. */
    static final class Now {
        double pvW;
        double loadW;
        double storageW;
        double gridW;
        double levelPercent;
        /** Epoch ms of the last measurement, 0 when the site has none. */
        long lastUpdate;
        Measurements.DayData today;
        int index;
    }

    static Now now(State state, State.Site s) {
        Now n = new Now();
        ZonedDateTime now = state.now(s);
        Measurements.DayData today = state.measurements.day(s, now.toLocalDate());
        if (today == null || today.valid == 0) {
            return n;
        }
        int i = state.measurements.currentIndex(today);
        n.today = today;
        n.index = i;
        n.pvW = today.pv[i];
        n.loadW = today.load[i];
        n.storageW = today.storage[i];
        n.gridW = today.grid[i];
        n.levelPercent = today.level[i];
        ZonedDateTime sampleStart = now.toLocalDate().atStartOfDay(s.zone()).plusMinutes((long) i * Measurements.STEP_MINUTES);
        n.lastUpdate = sampleStart.toInstant().toEpochMilli();
        return n;
    }

    /**
     * The SolarField model: the site as the list, search and overview answers carry it. A site
     * with a consumption meter gets a powerFlowUrl (the app shows the power-flow card for it).
     */
    static Map<String, Object> solarField(State state, State.Site s, String baseUrl) {
        Now n = now(state, s);
        LocalDate today = state.now(s).toLocalDate();
        Measurements.Totals day = state.measurements.totals(s, today, today);
        Measurements.Totals month = state.measurements.totals(s, today.withDayOfMonth(1), today);
        Measurements.Totals life = state.measurements.lifetime(s);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("siteId", s.id);
        m.put("name", s.name);
        m.put("siteType", s.type);
        m.put("peakPower", s.peakPowerKw);
        m.put("imageName", s.imageName);
        m.put("location", location(s));
        m.put("lowCost", s.lowCost);
        m.put("showSmartHome", s.smartHome);
        m.put("installationType", s.installationType);
        boolean meter = s.measurements != null && s.measurements.consumption != null;
        m.put("powerFlowUrl", meter ? baseUrl + "services/m/powerflow/site/" + s.id + "/latest" : null);
        // A site with a layout gets a layoutUrl (the app shows the layout tab for it).
        m.put("layoutUrl", s.layout ? baseUrl + "api/sites/" + s.id + "/layout/logical.json" : null);
        m.put("lastUpdateTime", n.lastUpdate);
        m.put("currentPower", round(n.pvW, 1));
        m.put("lastDayEnergyProduction", round(day.production, 1));
        m.put("lastMonthEnergyProduction", round(month.production, 1));
        m.put("lifetimeEnergyProduction", round(life.production, 1));
        m.put("newLifetimeRevenue", revenue(s, life.production));
        return m;
    }

    /** Lifetime revenue: produced kWh times the site's energy price, in its currency. */
    static String revenue(State.Site s, double productionWh) {
        if (s.currency == null || s.energyPrice <= 0 || productionWh <= 0) {
            return null;
        }
        NumberFormat f = NumberFormat.getCurrencyInstance(Locale.US);
        f.setCurrency(Currency.getInstance(s.currency));
        return f.format(productionWh / 1000 * s.energyPrice);
    }

    static String dateTime(LocalDateTime t) {
        return t.format(DATE_TIME);
    }
}
