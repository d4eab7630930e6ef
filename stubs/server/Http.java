/*
 * Stand-in for the vendor's servers (main API, services API, home-automation API), which can't be
 * had: the request, reply and route types of the in-process replacement server.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request, reply and route types shared by the three stand-in APIs. */
final class Http {

    private Http() {
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Thrown by handlers to answer with an error status. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A route handler. */
    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** One incoming request with its path variables, query, form, cookies and session. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> vars = new LinkedHashMap<>();
        final Map<String, List<String>> query;
        final Map<String, String> cookies = new LinkedHashMap<>();
        final HttpExchange exchange;
        final String body;
        final Map<String, List<String>> form;
        State.Session session;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseParams(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                this.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = header("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseParams(body) : Collections.emptyMap();
            List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String line : cookieHeaders) {
                    for (String part : line.split(";")) {
                        int eq = part.indexOf('=');
                        if (eq > 0) {
                            cookies.putIfAbsent(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                        }
                    }
                }
            }
        }

        /** The server's base URL as the client addressed it ("http://host:port/"). */
        String baseUrl() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1" : host) + "/";
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** First query value, or null. */
        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qAll(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.emptyList() : values;
        }

        String q(String name, String fallback) {
            String value = q(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int qInt(String name, int fallback) {
            String value = q(name);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number for " + name + ": " + value);
            }
        }

        long qLong(String name, long fallback) {
            String value = q(name);
            try {
                return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number for " + name + ": " + value);
            }
        }

        String formValue(String name) {
            List<String> values = form.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String var(String name) {
            return vars.get(name);
        }

        long varLong(String name) {
            try {
                return Long.parseLong(vars.get(name));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad id: " + vars.get(name));
            }
        }

        /** The request body as a JSON object (an empty object for an empty body). */
        JsonObject json() {
            if (body == null || body.trim().isEmpty()) {
                return new JsonObject();
            }
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                throw new Fail(400, "JSON object expected");
            }
            return element.getAsJsonObject();
        }

        <T> T json(Class<T> type) {
            return GSON.fromJson(body, type);
        }

        State.User user() {
            return session == null ? null : session.user;
        }
    }

    /** One answer: status, content type, body and extra headers (Set-Cookie). */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String contentType, String body) {
            this(status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply xml(Xml xml) {
            return new Reply(200, "application/xml;charset=UTF-8", xml.toString());
        }

        static Reply json(Object value) {
            String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
            return new Reply(200, "application/json;charset=UTF-8", text);
        }

        static Reply ok() {
            return new Reply(200, null, new byte[0]);
        }

        static Reply status(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("status", status);
            error.addProperty("message", message);
            return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(error));
        }

        Reply header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    /** One route: method, path pattern with {vars}, whether a session is needed. */
    static final class Route {
        final String method;
        final String[] segments;
        final boolean needsSession;
        final Handler handler;

        Route(String method, String pattern, boolean needsSession, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.needsSession = needsSession;
            this.handler = handler;
        }

        boolean matches(String[] pathSegments, Map<String, String> vars) {
            if (pathSegments.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                String seg = segments[i];
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    vars.put(seg.substring(1, seg.length() - 1), pathSegments[i]);
                } else if (!seg.equals(pathSegments[i])) {
                    vars.clear();
                    return false;
                }
            }
            return true;
        }
    }

    /** Registers routes of one API under a path prefix ("/api/", "/services/", ...). */
    static final class Routes {
        private final List<Route> routes;
        private final String prefix;

        Routes(List<Route> routes, String prefix) {
            this.routes = routes;
            this.prefix = prefix;
        }

        private Routes add(String method, String path, boolean session, Handler handler) {
            routes.add(new Route(method, prefix + path, session, handler));
            return this;
        }

        /** Routes that need a logged-in session. */
        Routes get(String path, Handler h) {
            return add("GET", path, true, h);
        }

        Routes put(String path, Handler h) {
            return add("PUT", path, true, h);
        }

        Routes post(String path, Handler h) {
            return add("POST", path, true, h);
        }

        Routes delete(String path, Handler h) {
            return add("DELETE", path, true, h);
        }

        /** Routes open without a session (login, translations, global properties...). */
        Routes open(String method, String path, Handler h) {
            return add(method, path, false, h);
        }
    }

    static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        // A trailing slash is kept as an empty last segment, as some clients send one.
        return p.split("/", -1);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> parseParams(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return out;
    }
}
