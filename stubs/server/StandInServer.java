/*
 * Stand-in for the vendor's servers, which can't be had: one small working replacement for the
 * app's three HTTP services, the main API (XML and JSON, under /api/, also /apigw/api/), the
 * "services" API (power flow, weather, under /services/) and the home-automation API (under
 * /api/homeautomation/).
 * It runs in-process on 127.0.0.1 at a free port (JDK com.sun.net.httpserver), keeps its state in
 * memory seeded from seed.json, and computes every answer from that state.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start()} (returns the base URL, e.g. {@code http://127.0.0.1:41234/}); the
 * app's clients then use {@link #mainApiUrl()}, {@link #servicesUrl()} and
 * {@link #homeAutomationUrl()}; {@link AppServerSettings} writes them into the app's settings.
 */
public final class StandInServer {

    static final String SESSION_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE";
    static final String CSRF_COOKIE = "CSRF-TOKEN";
    static final String CSRF_HEADER = "X-CSRF-TOKEN";

    private static StandInServer running;

    private final HttpServer http;
    private final List<HttpServer> extraPorts = new ArrayList<>();
    private final ExecutorService executor;
    final State state;
    private final List<Http.Route> routes = new ArrayList<>();
    private final String baseUrl;

    private StandInServer(State state, int port) throws IOException {
        this.state = state;
        MainApi mainApi = new MainApi(state);
        mainApi.register(new Http.Routes(routes, "/api/"));
        // The app's environment URLs (LoginActivity's picker and custom dialogs) end in /apigw/api/.
        mainApi.register(new Http.Routes(routes, "/apigw/api/"));
        new ServicesApi(state).register(new Http.Routes(routes, "/services/"));
        new HomeAutomationApi(state).register(new Http.Routes(routes, "/api/homeautomation/"));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts the server (once per process) at a free port; returns its base URL. */
    public static synchronized String start() {
        return start(0);
    }

    /** Starts the server at the given port (0 = a free one); returns its base URL. */
    public static synchronized String start(int port) {
        if (running == null) {
            try {
                running = new StandInServer(State.load(), port);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running.baseUrl;
    }

    /**
     * Also serves on another loopback address and port (same state), e.g. the fixed ports
     * LoginActivity's custom-environment dialogs put in the URL (8080 for the main API, 8083 for
     * home automation). Returns false when the port is taken there.
     */
    public static synchronized boolean alsoListenOn(String loopbackHost, int port) {
        StandInServer server = requireRunning();
        try {
            HttpServer extra = HttpServer.create(new InetSocketAddress(InetAddress.getByName(loopbackHost), port), 0);
            extra.setExecutor(server.executor);
            extra.createContext("/", server::serve);
            extra.start();
            server.extraPorts.add(extra);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Stops the server; the next start begins again from the seed. */
    public static synchronized void stop() {
        if (running != null) {
            for (HttpServer extra : running.extraPorts) {
                extra.stop(0);
            }
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** Fixes the server's clock (tests); null returns to the system clock. */
    public static synchronized void setClock(Clock clock) {
        requireRunning().state.clock = clock == null ? Clock.systemUTC() : clock;
    }

    public static synchronized String baseUrl() {
        return requireRunning().baseUrl;
    }

    /** Base URL of the main API (the app's LoginActivity environment URL). */
    public static String mainApiUrl() {
        return baseUrl() + "api/";
    }

    /** Base URL of the services API (power flow, weather). */
    public static String servicesUrl() {
        return baseUrl() + "services/";
    }

    /** Base URL of the home-automation API. */
    public static String homeAutomationUrl() {
        return baseUrl() + "api/homeautomation/";
    }

    /**
     * The path (relative to the main API URL) of the verification link the server "e-mails" to a
     * self-registered owner, or null; tests use it in place of the e-mail.
     */
    public static synchronized String verificationLink(String email) {
        return MainApi.verificationLink(requireRunning().state, email);
    }

    /** The push-notification device tokens the app registered for the user (tests read them). */
    public static synchronized List<String> deviceTokens(String email) {
        List<String> tokens = new ArrayList<>();
        State.User u = requireRunning().state.userByEmail(email);
        synchronized (u) {
            u.deviceTokens.forEach(t -> tokens.add(t.get("deviceToken").getAsString()));
        }
        return tokens;
    }

    /** The site's battery of that name stops communicating (tests): the storage answer reports it NOT_ACTIVE since its last sample. */
    public static synchronized void stopCommunicating(long siteId, String batteryName) {
        State state = requireRunning().state;
        State.Site s = state.sites.get(siteId);
        for (State.Battery u : s.battery.all()) {
            if (u.name.equals(batteryName)) {
                u.silentSinceMs = Payloads.now(state, s).lastUpdate;
            }
        }
    }

    static synchronized State state() {
        return requireRunning().state;
    }

    private static StandInServer requireRunning() {
        if (running == null) {
            throw new IllegalStateException("stand-in server not started");
        }
        return running;
    }

    // ---- dispatch ----

    private void serve(HttpExchange exchange) throws IOException {
        Http.Reply reply;
        try {
            Http.Req req = new Http.Req(exchange);
            reply = dispatch(req);
        } catch (Http.Fail f) {
            reply = Http.Reply.status(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Http.Reply.status(500, String.valueOf(e));
        }
        try {
            for (String[] h : reply.headers) {
                exchange.getResponseHeaders().add(h[0], h[1]);
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            boolean noBody = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Http.Reply dispatch(Http.Req req) throws Exception {
        String[] segments = Http.split(req.path);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = decodePath(segments[i]);
        }
        boolean pathKnown = false;
        for (Http.Route route : routes) {
            Map<String, String> vars = new LinkedHashMap<>();
            if (!route.matches(segments, vars)) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            req.vars.putAll(vars);
            State.Session session = sessionOf(req);
            if (route.needsSession) {
                if (session == null) {
                    return Http.Reply.status(401, "Not logged in");
                }
                if (!"GET".equals(req.method) && !session.csrf.equals(req.header(CSRF_HEADER))) {
                    return Http.Reply.status(403, "Missing or wrong CSRF token");
                }
            }
            req.session = session;
            return route.handler.handle(req);
        }
        return pathKnown ? Http.Reply.status(405, "Method not allowed") : Http.Reply.status(404, "No such endpoint: " + req.path);
    }

    private State.Session sessionOf(Http.Req req) {
        String id = req.cookies.get(SESSION_COOKIE);
        return id == null ? null : state.sessions.get(id);
    }

    private static String decodePath(String segment) {
        try {
            return java.net.URLDecoder.decode(segment.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return segment;
        }
    }

    /** Runs the server alone: {@code java -cp ... server.StandInServer [port]}. */
    public static void main(String[] args) throws InterruptedException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + url + " (main API " + url + "api/, services " + url
                + "services/, home automation " + url + "api/homeautomation/)");
        Thread.currentThread().join();
    }
}
