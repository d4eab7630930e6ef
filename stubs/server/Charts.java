/*
 * Stand-in for the vendor's servers, which can't be had: the dashboard chart answers (power per 15
 * minutes for a day, energy per day or month for a week, month or year, custom ranges) and the
 * stand-alone consumption/estimate cards, all aggregated from the site's measurements.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Chart payloads in the shape EnergyChartFragment and ChartRepository read. */
final class Charts {

    private Charts() {
    }

    /** One bucket of a period chart: its start and its totals (null when no data yet). */
    private static final class Bucket {
        final LocalDateTime start;
        final Measurements.Totals totals;

        Bucket(LocalDateTime start, Measurements.Totals totals) {
            this.start = start;
            this.totals = totals;
        }
    }

    /**
     * site/{id}/powerDashboardChart and energyDashboardChart: chartField DAY, WEEK, MONTH or YEAR;
     * endDate = epoch ms of the period end in site-local time read as UTC (the app's convention).
     */
    static JsonObject dashboard(State state, State.Site s, String chartField, String endDate, boolean power) {
        LocalDateTime end;
        try {
            end = endDate == null ? state.now(s).toLocalDateTime() : Payloads.utcMillisAsLocal(Long.parseLong(endDate));
        } catch (NumberFormatException e) {
            throw new Http.Fail(400, "Bad endDate " + endDate);
        }
        LocalDate day = end.toLocalDate();
        switch (chartField.toUpperCase()) {
            case "DAY":
                return dayChart(state, s, day, power);
            case "WEEK":
                return periodChart(state, s, days(state, s, day.minusDays(6), day), day.minusDays(6).atStartOfDay(), day.plusDays(1).atStartOfDay());
            case "MONTH": {
                LocalDate first = day.withDayOfMonth(1);
                LocalDate last = YearMonth.from(day).atEndOfMonth();
                return periodChart(state, s, days(state, s, first, last), first.atStartOfDay(), last.plusDays(1).atStartOfDay());
            }
            case "YEAR": {
                LocalDate first = day.withDayOfYear(1);
                return periodChart(state, s, months(state, s, first, 12), first.atStartOfDay(), first.plusYears(1).atStartOfDay());
            }
            default:
                throw new Http.Fail(400, "Unknown chartField " + chartField);
        }
    }

