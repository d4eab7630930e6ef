/*
 * Stand-in for the vendor's servers, which can't be had: the site layout answers (logical tree of
 * inverters, strings and optimizer modules, physical map, energies per component and period,
 * component info). A site with "layout": true in the seed gets one module per 400 Wp of its peak
 * power, one inverter per 10 kWp and strings of at most 14 modules; the modules share the site's
 * measured production for the period (each with a fixed yield factor of its own).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Layout payloads of a site. */
final class Layout {

    static final String[] HIERARCHY_COLORS = {"#4CAF50", "#2196F3", "#FF9800", "#9C27B0", "#009688"};
    private static final int LOW_COLOR = 0x0D47A1;
    private static final int HIGH_COLOR = 0x90CAF9;
    private static final double MODULE_KW = 0.4;
    private static final int MODULE_W_PX = 60;
    private static final int MODULE_H_PX = 100;
    private static final int SPACING_PX = 4;

    /** One component of the generated layout. */
    static final class Component {
        long id;
        String type;
        String name;
        String serial;
        int order;
        /** Share of the site's production (modules: own share; others: sum of their modules). */
        double share;
        final List<Component> children = new ArrayList<>();
        Component parent;
        int moduleCount;
        int row;
        int column;
    }

    final State.Site site;
    final List<Component> inverters = new ArrayList<>();
    final List<Component> strings = new ArrayList<>();
    final List<Component> modules = new ArrayList<>();

    private Layout(State.Site site) {
        this.site = site;
        long base = site.id * 10000;
        int moduleCount = Math.max(1, (int) Math.round(site.peakPowerKw / MODULE_KW));
        int inverterCount = Math.max(1, (int) Math.ceil(site.peakPowerKw / 10.0));
        double factorSum = 0;
        int m = 0;
        int st = 0;
        for (int k = 1; k <= inverterCount; k++) {
            Component inv = new Component();
            inv.id = base + k;
            inv.type = "INVERTER";
            inv.name = "Inverter " + k;
            inv.serial = k == 1 && site.battery != null && site.battery.inverterSerial != null
                    ? site.battery.inverterSerial : serial("7E2421", String.format("063%06d", site.id * 100 + k));
            inv.order = k;
            inverters.add(inv);
            int invModules = moduleCount / inverterCount + (k <= moduleCount % inverterCount ? 1 : 0);
            int stringCount = Math.max(1, (int) Math.ceil(invModules / 14.0));
            for (int j = 1; j <= stringCount; j++) {
                Component str = new Component();
                str.id = base + 100 + (++st);
                str.type = "STRING";
                str.name = "String " + k + "." + j;
                str.order = j;
                str.parent = inv;
                inv.children.add(str);
                strings.add(str);
                int strModules = invModules / stringCount + (j <= invModules % stringCount ? 1 : 0);
                int columns = Math.min(strModules, 7);
                for (int i = 0; i < strModules; i++) {
                    Component mod = new Component();
                    mod.id = base + 1000 + (++m);
                    mod.type = "OPTIMIZER";
                    mod.name = "Module " + k + "." + j + "." + (i + 1);
                    mod.serial = String.format("%04X%04X-%02X", site.id & 0xFFFF, m, (int) (mod.id % 251));
                    mod.order = i + 1;
                    mod.parent = str;
                    mod.row = i / columns;
                    mod.column = i % columns;
                    // A fixed yield factor per module, 0.93 to 1.03.
                    double x = Math.sin(mod.id * 12.9898) * 43758.5453;
                    mod.share = 0.93 + 0.1 * (x - Math.floor(x));
                    factorSum += mod.share;
                    str.children.add(mod);
                    modules.add(mod);
                }
                str.moduleCount = strModules;
            }
        }
        for (Component mod : modules) {
            mod.share /= factorSum;
            mod.parent.share += mod.share;
            mod.parent.parent.share += mod.share;
        }
        for (Component inv : inverters) {
            for (Component str : inv.children) {
                inv.moduleCount += str.moduleCount;
            }
        }
    }

    /** The site's layout; 404 when the site has none. */
    static Layout of(State.Site site) {
        if (!site.layout) {
            throw new Http.Fail(404, "Site " + site.id + " has no layout");
        }
        return new Layout(site);
    }

