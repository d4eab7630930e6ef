/*
 * Persists HTTP cookie names and values in the private "cookie_store" SharedPreferences file and
 * rebuilds OkHttp Cookie objects from them. saveCookies writes, loadCookies reads back and
 * clearCookies wipes the file. hasSessionCookie uses loadCookies to decide whether a stored login
 * cookie exists, and which cookie counts depends on whether the mapper app is running. setEnabled
 * switches saving off, while loading and clearing ignore that flag.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.common.utils.AccessTokenManager;
import com.evnelio.common.utils.FileLogger;

import core.AppContextHolder;
import okhttp3.Cookie;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionCookieStore {
    private static SessionCookieStore instance;
    private boolean enabled = true;

    public static synchronized SessionCookieStore getInstance() {
        if (instance == null) {
            instance = new SessionCookieStore();
        }
        return instance;
    }

    /**
     * Each cookie is stored under its name, so a later cookie with the same name overwrites the
     * earlier one; only name and value are kept, not domain, path or expiry.
     */
    public void saveCookies(Context context, List<Cookie> cookies) {
        if (!enabled || cookies == null || cookies.size() == 0) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("cookie_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        for (Cookie cookieEntry : cookies) {
            // In the mapper app only the CSRF token is persisted
            if (AccessTokenManager.isMapperApp() && !cookieEntry.name().equals("CSRF-TOKEN")) {
                continue;
            }
            editor.putString(cookieEntry.name(), cookieEntry.value());
        }
        editor.apply();
    }

    public void clearCookies(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("cookie_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Every stored entry becomes a cookie with one fixed domain and the stored name and value;
     * toString is needed because getAll returns untyped values. An empty file gives an empty list.
     */
    public List<Cookie> loadCookies(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences("cookie_store", Context.MODE_PRIVATE);
        List<Cookie> cookieEntryList = new ArrayList<>();

        Map<String, ?> cookies = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : cookies.entrySet()) {
            Cookie cookieEntry = new Cookie.Builder().domain("vendor.example")
                    .name(entry.getKey())
                    .value(entry.getValue().toString())
                    .build();
            cookieEntryList.add(cookieEntry);
        }
        return cookieEntryList;
    }

    /**
     * Names are compared case-insensitively and the value must be at least two characters long, so
     * a one-character value counts as no cookie.
     */
    public boolean hasSessionCookie() {
        List<Cookie> cookies = loadCookies(AppContextHolder.getInstance().getContext());
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (AccessTokenManager.isMapperApp()) {
                    if ("CSRF-TOKEN".equalsIgnoreCase(cookie.name()) && !TextUtils.isEmpty(cookie.value()) && cookie.value().length() > 1) {
                        return true;
                    }
                } else {
                    if ("SPRING_SECURITY_REMEMBER_ME_COOKIE".equalsIgnoreCase(cookie.name()) && !TextUtils.isEmpty(cookie.value()) && cookie.value().length() > 1) {
                        return true;
                    }
                }
            }
        }
        FileLogger.logDebug(LoginActivity.class.getSimpleName() + ": Session cookie not found.");
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
