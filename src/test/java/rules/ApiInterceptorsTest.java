/*
 * Checks the app's OkHttp interceptors by placing each one ahead of a recording lambda interceptor
 * that plays the server: the lambda stores the request and chain it was handed in the fields seen
 * and seenChain, then answers with a fixed code and an X-Answer header. Each test builds a client
 * with client(), sends requests through call(), then reads those fields or the Robolectric
 * application's state (started activities, the latest toast). The cookie store is enabled before
 * every test and the static AccessTokenManager.currentToken is cleared after, because both are
 * process-wide state that would otherwise carry between tests.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evnelio.common.api.AuthHeaderInterceptor;
import com.evnelio.common.api.TimeoutInterceptor;
import com.evnelio.common.models.AccessTokenModel;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.common.utils.AccessTokenManager;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.dashboard.charts3.SessionCookieStore;

/**
 * The API client's own interceptors (BaseApiClient adds them to every client): the CSRF / token
 * headers, the session expiry on a refused call, the 498 message, and per-call timeouts. The
 * server side is a last interceptor in a real OkHttpClient that records the request and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiInterceptorsTest {

    /**
     * Robolectric's application, used as the Context for the cookie store and to read which
     * activity was started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last request that reached the recorder, so it already carries any header the interceptor
     * under test added or removed; every call overwrites it.
     */
    private Request seen;
    /**
     * Chain of that last request, kept so the per-call timeouts set by an earlier interceptor can
     * be read.
     */
    private Interceptor.Chain seenChain;

    @Before
    public void cookiesKept() {
        SessionCookieStore.getInstance().setEnabled(true); // as the login screen does; a logout disables it
    }

    @After
    public void noToken() {
        // The token is static, so leaving it set would put one test's Bearer header into the next
        // test's requests.
        AccessTokenManager.currentToken = null;
    }

    @Test
    public void csrfCookieOrAccessTokenBecomesARequestHeader() throws Exception {
        // The first call has neither a cookie nor a token, so neither header may appear; a cookie
        // and then a token are added in turn.
        OkHttpClient client = client(new AuthHeaderInterceptor(), 200);

        call(client, "http://127.0.0.1/api/sites");
        assertNull(seen.header("X-CSRF-TOKEN"));
        assertNull(seen.header("Authorization"));

        setCookie("csrf-token", "c5rf"); // the name is matched ignoring case
        call(client, "http://127.0.0.1/api/sites");
        assertEquals("c5rf", seen.header("X-CSRF-TOKEN"));

        // Cookies are cleared first so the Authorization header is checked with no CSRF cookie
        // present.
        SessionCookieStore.getInstance().clearCookies(app);
        // The model is built by Gson from its JSON form so its access_token mapping is used; the
        // interceptor is expected to send it prefixed with "Bearer ".
        AccessTokenManager.currentToken = new Gson().fromJson("{\"access_token\":\"tok1\"}", AccessTokenModel.class);
        call(client, "http://127.0.0.1/api/sites");
        assertEquals("Bearer tok1", seen.header("Authorization"));
    }

    @Test
    public void refused401EndsOnlyASessionWithCookieOffTheLoginCalls() throws Exception {
        // Every answer is 401, so the three calls differ only in cookie state and path.
        OkHttpClient client = client(new AuthHeaderInterceptor(), 401);

        // no session cookie: the refusal passes through untouched
        assertEquals("1", call(client, "http://127.0.0.1/api/sites").header("X-Answer"));
        setCookie("SPRING_SECURITY_REMEMBER_ME_COOKIE", "s3ss10n");
        // a refused login is the user's wrong password, not an expired session
        assertEquals("1", call(client, "http://127.0.0.1/api/login").header("X-Answer"));
        // Running the main looper flushes any activity start the interceptor posted; after the
        // login call none is expected.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A session cookie and a non-login path: the 401 is expected to come back with no headers
        // at all, so it is not the recorder's answer (which had X-Answer) passed through.
        Response refused = call(client, "http://127.0.0.1/api/sites");
        assertEquals(401, refused.code());
        assertEquals(0, refused.headers().size());
        ShadowLooper.idleMainLooper();
        // Once the looper runs, the refusal is expected to have started LoginActivity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void invalidToken498IsReturnedAndShownOnTheMainThread() throws Exception {
        // The 498 code reaches the caller unchanged.
        Response response = call(client(new AuthHeaderInterceptor(), 498), "http://127.0.0.1/api/sites");
        assertEquals(498, response.code());
        // The toast is posted to the main thread, so the looper must run before it can be read.
        ShadowLooper.idleMainLooper();
        // no translations loaded: the key without "API_"
        assertEquals("Error_Message_498", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeoutPseudoHeadersSetThisCallsTimeoutsAndAreNotSent() throws Exception {
        OkHttpClient client = client(new TimeoutInterceptor(), 200);

        // The two headers carry milliseconds as text; the interceptor is expected to apply them to
        // the chain and remove them before the request goes on.
        client.newCall(new Request.Builder().url("http://127.0.0.1/api/sites")
                .header("CONNECT_TIMEOUT", "1234").header("READ_TIMEOUT", "5000").build()).execute();
        // seenChain is the chain after TimeoutInterceptor ran, so it holds 1234 ms connect and
        // 5000 ms read.
        assertEquals(1234, seenChain.connectTimeoutMillis());
        assertEquals(5000, seenChain.readTimeoutMillis());
        assertEquals(7000, seenChain.writeTimeoutMillis()); // absent: the client's own
        assertNull(seen.header("CONNECT_TIMEOUT"));
        assertNull(seen.header("READ_TIMEOUT"));
    }

    /**
     * Every timeout is 7 seconds, the 7000 ms the timeout test expects where no header overrides
     * it. The interceptor under test runs first; the recorder never touches the network and
     * answers the given code with an empty body.
     */
    private OkHttpClient client(Interceptor underTest, int code) {
        return new OkHttpClient.Builder()
                .connectTimeout(7, TimeUnit.SECONDS).readTimeout(7, TimeUnit.SECONDS).writeTimeout(7, TimeUnit.SECONDS)
                .addInterceptor(underTest)
                .addInterceptor(chain -> {
                    seen = chain.request();
                    seenChain = chain;
                    // OkHttp's Response.Builder needs a request, protocol, code and message before
                    // build() succeeds.
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(code).message("answer").header("X-Answer", "1")
                            .body(ResponseBody.create(null, "")).build();
                })
                .build();
    }

    private static Response call(OkHttpClient client, String url) throws Exception {
        // A plain GET with no headers, run synchronously on the test thread.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    /** The cookies as the app keeps them after a server sets them. */
    private void setCookie(String name, String value) {
        SessionCookieStore.getInstance().saveCookies(app, Collections.singletonList(
                new Cookie.Builder().domain("127.0.0.1").name(name).value(value).build()));
    }
}
