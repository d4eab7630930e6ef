package api;

import java.util.List;

import app.dashboard.charts3.SessionCookieStore;
import core.AppContextHolder;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookie jar BaseApiClient gives OkHttp: cookies the server sets (the session and CSRF
 * cookies of login) are kept in SessionCookieStore and sent back with every request.
 */
public class DnsResolver implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        SessionCookieStore.getInstance().saveCookies(AppContextHolder.getInstance().getContext(), cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return SessionCookieStore.getInstance().loadCookies(AppContextHolder.getInstance().getContext());
    }
}
