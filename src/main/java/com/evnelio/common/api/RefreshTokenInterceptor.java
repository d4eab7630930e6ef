/*
 * Decorates each request with a CSRF header and the current bearer token. On an unexpected 401 it
 * logs the denial to analytics and tries one token refresh and retry. The CSRF value comes from
 * the session cookie store for normal API paths and from a separate preferences file for
 * /wsd-backend/ paths. Token state lives in the static AccessTokenManager, and the account limit
 * flag is reset when the request still fails.
 */
package com.evnelio.common.api;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.utils.AccessTokenManager;

import core.AccountLimitState;
import core.AppContextHolder;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

public class RefreshTokenInterceptor implements Interceptor
{


    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request original = chain.request();

        // An empty value means no CSRF header is sent, and both branches below leave it empty when
        // nothing is stored.
        String csrfToken = "";
        if(!original.url().toString().contains("/wsd-backend/"))
        {
            List<Cookie> cookies = SessionCookieStore.getInstance().loadCookies(AppContextHolder.getInstance().getContext());
            if(cookies != null)
            {
                for(Cookie entry : cookies)
                {
                    // Cookie names match case-insensitively, and the first match wins.
                    if("CSRF-TOKEN".equalsIgnoreCase(entry.name()))
                    {
                        csrfToken = entry.value();
                        break;
                    }
                }
            }

            if(!TextUtils.isEmpty(csrfToken)) {
                original = chain.request().newBuilder().addHeader("X-CSRF-TOKEN",csrfToken).build();
            }
        }
        else
        {
            // Backend paths read their token from a dedicated preferences file under key
            // csrf_token instead of from cookies.
            SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences("designer_csrf_token",0);
            csrfToken = prefs.getString("csrf_token","");

            if(!TextUtils.isEmpty(csrfToken)) {
                original = chain.request().newBuilder().addHeader("X-CSRF-TOKEN",csrfToken).build();
            }
        }

        // Any existing Authorization header is removed first, so the request carries exactly one
        // bearer token.
        if (AccessTokenManager.currentToken != null) {
            original = original.newBuilder().removeHeader("Authorization").addHeader("Authorization", "Bearer " + AccessTokenManager.currentToken.getAccessToken()).build();
        }

        Response response = chain.proceed(original);

        // A refresh is only tried for a 401 outside the login, logout, demo-login and CSRF-token
        // endpoints, and only while a session cookie exists. Every other response is returned
        // unchanged.
        if (response.code() == 401 && !response.request().url().toString().contains("/api/logout") && !response.request().url().toString().contains("/api/login") && !response.request().url().toString().contains("/api/mapperdemologin") && SessionCookieStore.getInstance().hasSessionCookie() && !response.request().url().toString().contains("wsd-backend/v1/csrf-token"))
        {
            AnalyticsProvider.getInstance().getTracker().send((new com.google.android.gms.analytics.HitBuilders.EventBuilder()).setCategory("Error").setAction("API Request denied - " + response.request().url()).set("reason - ", response.message()).build());

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
            Bundle bundle = new Bundle();
            bundle.putString("info", "API Request denied - " + response.request().url());
            bundle.putString("label", "reason - " + response.message());
            mFirebaseAnalytics.logEvent("Error_API",bundle);

            if(LocaleProvider.getInstance().isRefreshBlocked(AppContextHolder.getInstance().getContext()))
            {
                // When refreshing is blocked, the stored token is cleared and the 401 response is
                // returned without a retry.
                AccessTokenManager.clearToken(AppContextHolder.getInstance().getContext());
                AccountLimitState.getInstance().getState().setLimited(false);
                return response;
            }

            // With the loop bound watchdog < 1, at most one refresh and one retry happen per
            // request.
            int watchdog = 0;


            // Logs only the token's hash code, or an empty string when there is no token.
            Log.d("RefreshTokenInterceptor", "Request is not successful - try count = 0, token hash = " + ((AccessTokenManager.currentToken != null && AccessTokenManager.currentToken.getAccessToken() != null) ? AccessTokenManager.currentToken.getAccessToken().hashCode() : ""));
            String oldToken = AccessTokenManager.currentToken != null && AccessTokenManager.currentToken.getAccessToken() != null ? AccessTokenManager.currentToken.getAccessToken() : "";

            // The loop also stops if no stored token can be loaded, in which case the original 401
            // is returned.
            while (AccessTokenManager.loadToken(AppContextHolder.getInstance().getContext()) != null && !response.isSuccessful() && watchdog < 1) {
                AccessTokenManager.refreshToken(AppContextHolder.getInstance().getContext());

                if (AccessTokenManager.currentToken != null) {
                    original = original.newBuilder().removeHeader("Authorization").addHeader("Authorization", "Bearer " + AccessTokenManager.currentToken.getAccessToken()).build();
                }
                watchdog++;
                Log.d("RefreshTokenInterceptor", "Request is not successful - try count = " + watchdog + ", token hash = " + ((AccessTokenManager.currentToken != null && AccessTokenManager.currentToken.getAccessToken() != null) ? AccessTokenManager.currentToken.getAccessToken().hashCode() : ""));
                String newToken = AccessTokenManager.currentToken != null && AccessTokenManager.currentToken.getAccessToken() != null ? AccessTokenManager.currentToken.getAccessToken() : "";

                Bundle bundle2 = new Bundle();
                // Reports failed when the refresh left the token unchanged or empty, and refreshed
                // otherwise.
                bundle2.putString("info", oldToken.equals(newToken) || newToken.isEmpty() ? "failed" : "refreshed");
                mFirebaseAnalytics.logEvent("Refresh_Token",bundle2);

                // The refused response is closed first: OkHttp makes no new request while it is open.
                response.close();
                response = chain.proceed(original);
            }
            // A response that is still unsuccessful after the retry, or where no retry was
            // possible, resets the account limit flag.
            if(!response.isSuccessful())
            {
                AccountLimitState.getInstance().getState().setLimited(false);
            }
        }

        return response;

    }
}
