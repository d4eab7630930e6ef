/*
 * Stand-in for the vendor's servers (main API, services API, home-automation API), which can't be
 * had: turns a site's seeded day of measurements into 15-minute samples for any day since the
 * site's installation (production scaled by the month's seasonal factor, past days also by the
 * seed's day factors), runs the
 * battery over each day, and sums energies for periods. Charts, current power, power flow and
 * overviews are all computed from this.
 */
package server;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Measurements of the seeded sites, in 15-minute samples. */
final class Measurements {

    static final int STEP_MINUTES = 15;
    static final int SAMPLES = 24 * 60 / STEP_MINUTES;

    /** One day of samples (W, except level in %). Only the first {@code valid} samples hold data. */
    static final class DayData {
        final LocalDate date;
        final double[] pv = new double[SAMPLES];
        final double[] load = new double[SAMPLES];
        /** Battery power, + while charging, - while discharging. */
        final double[] storage = new double[SAMPLES];
        /** Grid power, + import, - export. */
        final double[] grid = new double[SAMPLES];
        /** Battery charge level in % (at the end of the sample). */
        final double[] level = new double[SAMPLES];
        /** PV used directly by the load. */
        final double[] selfUse = new double[SAMPLES];
        /** Battery discharge used by the load. */
        final double[] fromBattery = new double[SAMPLES];
        int valid;
        /** Fraction of the sample at index valid-1 that has elapsed (1 for past days). */
        double lastFraction = 1;

        DayData(LocalDate date) {
            this.date = date;
        }

        /** Energy in Wh of the positive part (sign +1) or the negative part (sign -1) of a series. */
        double energyWh(double[] series, int sign) {
            double wh = 0;
            for (int i = 0; i < valid; i++) {
                double v = series[i] * sign;
                if (v > 0) {
                    double weight = i == valid - 1 ? lastFraction : 1;
                    wh += v * weight * STEP_MINUTES / 60.0;
                }
            }
            return wh;
        }

        double energyWh(double[] series) {
            return energyWh(series, 1);
        }
    }

    /** Energy sums (Wh) of one period. */
    static final class Totals {
        double production;
        double consumption;
        double selfConsumption;
        double fromBattery;
        double imported;
        double exported;
        double charged;
        double discharged;
        int days;

        void add(DayData d) {
            production += d.energyWh(d.pv);
            consumption += d.energyWh(d.load);
            selfConsumption += d.energyWh(d.selfUse);
            fromBattery += d.energyWh(d.fromBattery);
            imported += d.energyWh(d.grid, 1);
            exported += d.energyWh(d.grid, -1);
            charged += d.energyWh(d.storage, 1);
            discharged += d.energyWh(d.storage, -1);
            days++;
        }
    }

    private final State state;
    private final Map<String, DayData> pastDays = new ConcurrentHashMap<>();

    Measurements(State state) {
        this.state = state;
    }

    /** The day's samples; null before installation or after today (site time). */
    DayData day(State.Site site, LocalDate date) {
        ZonedDateTime now = state.now(site);
        LocalDate today = now.toLocalDate();
        if (site.measurements == null || date.isAfter(today)
                || (site.installed() != null && date.isBefore(site.installed()))) {
            return null;
        }
        if (date.isBefore(today)) {
            return pastDay(site, date, today);
        }
        double minutes = Duration.between(now.truncatedTo(ChronoUnit.DAYS), now).getSeconds() / 60.0;
        int started = (int) Math.floor(minutes / STEP_MINUTES) + 1;
        double fraction = (minutes - (started - 1) * STEP_MINUTES) / STEP_MINUTES;
        return compute(site, date, today, Math.min(started, SAMPLES), fraction, startLevel(site, date, today));
    }

    /**
     * A past day, computed in order from the last computed day (or the installation day) so the
     * battery starts each day where it ended the day before.
     */
    private DayData pastDay(State.Site site, LocalDate date, LocalDate today) {
        DayData cached = pastDays.get(key(site, date, today));
        if (cached != null) {
            return cached;
        }
        LocalDate installed = site.installed();
        LocalDate first = date;
        while (installed != null && first.minusDays(1).isAfter(installed.minusDays(1))
                && !pastDays.containsKey(key(site, first.minusDays(1), today))) {
            first = first.minusDays(1);
        }
        DayData d = null;
        for (LocalDate day = first; !day.isAfter(date); day = day.plusDays(1)) {
            d = compute(site, day, today, SAMPLES, 1, startLevel(site, day, today));
            pastDays.put(key(site, day, today), d);
        }
        return d;
    }