    /**
     * An inverter serial of the form the app checks (QrCodeUtils.isValidSerialNumber): week and year,
     * a 9-digit address, and the low byte of the sum of the address's last four bytes, in hex.
     */
    static String serial(String weekYear, String address) {
        int sum = 0;
        for (int i = 1; i < 9; i += 2) {
            sum += Integer.parseInt(address.substring(i, i + 2), 16);
        }
        return weekYear + "-" + address + "-" + String.format("%02X", sum & 0xFF);
    }

    /**
     * The part of a serial that the app's sign-up sends, whatever form it was typed or scanned in: the
     * address's last 8 digits and the checksum.
     */
    static String signUpPart(String serial) {
        String[] p = serial.trim().toUpperCase(Locale.ROOT).split("-");
        String address = p.length < 2 ? "" : p[p.length - 2];
        return address.substring(Math.max(0, address.length() - 8)) + "-" + p[p.length - 1];
    }

    /** Serial numbers of the site's inverters (also for sites whose layout is not shown). */
    static List<String> inverterSerials(State.Site site) {
        List<String> out = new ArrayList<>();
        for (Component c : new Layout(site).inverters) {
            out.add(c.serial);
        }
        return out;
    }

    Component find(long id) {
        for (List<Component> list : List.of(inverters, strings, modules)) {
            for (Component c : list) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    // ---- energies ----

    /** Site production (Wh) for a period: DAY, WEEK, MONTH, YEAR or ALL. */
    static double production(State state, State.Site s, String timeUnit) {
        LocalDate today = state.now(s).toLocalDate();
        switch (timeUnit == null ? "DAY" : timeUnit.toUpperCase(Locale.ROOT)) {
            case "DAY":
                return state.measurements.totals(s, today, today).production;
            case "WEEK":
                return state.measurements.totals(s, today.minusDays(6), today).production;
            case "MONTH":
                return state.measurements.totals(s, today.withDayOfMonth(1), today).production;
            case "YEAR":
                return state.measurements.totals(s, today.withDayOfYear(1), today).production;
            case "ALL":
                return state.measurements.lifetime(s).production;
            default:
                throw new Http.Fail(400, "Unknown timeUnit " + timeUnit);
        }
    }

    /** ComponentEnergy of a component for the period's site production. */
    JsonObject energy(Component c, double siteWh) {
        double wh = siteWh * c.share;
        String units = wh < 1000 ? "Wh" : wh < 1_000_000 ? "kWh" : "MWh";
        double scale = "Wh".equals(units) ? 1 : "kWh".equals(units) ? 1000 : 1_000_000;
        JsonObject e = new JsonObject();
        e.addProperty("energy", Payloads.round(wh / scale, 2));
        e.addProperty("units", units);
        double perModule = c.moduleCount > 0 ? c.share / c.moduleCount : c.share;
        e.addProperty("color", heat(perModule));
        if (c.moduleCount > 0) {
            e.addProperty("groupColor", heat(perModule));
            e.addProperty("moduleEnergy", Payloads.round(wh / c.moduleCount / scale, 2));
        }
        return e;
    }

    /** Heat colour of a per-module share, between the site's weakest and strongest module. */
    private String heat(double moduleShare) {
        double min = Double.MAX_VALUE;
        double max = 0;
        for (Component m : modules) {
            min = Math.min(min, m.share);
            max = Math.max(max, m.share);
        }
        double r = max > min ? Math.max(0, Math.min(1, (moduleShare - min) / (max - min))) : 1;
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int lo = (LOW_COLOR >> shift) & 0xFF;
            int hi = (HIGH_COLOR >> shift) & 0xFF;
            rgb |= ((int) Math.round(lo + (hi - lo) * r)) << shift;
        }
        return String.format("#%06X", rgb);
    }

    // ---- logical ----

    /** LogicalLayoutResponse: the inverters; those in expand also carry their strings and modules. */
    JsonObject logical(State state, Set<Long> expand, String timeUnit) {
        double siteWh = production(state, site, timeUnit);
        JsonObject reporters = new JsonObject();
        JsonArray rootChildren = new JsonArray();
        for (Component inv : inverters) {
            rootChildren.add(node(inv, expand.contains(inv.id), siteWh, reporters));
        }
        JsonObject rootData = new JsonObject();
        rootData.addProperty("id", site.id);
        rootData.addProperty("name", site.name);
        rootData.addProperty("displayName", site.name);
        JsonObject root = new JsonObject();
        root.add("data", rootData);
        root.add("children", rootChildren);
        root.addProperty("numberOfChilds", inverters.size());
        JsonArray colors = new JsonArray();
        for (int i = 0; i < inverters.size(); i++) {
            colors.add(HIERARCHY_COLORS[i % HIERARCHY_COLORS.length]);
        }
        JsonObject o = new JsonObject();
        o.addProperty("siteId", site.id);
        o.add("logicalTree", root);
        o.add("reportersData", reporters);
        o.add("hierarchyColors", colors);
        o.addProperty("expanded", false);
        o.addProperty("hasPhysical", true);
        return o;
    }

    private JsonObject node(Component c, boolean withChildren, double siteWh, JsonObject reporters) {
        JsonObject data = new JsonObject();
        data.addProperty("id", c.id);
        data.addProperty("relativeOrder", c.order);
        data.addProperty("type", c.type);
        data.addProperty("name", c.name);
        data.addProperty("displayName", c.name);
        if (c.serial != null) {
            data.addProperty("serialNumber", c.serial);
        }
        JsonObject energy = energy(c, siteWh);
        data.add("componentEnergy", energy);
        reporters.add(String.valueOf(c.id), energy);
        JsonArray children = new JsonArray();
        JsonArray childIds = new JsonArray();
        for (Component child : c.children) {
            childIds.add(child.id);
            if (withChildren) {
                children.add(node(child, true, siteWh, reporters));
            }
        }
        JsonObject n = new JsonObject();
        n.add("data", data);
        n.add("children", children);
        n.addProperty("numberOfChilds", c.children.size());
        n.add("childIds", childIds);
        return n;
    }

    // ---- physical ----

    /** PhysicalLayoutResponse: one group (roof area) per string, the inverters beside them. */
    JsonObject physical() {
        JsonArray groups = new JsonArray();
        JsonArray inverterList = new JsonArray();
        int y = SPACING_PX * 10;
        int groupLeft = 160;
        int width = 0;
        for (Component inv : inverters) {
            int inverterTop = y;
            for (Component str : inv.children) {
                int columns = Math.min(str.moduleCount, 7);
                int rows = (int) Math.ceil(str.moduleCount / (double) columns);
                int w = columns * MODULE_W_PX + (columns - 1) * SPACING_PX;
                int h = rows * MODULE_H_PX + (rows - 1) * SPACING_PX;
                JsonArray mods = new JsonArray();
                for (Component m : str.children) {
                    JsonObject pm = new JsonObject();
                    pm.addProperty("id", m.id);
                    pm.addProperty("inverterId", inv.id);
                    pm.addProperty("row", m.row);
                    pm.addProperty("column", m.column);
                    mods.add(pm);
                }
                JsonArray inverterIds = new JsonArray();
                inverterIds.add(inv.id);
                JsonObject g = new JsonObject();
                g.addProperty("id", str.id);
                g.addProperty("rows", rows);
                g.addProperty("columns", columns);
                g.addProperty("numOfOptimizers", str.moduleCount);
                g.addProperty("horizontalSpacing", SPACING_PX);
                g.addProperty("verticalSpacing", SPACING_PX);
                g.addProperty("moduleWidth", MODULE_W_PX);
                g.addProperty("moduleHeight", MODULE_H_PX);
                g.addProperty("moduleTilt", 30);
                g.addProperty("moduleOrientation", "VERTICAL");
                g.add("invertersIds", inverterIds);
                g.add("modules", mods);
                g.add("rectangle", rectangle(groupLeft, y, w, h, Payloads.round(str.moduleCount * MODULE_KW, 1)));
                groups.add(g);
                y += h + SPACING_PX * 10;
                width = Math.max(width, groupLeft + w);
            }
            JsonObject pi = new JsonObject();
            pi.addProperty("id", inv.id);
            pi.add("rectangle", rectangle(SPACING_PX * 5, inverterTop, 100, 140, 0));
            inverterList.add(pi);
        }
        JsonObject dimension = new JsonObject();
        dimension.addProperty("width", width + SPACING_PX * 10);
        dimension.addProperty("height", y);
        JsonObject o = new JsonObject();
        o.addProperty("siteId", site.id);
        o.add("groups", groups);
        o.add("inverters", inverterList);
        o.add("siteDefaultDimension", dimension);
        return o;
    }

    private static JsonObject rectangle(double x, double y, double w, double h, double value) {
        JsonObject r = new JsonObject();
        r.addProperty("x", x);
        r.addProperty("y", y);
        r.addProperty("width", w);
        r.addProperty("height", h);
        r.addProperty("rotation", 0);
        r.addProperty("value", value);
        return r;
    }

    // ---- energy map and info ----

    /** Map id -> ComponentEnergy for every inverter and string plus the asked modules. */
    JsonObject energies(State state, Set<Long> reporters, String timeUnit) {
        double siteWh = production(state, site, timeUnit);
        JsonObject out = new JsonObject();
        for (Component c : inverters) {
            out.add(String.valueOf(c.id), energy(c, siteWh));
        }
        for (Component c : strings) {
            out.add(String.valueOf(c.id), energy(c, siteWh));
        }
        for (Long id : reporters) {
            Component c = find(id);
            if (c != null) {
                out.add(String.valueOf(c.id), energy(c, siteWh));
            }
        }
        return out;
    }

    /** Map id -> ComponentInfo with the component's current measurements. */
    JsonObject info(State state, Set<Long> reporters) {
        Payloads.Now n = Payloads.now(state, site);
        double todayWh = production(state, site, "DAY");
        boolean us = "US".equalsIgnoreCase(site.countryCode);
        JsonObject out = new JsonObject();
        for (Long id : reporters) {
            Component c = find(id);
            if (c == null) {
                continue;
            }
            double watts = n.pvW * c.share;
            JsonObject measurements = new JsonObject();
            JsonObject p1 = new JsonObject();
            JsonObject p2 = new JsonObject();
            JsonObject p3 = new JsonObject();
            JsonObject info = new JsonObject();
            if ("OPTIMIZER".equals(c.type)) {
                double volts = watts > 1 ? 38.5 : 1.0;
                info.addProperty("manufacturer", "Evnelio");
                info.addProperty("model", "P401 Power Optimizer");
                measurements.addProperty("Power", String.format(Locale.US, "%.1f W", watts));
                measurements.addProperty("Voltage", String.format(Locale.US, "%.1f V", volts));
                measurements.addProperty("Current", String.format(Locale.US, "%.2f A", watts > 1 ? watts / volts : 0));
                measurements.addProperty("Energy today", String.format(Locale.US, "%.0f Wh", todayWh * c.share));
            } else {
                info.addProperty("manufacturer", "Evnelio");
                info.addProperty("model", "INVERTER".equals(c.type) ? "SE" + Math.round(c.moduleCount * MODULE_KW) + "K Home" : "String");
                measurements.addProperty("Power", String.format(Locale.US, "%.2f kW", watts / 1000));
                measurements.addProperty("Energy today", String.format(Locale.US, "%.2f kWh", todayWh * c.share / 1000));
                if ("INVERTER".equals(c.type)) {
                    double phaseVolts = us ? 120 : 230;
                    double hz = us ? 60 : 50;
                    JsonObject[] phases = {p1, p2, p3};
                    for (JsonObject p : phases) {
                        p.addProperty("Voltage", String.format(Locale.US, "%.1f V", phaseVolts));
                        p.addProperty("Current", String.format(Locale.US, "%.2f A", watts / 3 / phaseVolts));
                        p.addProperty("Frequency", String.format(Locale.US, "%.2f Hz", hz));
                    }
                }
            }
            info.add("localizedMeasurements", measurements);
            info.add("localizedPhase1Measurements", p1);
            info.add("localizedPhase2Measurements", p2);
            info.add("localizedPhase3Measurements", p3);
            out.add(String.valueOf(c.id), info);
        }
        return out;
    }
}