    /** site/{id}/customEnergyDashboardChart: buckets of timeUnit between startTime and endTime ("yyyy-MM-dd HH:mm:ss"). */
    static JsonObject custom(State state, State.Site s, String timeUnit, String startTime, String endTime) {
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDateTime.parse(startTime, Payloads.DATE_TIME).toLocalDate();
            to = LocalDateTime.parse(endTime, Payloads.DATE_TIME).toLocalDate();
        } catch (RuntimeException e) {
            throw new Http.Fail(400, "Bad startTime/endTime");
        }
        if (to.isBefore(from)) {
            throw new Http.Fail(400, "endTime before startTime");
        }
        List<Bucket> buckets;
        switch (timeUnit.toUpperCase()) {
            case "DAY":
                buckets = days(state, s, from, to);
                break;
            case "WEEK": {
                buckets = new ArrayList<>();
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(7)) {
                    LocalDate e = d.plusDays(6).isAfter(to) ? to : d.plusDays(6);
                    buckets.add(bucket(state, s, d, e));
                }
                break;
            }
            case "MONTH": {
                int n = (to.getYear() - from.getYear()) * 12 + to.getMonthValue() - from.getMonthValue() + 1;
                buckets = months(state, s, from.withDayOfMonth(1), n);
                break;
            }
            case "YEAR": {
                buckets = new ArrayList<>();
                for (int y = from.getYear(); y <= to.getYear(); y++) {
                    buckets.add(bucket(state, s, LocalDate.of(y, 1, 1), LocalDate.of(y, 12, 31)));
                }
                break;
            }
            default:
                throw new Http.Fail(400, "Unknown timeUnit " + timeUnit);
        }
        return periodChart(state, s, buckets, from.atStartOfDay(), to.plusDays(1).atStartOfDay());
    }

    // ---- day chart ----

    private static JsonObject dayChart(State state, State.Site s, LocalDate day, boolean power) {
        Measurements.DayData d = state.measurements.day(s, day);
        double factor = power ? 1 : Measurements.STEP_MINUTES / 60.0;
        Map<String, double[]> series = new LinkedHashMap<>();
        if (d != null) {
            double[] self = new double[Measurements.SAMPLES];
            double[] imported = new double[Measurements.SAMPLES];
            double[] exported = new double[Measurements.SAMPLES];
            for (int i = 0; i < Measurements.SAMPLES; i++) {
                self[i] = d.selfUse[i] + d.fromBattery[i];
                imported[i] = Math.max(0, d.grid[i]);
                exported[i] = Math.max(0, -d.grid[i]);
            }
            if (!"CONSUMPTION".equalsIgnoreCase(s.type)) {
                series.put("solarProduction", d.pv);
            }
            series.put("consumption", d.load);
            series.put("selfConsumption", self);
            series.put("import", imported);
            series.put("export", exported);
            if (s.battery != null) {
                series.put("storagePower", d.storage);
            }
        }
        JsonObject root = header(state, s, day.atStartOfDay(), day.plusDays(1).atStartOfDay(), power ? "W" : "Wh");
        for (Map.Entry<String, double[]> e : series.entrySet()) {
            JsonArray points = new JsonArray();
            for (int i = 0; i < Measurements.SAMPLES; i++) {
                LocalDateTime t = day.atStartOfDay().plusMinutes((long) i * Measurements.STEP_MINUTES);
                points.add(point(t, i < d.valid ? Payloads.round(e.getValue()[i] * factor, 1) : null));
            }
            JsonObject category = new JsonObject();
            category.add(power ? "powers" : "energies", points);
            root.add(e.getKey(), category);
        }
        if (d != null && s.battery != null) {
            JsonArray points = new JsonArray();
            for (int i = 0; i < Measurements.SAMPLES; i++) {
                LocalDateTime t = day.atStartOfDay().plusMinutes((long) i * Measurements.STEP_MINUTES);
                points.add(point(t, i < d.valid ? Payloads.round(d.level[i], 1) : null));
            }
            JsonObject category = new JsonObject();
            category.add("levels", points);
            root.add("storageEnergyLevel", category);
        }
        Measurements.Totals t = state.measurements.totals(s, day, day);
        root.add("utilizationMeasures", utilization(s, t.days == 0 ? null : t));
        return root;
    }

    // ---- period charts ----

    private static List<Bucket> days(State state, State.Site s, LocalDate from, LocalDate to) {
        List<Bucket> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            out.add(bucket(state, s, d, d));
        }
        return out;
    }

    private static List<Bucket> months(State state, State.Site s, LocalDate first, int count) {
        List<Bucket> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            LocalDate m = first.plusMonths(i);
            out.add(bucket(state, s, m, YearMonth.from(m).atEndOfMonth()));
        }
        return out;
    }

    private static Bucket bucket(State state, State.Site s, LocalDate from, LocalDate to) {
        Measurements.Totals t = state.measurements.totals(s, from, to);
        return new Bucket(from.atStartOfDay(), t.days == 0 ? null : t);
    }

    private static JsonObject periodChart(State state, State.Site s, List<Bucket> buckets, LocalDateTime start, LocalDateTime end) {
        JsonObject root = header(state, s, start, end, "Wh");
        boolean consumptionOnly = "CONSUMPTION".equalsIgnoreCase(s.type);
        String[] names = consumptionOnly
                ? new String[]{"consumption", "selfConsumption", "import", "export"}
                : new String[]{"solarProduction", "consumption", "selfConsumption", "import", "export"};
        Measurements.Totals sum = new Measurements.Totals();
        for (Bucket b : buckets) {
            if (b.totals != null) {
                add(sum, b.totals);
            }
        }
        for (String name : names) {
            JsonArray points = new JsonArray();
            for (Bucket b : buckets) {
                points.add(point(b.start, b.totals == null ? null : Payloads.round(value(b.totals, name), 1)));
            }
            JsonObject category = new JsonObject();
            category.add("energies", points);
            root.add(name, category);
        }
        root.add("utilizationMeasures", utilization(s, sum.days == 0 ? null : sum));
        return root;
    }

    private static void add(Measurements.Totals sum, Measurements.Totals t) {
        sum.production += t.production;
        sum.consumption += t.consumption;
        sum.selfConsumption += t.selfConsumption;
        sum.fromBattery += t.fromBattery;
        sum.imported += t.imported;
        sum.exported += t.exported;
        sum.charged += t.charged;
        sum.discharged += t.discharged;
        sum.days += t.days;
    }

    private static double value(Measurements.Totals t, String name) {
        switch (name) {
            case "solarProduction":
                return t.production;
            case "consumption":
                return t.consumption;
            case "selfConsumption":
                return t.selfConsumption + t.fromBattery;
            case "import":
                return t.imported;
            case "export":
                return t.exported;
            default:
                return 0;
        }
    }

    // ---- shared parts ----

    private static JsonObject header(State state, State.Site s, LocalDateTime start, LocalDateTime end, String unit) {
        ZonedDateTime now = state.now(s);
        LocalDate installed = s.installed() != null ? s.installed() : now.toLocalDate();
        JsonObject root = new JsonObject();
        root.addProperty("fieldStartDate", Payloads.localAsUtcMillis(installed.atStartOfDay()));
        root.addProperty("fieldEndDate", Payloads.localAsUtcMillis(now.toLocalDateTime()));
        root.addProperty("dataStartDate", Payloads.localAsUtcMillis(start));
        root.addProperty("dataEndDate", Payloads.localAsUtcMillis(end.minusSeconds(1)));
        root.addProperty("isMSCMode", false);
        root.addProperty("measurementUnit", unit);
        return root;
    }

    private static JsonObject point(LocalDateTime t, Double value) {
        JsonObject p = new JsonObject();
        p.addProperty("date", Payloads.dateTime(t));
        if (value == null) {
            p.add("value", JsonNull.INSTANCE);
        } else {
            p.addProperty("value", value);
        }
        return p;
    }

    /**
     * The utilization card: production and consumption with their self-consumed, exported and
     * imported parts; percentages as fractions, -1 where the base is zero.
     */
    private static JsonObject utilization(State.Site s, Measurements.Totals t) {
        JsonObject u = new JsonObject();
        if (t == null) {
            return u;
        }
        double scale = Math.max(t.production, t.consumption) >= 1_000_000 ? 1_000_000 : 1000;
        String unit = scale == 1000 ? "kWh" : "MWh";
        double selfForProduction = Math.max(0, t.production - t.exported);
        double selfForConsumption = Math.max(0, t.consumption - t.imported);
        if (!"CONSUMPTION".equalsIgnoreCase(s.type)) {
            u.add("production", measure(t.production, scale, unit, null));
            u.add("selfConsumptionForProduction", measure(selfForProduction, scale, unit, share(selfForProduction, t.production)));
            u.add("export", measure(t.exported, scale, unit, share(t.exported, t.production)));
            double known = share(selfForProduction, t.production) + share(t.exported, t.production);
            u.addProperty("unknownProductionPercentage", t.production > 0 ? Payloads.round(Math.max(0, 1 - known), 4) : -1);
        }
        u.add("consumption", measure(t.consumption, scale, unit, null));
        u.add("selfConsumptionForConsumption", measure(selfForConsumption, scale, unit, share(selfForConsumption, t.consumption)));
        u.add("import", measure(t.imported, scale, unit, share(t.imported, t.consumption)));
        double knownC = share(selfForConsumption, t.consumption) + share(t.imported, t.consumption);
        u.addProperty("unknownConsumptionPercentage", t.consumption > 0 ? Payloads.round(Math.max(0, 1 - knownC), 4) : -1);
        return u;
    }

    private static double share(double part, double whole) {
        return whole > 0 ? Payloads.round(part / whole, 4) : -1;
    }

    private static JsonObject measure(double wh, double scale, String unit, Double percentage) {
        JsonObject m = new JsonObject();
        m.addProperty("value", Payloads.round(wh / scale, 2));
        m.addProperty("unit", unit);
        if (percentage != null) {
            m.addProperty("percentage", percentage);
        }
        return m;
    }

    // ---- comparative chart (site/{id}/energyCompare.json) ----

    /**
     * Production per month of each year since installation (element "month", x keys "01".."12",
     * one series per year, plus "estimated": the expected month from peak power, yearly yield and
     * the seasonal factors) and per year (element "year", x keys the years, series "total"); Wh.
     */
    static JsonObject energyCompare(State state, State.Site s) {
        LocalDate today = state.now(s).toLocalDate();
        int firstYear = s.installed() != null ? s.installed().getYear() : today.getYear();
        JsonObject month = new JsonObject();
        JsonArray monthAxis = new JsonArray();
        for (int m = 1; m <= 12; m++) {
            monthAxis.add(String.format("%02d", m));
        }
        month.add("xAxis", monthAxis);
        JsonObject year = new JsonObject();
        JsonArray yearAxis = new JsonArray();
        JsonObject totals = new JsonObject();
        for (int y = firstYear; y <= today.getYear(); y++) {
            JsonObject series = new JsonObject();
            double sum = 0;
            for (int m = 1; m <= 12; m++) {
                LocalDate first = LocalDate.of(y, m, 1);
                if (first.isAfter(today)) {
                    break;
                }
                Measurements.Totals t = state.measurements.totals(s, first, YearMonth.of(y, m).atEndOfMonth());
                if (t.days > 0) {
                    series.addProperty(String.format("%02d", m), Payloads.round(t.production, 0));
                    sum += t.production;
                }
            }
            if (series.size() > 0) {
                month.add(String.valueOf(y), series);
            }
            // Every year since installation has its total, 0 while nothing was measured (the app draws no empty series).
            yearAxis.add(String.valueOf(y));
            totals.addProperty(String.valueOf(y), Payloads.round(sum, 0));
        }
        double[] seasonal = state.seed.factors.seasonal;
        double seasonalSum = 0;
        for (double f : seasonal) {
            seasonalSum += f;
        }
        JsonObject estimated = new JsonObject();
        for (int m = 1; m <= 12; m++) {
            double wh = s.peakPowerKw * state.seed.factors.yieldKwhPerKwpYear * 1000 * seasonal[m - 1] / seasonalSum;
            estimated.addProperty(String.format("%02d", m), Payloads.round(wh, 0));
        }
        month.add("estimated", estimated);
        year.add("xAxis", yearAxis);
        year.add("total", totals);
        JsonObject compare = new JsonObject();
        compare.add("month", month);
        compare.add("year", year);
        JsonObject root = new JsonObject();
        root.add("energyCompare", compare);
        return root;
    }

    // ---- stand-alone dashboard (v3/sites/{id}?stats=...) ----

    /** The EnergyConsumptionWrapperResponse model: today, this month and total consumption. */
    static JsonObject energyConsumption(State state, State.Site s) {
        LocalDate today = state.now(s).toLocalDate();
        JsonObject c = new JsonObject();
        c.add("today", consumption(today, state.measurements.totals(s, today, today).consumption));
        c.add("month", consumption(today.withDayOfMonth(1), state.measurements.totals(s, today.withDayOfMonth(1), today).consumption));
        LocalDate first = s.installed() != null ? s.installed() : today;
        c.add("total", consumption(first, state.measurements.lifetime(s).consumption));
        JsonObject root = new JsonObject();
        root.add("EnergyConsumption", c);
        return root;
    }

    private static JsonObject consumption(LocalDate since, double wh) {
        JsonObject o = new JsonObject();
        o.addProperty("date", since.format(Payloads.DATE));
        boolean mega = wh >= 1_000_000;
        o.addProperty("unit", mega ? "MWh" : "kWh");
        o.addProperty("value", String.valueOf(Payloads.round(wh / (mega ? 1_000_000 : 1000), 2)));
        return o;
    }

    /**
     * The EstimatedProductionResponse model: yearly energy a PV system of the site's peak power
     * would produce, the CO2 it would save and the bill reduction (self-used part of the last
     * year's consumption at the site's energy price).
     */
    static JsonObject estimatedProduction(State state, State.Site s) {
        State.Factors f = state.seed.factors;
        double kwh = s.peakPowerKw * f.yieldKwhPerKwpYear;
        LocalDate today = state.now(s).toLocalDate();
        double consumedKwh = state.measurements.totals(s, today.minusDays(364), today).consumption / 1000;
        double reduction = Math.min(kwh, consumedKwh) * s.energyPrice;
        JsonObject e = new JsonObject();
        e.add("estimatedEnergy", valueUnit(Payloads.round(kwh, 0), "kWh"));
        e.add("co2", valueUnit(Payloads.round(kwh * f.co2KgPerKwh, 0), "kg"));
        e.add("electricBillReduction", valueUnit(Payloads.round(reduction, 2), s.currency == null ? "" : s.currency));
        JsonObject root = new JsonObject();
        root.add("EstimatedProduction", e);
        return root;
    }

    private static JsonObject valueUnit(double value, String unit) {
        JsonObject o = new JsonObject();
        o.addProperty("value", String.valueOf(value));
        o.addProperty("unit", unit);
        return o;
    }
}