    /** Battery level (%) at the start of a day: the previous day's end level, or the seed's start level. */
    private double startLevel(State.Site site, LocalDate date, LocalDate today) {
        if (site.battery == null) {
            return 0;
        }
        LocalDate installed = site.installed();
        DayData previous = installed == null || date.minusDays(1).isBefore(installed)
                ? null : pastDays.get(key(site, date.minusDays(1), today));
        if (previous == null && installed != null && !date.minusDays(1).isBefore(installed)) {
            previous = pastDay(site, date.minusDays(1), today);
        }
        return previous == null ? site.battery.startLevelPercent : previous.level[SAMPLES - 1];
    }

    private static String key(State.Site site, LocalDate date, LocalDate today) {
        return site.id + "/" + date + "/" + today;
    }

    /** Sums the days from..to (inclusive, site time) that have data. */
    Totals totals(State.Site site, LocalDate from, LocalDate to) {
        Totals t = new Totals();
        LocalDate start = from;
        if (site.installed() != null && start.isBefore(site.installed())) {
            start = site.installed();
        }
        for (LocalDate d = start; !d.isAfter(to); d = d.plusDays(1)) {
            DayData day = day(site, d);
            if (day != null) {
                t.add(day);
            }
        }
        return t;
    }

    /** Totals since installation up to now. */
    Totals lifetime(State.Site site) {
        LocalDate today = state.now(site).toLocalDate();
        LocalDate from = site.installed() != null ? site.installed() : today;
        return totals(site, from, today);
    }

    /** Index of the current sample of today. */
    int currentIndex(DayData today) {
        return Math.max(0, today.valid - 1);
    }

    private DayData compute(State.Site site, LocalDate date, LocalDate today, int valid, double lastFraction, double startLevelPercent) {
        DayData d = new DayData(date);
        d.valid = valid;
        d.lastFraction = lastFraction;
        long daysAgo = ChronoUnit.DAYS.between(date, today);
        double pf = 1;
        double cf = 1;
        if (daysAgo > 0) {
            double[] p = site.history.productionFactors;
            double[] c = site.history.consumptionFactors;
            pf = p == null || p.length == 0 ? 1 : p[(int) ((daysAgo - 1) % p.length)];
            cf = c == null || c.length == 0 ? 1 : c[(int) ((daysAgo - 1) % c.length)];
        }
        // The measured day is the reference (seasonal factor 1); each day's month scales it.
        pf *= state.seed.factors.seasonal[date.getMonthValue() - 1];
        State.Day m = site.measurements;
        State.Battery b = site.battery;
        double capacityWh = b == null ? 0 : b.totalKwh() * 1000;
        double maxW = b == null ? 0 : b.maxPowerKw * 1000;
        double levelWh = b == null ? 0 : capacityWh * startLevelPercent / 100.0;
        long dayStartMs = date.atStartOfDay(site.zone()).toInstant().toEpochMilli();
        double hours = STEP_MINUTES / 60.0;
        for (int i = 0; i < valid; i++) {
            double minute = i * STEP_MINUTES + STEP_MINUTES / 2.0;
            double pv = Math.max(0, interpolate(m.production, m.intervalMinutes, minute) * pf);
            double load = Math.max(0, interpolate(m.consumption, m.intervalMinutes, minute) * cf);
            double direct = Math.min(pv, load);
            double surplus = pv - direct;
            double deficit = load - direct;
            double charge = 0;
            double discharge = 0;
            if (b != null) {
                // The battery keeps the backup reserve in effect at that time.
                double floorWh = capacityWh * b.reserveAt(dayStartMs + (long) i * STEP_MINUTES * 60_000L) / 100.0;
                charge = Math.min(surplus, Math.min(maxW, (capacityWh - levelWh) / hours));
                discharge = Math.min(deficit, Math.min(maxW, Math.max(0, levelWh - floorWh) / hours));
                levelWh += (charge - discharge) * hours;
            }
            d.pv[i] = pv;
            d.load[i] = load;
            d.selfUse[i] = direct;
            d.fromBattery[i] = discharge;
            d.storage[i] = charge - discharge;
            d.grid[i] = (deficit - discharge) - (surplus - charge);
            d.level[i] = capacityWh > 0 ? levelWh * 100 / capacityWh : 0;
        }
        return d;
    }

    /** Value at a minute of the day; values sit at the middle of their intervals. */
    static double interpolate(double[] values, int intervalMinutes, double minute) {
        if (values == null || values.length == 0) {
            return 0;
        }
        double x = minute / intervalMinutes - 0.5;
        if (x <= 0) {
            return values[0];
        }
        if (x >= values.length - 1) {
            return values[values.length - 1];
        }
        int i = (int) Math.floor(x);
        double f = x - i;
        return values[i] * (1 - f) + values[i + 1] * f;
    }
}
