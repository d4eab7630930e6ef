/*
 * Stand-in for the vendor's servers, which can't be had: the "services" API (base URL
 * .../services/): power flow of a site (computed from its measurements) and weather, in JSON.
 */
package server;

import com.google.gson.JsonObject;

/** Routes of the services API (relative to /services/). */
final class ServicesApi {

    private final State state;

    ServicesApi(State state) {
        this.state = state;
    }

    void register(Http.Routes r) {
        r.get("m/powerflow/site/{siteId}/latest", req -> Http.Reply.json(PowerFlow.flow(state, site(req), false)));
        r.get("m/powerflow/site/{siteId}/loadType", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("loadType", site(req).loadType);
            return Http.Reply.json(o);
        });
        r.get("m/powerflow/mobile/featureEnable", req -> {
            State.Site s = state.site(req.user(), req.qLong("site", -1));
            JsonObject o = new JsonObject();
            // The power flow needs consumption measurements (a meter) besides production.
            o.addProperty("featureEnable", s.measurements != null && s.measurements.consumption != null);
            return Http.Reply.json(o);
        });
        r.get("weather/getWeatherWidget", req -> Http.Reply.json(
                Weather.widget(state, state.site(req.user(), req.qLong("siteId", -1)), req.user())));
        r.open("GET", "weather/m/isWeatherEnabled", req ->
                Http.Reply.json(state.seed.weatherWidgetApplications.contains(req.q("application", ""))));
    }

    private State.Site site(Http.Req req) {
        return state.site(req.user(), req.varLong("siteId"));
    }
}
