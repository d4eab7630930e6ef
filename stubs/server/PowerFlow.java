/*
 * Stand-in for the vendor's servers, which can't be had: the site's current power flow (PV, load,
 * grid, storage and the connections between them), computed from the current 15-minute sample of
 * the site's measurements. Used by the main API (currentPowerFlow.json) and the services API
 * (m/powerflow/site/{id}/latest).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Power-flow payloads (unit kW). */
final class PowerFlow {

    /** Below this many W a flow counts as none. */
    private static final double THRESHOLD_W = 10;

    private PowerFlow() {
    }

    /**
     * The flow as the SiteCurrentPowerFlow model (element keys "PV", "LOAD"... when upperCaseKeys)
     * or as the CurrentPowerFlow model (keys "pv", "load"...).
     */
    static JsonObject flow(State state, State.Site s, boolean upperCaseKeys) {
        Payloads.Now n = Payloads.now(state, s);
        boolean measured = n.today != null;
        JsonObject o = new JsonObject();
        o.addProperty("updateRefreshRate", 3L);
        o.addProperty("unit", "kW");
        o.add(key("GRID", upperCaseKeys), element(measured ? Math.abs(n.gridW) : -1, measured));
        o.add(key("LOAD", upperCaseKeys), element(measured ? n.loadW : -1, measured));
        o.add(key("PV", upperCaseKeys), element(measured ? n.pvW : -1, measured));
        if (s.battery != null) {
            o.add(key("STORAGE", upperCaseKeys), storage(s, n, measured));
        }
        JsonArray connections = new JsonArray();
        if (measured) {
            double selfUse = n.today.selfUse[n.index];
            double charge = Math.max(0, n.storageW);
            double discharge = Math.max(0, -n.storageW);
            if (selfUse > THRESHOLD_W) {
                connections.add(connection("PV", "LOAD"));
            }
            if (charge > THRESHOLD_W) {
                connections.add(connection("PV", "STORAGE"));
            }
            if (discharge > THRESHOLD_W) {
                connections.add(connection("STORAGE", "LOAD"));
            }
            if (n.gridW < -THRESHOLD_W) {
                connections.add(connection("LOAD", "GRID"));
            }
            if (n.gridW > THRESHOLD_W) {
                connections.add(connection("GRID", "LOAD"));
            }
        }
        o.add("connections", connections);
        o.addProperty("loadType", s.loadType);
        return o;
    }

    private static String key(String name, boolean upper) {
        return upper ? name : name.toLowerCase();
    }

    private static JsonObject element(double watts, boolean measured) {
        JsonObject e = new JsonObject();
        if (!measured) {
            e.addProperty("status", "Disabled");
            return e;
        }
        e.addProperty("status", watts > THRESHOLD_W ? "Active" : "Idle");
        e.addProperty("currentPower", Payloads.round(watts / 1000, 2));
        return e;
    }

    private static JsonObject storage(State.Site s, Payloads.Now n, boolean measured) {
        JsonObject e = new JsonObject();
        if (!measured) {
            e.addProperty("status", "Disabled");
            return e;
        }
        double capacityWh = s.battery.totalKwh() * 1000;
        double levelWh = capacityWh * n.levelPercent / 100;
        String status;
        int minutesLeft = -1;
        if (n.storageW > THRESHOLD_W) {
            status = "Charging";
            minutesLeft = (int) Math.round((capacityWh - levelWh) / n.storageW * 60);
        } else if (n.storageW < -THRESHOLD_W) {
            status = "Discharging";
            minutesLeft = (int) Math.round(levelWh / -n.storageW * 60);
        } else {
            status = "Idle";
        }
        e.addProperty("status", status);
        e.addProperty("currentPower", Payloads.round(Math.abs(n.storageW) / 1000, 2));
        e.addProperty("chargeLevel", Payloads.round(n.levelPercent, 0));
        e.addProperty("timeLeft", minutesLeft);
        e.addProperty("critical", n.levelPercent < 10);
        e.addProperty("houseBackup", false);
        return e;
    }

    private static JsonObject connection(String from, String to) {
        JsonObject c = new JsonObject();
        c.addProperty("from", from);
        c.addProperty("to", to);
        return c;
    }
}
