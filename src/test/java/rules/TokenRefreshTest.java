/*
 * Runs a JDK HttpServer on a free local port with a token endpoint and an /api/sites endpoint,
 * points MainApiClient at it, and saves a stale token whose refresh token is refresh-1 before each
 * test. Requests go through a client carrying RefreshTokenInterceptor and
 * ErrorReportingInterceptor; tokenCalls counts token requests and seenAuthorization keeps the
 * header of the latest API request, so a test can tell whether a refresh ran and which token the
 * retry carried. After each test the server stops and the static current token is cleared.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ErrorReportingInterceptor;
import com.evnelio.common.api.RefreshTokenInterceptor;
import com.evnelio.common.models.AccessTokenModel;
import com.evnelio.common.utils.AccessTokenManager;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;

/**
 * Token refresh: RefreshTokenInterceptor (BaseApiClient adds it when token auth is on, i.e. in
 * the Mapper package) answers a 401 of a live session (SessionCookieStore.hasSessionCookie) by
 * AccessTokenManager.refreshToken against the main API's token endpoint and one retry. The client
 * has the interceptors of that branch; the API and its token endpoint are a real HTTP server of this
 * test, so the retry goes over a real connection (OkHttp refuses it while the 401 is still open).
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Atomic because the server's handler threads increment it while the test thread reads it.
     */
    private final AtomicInteger tokenCalls = new AtomicInteger();
    private HttpServer tokenServer;
    /**
     * volatile because a server thread writes it and the test thread reads it.
     */
    private volatile String seenAuthorization;

    @Before
    public void tokenEndpointAndStaleToken() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort().
        tokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenServer.createContext("/api/protocol/openid-connect/token", exchange -> {
            tokenCalls.incrementAndGet();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only a refresh_token grant carrying refresh-1 succeeds; anything else, including the
            // rotated refresh-2, gets 401 and an empty JSON object.
            boolean known = form.contains("grant_type=refresh_token") && form.contains("refresh_token=refresh-1");
            byte[] body = (known ? "{\"access_token\":\"fresh\",\"refresh_token\":\"refresh-2\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length sent must equal the bytes written next.
            exchange.sendResponseHeaders(known ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange so the client receives the whole answer.
            exchange.close();
        });
        tokenServer.createContext("/api/sites", exchange -> {
            // The API accepts only the fresh token.
            seenAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = ("Bearer fresh".equals(seenAuthorization) ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
            // Any header other than the fresh token, including the stale one, gets 401 with a
            // "refused" body.
            exchange.sendResponseHeaders("Bearer fresh".equals(seenAuthorization) ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tokenServer.start();
        // as LoginActivity's custom-URL dialog sets the main API
        MainApiClient.getInstance().setBaseUrl("http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/api/");

        SessionCookieStore.getInstance().setEnabled(true);
        // The API refuses this stale token, so the first request of each test gets 401.
        AccessTokenManager.saveToken(app, new Gson().fromJson("{\"access_token\":\"stale\",\"refresh_token\":\"refresh-1\"}", AccessTokenModel.class));
    }

    @After
    public void stop() {
        // Delay 0 stops the server at once without waiting for open exchanges.
        tokenServer.stop(0);
        AccessTokenManager.currentToken = null;
    }

    @Test
    public void refused401OfASessionRefreshesTheTokenAndRetriesOnce() throws Exception {
        OkHttpClient client = client();

        // no session cookie: the 401 is returned, nothing is refreshed
        assertEquals(401, call(client).code());
        assertEquals(0, tokenCalls.get());

        setSessionCookie();
        Response response = call(client);
        // 200 shows the retry went out with the fresh token after one refresh.
        assertEquals(200, response.code());
        assertEquals("Bearer fresh", seenAuthorization);
        assertEquals(1, tokenCalls.get());
        // Clearing the in-memory token makes loadToken read the stored copy, showing the refresh
        // was persisted; loadToken is then expected to set currentToken again, read on the next
        // line.
        AccessTokenManager.currentToken = null;
        assertEquals("fresh", AccessTokenManager.loadToken(app).getAccessToken());
        assertEquals("refresh-2", AccessTokenManager.currentToken.getRefreshToken());
    }

    @Test
    public void aDemoSessionDoesNotRefreshButDropsTheToken() throws Exception {
        setSessionCookie();
        LocaleProvider.getInstance().setDemoMode(app, true);

        assertEquals(401, call(client()).code());
        assertEquals(0, tokenCalls.get());
        // In demo mode the stored token is removed instead of refreshed.
        assertNull(AccessTokenManager.loadToken(app));
    }

    /** The interceptors BaseApiClient.buildClients adds with token auth. */
    private static OkHttpClient client() {
        // The network interceptor sees each request as sent, the first 401 and the retry alike;
        // the application interceptor wraps the whole call, so it can refresh and retry.
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(new ErrorReportingInterceptor())
                .addInterceptor(new RefreshTokenInterceptor())
                .build();
    }

    private Response call(OkHttpClient client) throws Exception {
        // Targets the /api/sites context on the port the server was given.
        return client.newCall(new Request.Builder().url("http://127.0.0.1:" + tokenServer.getAddress().getPort() + "/api/sites").build()).execute();
    }

    /** The session cookie the server sets at login (outside the Mapper package). */
    private void setSessionCookie() {
        SessionCookieStore.getInstance().saveCookies(app, Collections.singletonList(
                new Cookie.Builder().domain("127.0.0.1").name("SPRING_SECURITY_REMEMBER_ME_COOKIE").value("s3ss10n").build()));
    }
}
