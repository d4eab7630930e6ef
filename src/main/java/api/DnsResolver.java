/*
 * Keeps response cookies in one static map keyed by cookie name, shared by every instance, and
 * falls back to the persisted copy when that map is empty. Saving updates the map and then the
 * store; loading returns a snapshot of the map.
 */
package api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.dashboard.charts3.SessionCookieStore;
import core.AppContextHolder;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookie jar BaseApiClient gives OkHttp. It keeps the cookies the server sets (the session
 * and CSRF cookies of login) for every client of the process, by name, and hands them to
 * SessionCookieStore, which persists them; after a restart it starts from the persisted ones.
 * A request already sent keeps the cookies it started with, so the logout call still carries the
 * session while MonitorApplication clears the persisted cookies.
 */
public class DnsResolver implements CookieJar {

    /**
     * Keyed by name alone, so a cookie from any host replaces an earlier one with the same name;
     * the linked map keeps insertion order for the list handed back.
     */
    private static final Map<String, Cookie> cookies = new LinkedHashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> responseCookies) {
        synchronized (cookies) {
            for (Cookie cookie : responseCookies) {
                // An expiry already in the past is how a server deletes a cookie, so that name is
                // dropped instead of stored.
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    cookies.remove(cookie.name());
                } else {
                    cookies.put(cookie.name(), cookie);
                }
            }
        }
        // The whole response list, expired cookies included, goes to the store, and this happens
        // outside the lock.
        SessionCookieStore.getInstance().saveCookies(AppContextHolder.getInstance().getContext(), responseCookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        synchronized (cookies) {
            // Persisted cookies are read only while the map is empty, which is after a restart or
            // before any response has set a cookie.
            if (cookies.isEmpty()) {
                for (Cookie cookie : SessionCookieStore.getInstance().loadCookies(AppContextHolder.getInstance().getContext())) {
                    cookies.put(cookie.name(), cookie);
                }
            }
            // The url is not consulted: each request gets a copy of every stored cookie, so a
            // later save does not change a list OkHttp already holds.
            return new ArrayList<>(cookies.values());
        }
    }
}
