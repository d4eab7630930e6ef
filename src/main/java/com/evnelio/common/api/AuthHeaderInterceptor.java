/*
 * An OkHttp interceptor that adds a CSRF header, taken from the stored session cookies, and a
 * bearer token to each outgoing request, then inspects the status. Any status other than 200 or
 * 302 resets the in-app review success counter, except on advantedge/site URLs. A 401 outside the
 * login, logout and demo login paths, while a session cookie is held, is logged to two analytics
 * services and marks the session invalid. A 498 shows an invalid-token message on the main thread.
 */
package com.evnelio.common.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.AccessTokenModel;
import com.evnelio.common.utils.AccessTokenManager;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.InAppReviewHelper;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.SessionCookieStore;

import core.AccountLimitState;
import core.AppContextHolder;

import java.io.IOException;
import java.util.List;

/**
 * OkHttp interceptor that adds the CSRF token and the access token to each request
 */
public class AuthHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token stays empty when no cookie is named CSRF-TOKEN; otherwise the first cookie
        // whose name matches, ignoring case, wins.
        String crsfToken = "";
        List<Cookie> cookies = SessionCookieStore.getInstance().loadCookies(AppContextHolder.getInstance().getContext());
        if (cookies != null) {
            for (Cookie thisCookie : cookies) {
                if ("CSRF-TOKEN".equalsIgnoreCase(thisCookie.name())) {
                    crsfToken = thisCookie.value();
                    break;
                }
            }
        }

        Request request = chain.request();
        // The header is added only when a token was found, so a request with no such cookie goes
        // out unchanged.
        if (!TextUtils.isEmpty(crsfToken)) {
            request = chain.request().newBuilder().addHeader("X-CSRF-TOKEN", crsfToken).build();
        }
        // The static token is read fresh on every request, so a token set later applies to the
        // next call without rebuilding the client.
        AccessTokenModel accessToken = AccessTokenManager.currentToken;
        if (accessToken != null) {
            String token = accessToken.getAccessToken();
            request = request.newBuilder().addHeader("Authorization", "Bearer " + token).build();
        }
        Response response = chain.proceed(request);

        // URLs containing advantedge/site never reset the counter, so their failures do not break
        // the success streak.
        if (response.code() != 200 && response.code() != 302 && !request.url().toString().contains("advantedge/site")) {
            InAppReviewHelper.getInstance().resetSuccessCounter();
        }
        if (response.code() == 401) {
            // A 401 on any of these four paths falls through and is returned as received.
            if (!response.request().url().toString().contains("/api/logout") &&
                    !response.request().url().toString().contains("/api/login") &&
                    !response.request().url().toString().contains("/api/mapperdemologin") &&
                    !response.request().url().toString().contains("/api/demologin")) {
                // it is indeed not an initial login process.
                if (SessionCookieStore.getInstance().hasSessionCookie()) {
                    AnalyticsProvider.getInstance().getTracker().send(((com.google.android.gms.analytics.HitBuilders.EventBuilder) new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Error").
                            setAction("API Request denied - " + response.request().url())
                            .set("reason - ", response.message()))
                            .build());

                    // Obtain the FirebaseAnalytics instance.

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                    Bundle bundle = new Bundle();
                    bundle.putString("info", "API Request denied - " + response.request().url());
                    bundle.putString("label", "reason - " + response.message());
                    firebaseAnalytics.logEvent("Error_API", bundle);

                    // The shared session status is flagged invalid, and the 401 is then returned
                    // with an empty header set in place of the server's headers.
                    AccountLimitState.getInstance().getSessionStatus().setValid(false);
                    return response.newBuilder().headers(new Headers.Builder().build()).build();
                }
            }
        }
        // The 498 response is still returned to the caller. The message is posted to the main
        // looper because an enqueued call runs this interceptor on a background thread.
        if (response.code() == 498) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showInvalidTokenError();
                }
            });
        }
        return response;
    }

}
