/*
 * Keeps an OAuth-style access token: it is stored as Gson JSON in private SharedPreferences,
 * mirrored in the static currentToken, and renewed through a refresh_token grant posted to the
 * main API host. loadToken and saveToken both update currentToken, so callers can read the field
 * after either call, and clearToken wipes both. refreshToken loads the stored token, calls the
 * token endpoint synchronously, and then either saves the new token with a fresh timestamp or
 * marks the token invalid in AccountLimitState. All members are static, so this state is shared
 * across the whole process.
 */
package com.evnelio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.AccessTokenModel;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import core.AccountLimitState;
import core.AppContextHolder;

public class AccessTokenManager {

    /**
     * Last token loaded or saved; null until loadToken or saveToken runs, and again after
     * clearToken.
     */
    public static AccessTokenModel currentToken;

    private static String clientId;

    private static TokenApi tokenApi;

    private static HttpLoggingInterceptor.Level logLevel;

    static {
        logLevel = HttpLoggingInterceptor.Level.BASIC;
        // Client id for the Basic header; refreshToken pairs it with an empty secret.
        clientId = "mapper";
    }

    /**
     * Token auth (a Bearer token from the SSO token endpoint instead of the session cookie) is the
     * Mapper app's; the other apps keep the session cookie and CSRF header.
     */
    public static boolean isTokenAuthEnabled() {
        return isMapperApp();
    }

    /**
     * Made on first use, on the main API's host, with its own plain client so that a refused
     * token call is not itself refreshed.
     */
    private static TokenApi getTokenApi() {
        // The base URL is read only when this client is first built, so a later change to the main
        // client's base URL is not picked up here.
        if (tokenApi == null) {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            logger.setLevel(logLevel);
            tokenApi = new Retrofit.Builder()
                    .baseUrl(MainApiClient.getInstance().baseUrl)
                    .client(new OkHttpClient.Builder().addInterceptor(logger).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(TokenApi.class);
        }
        return tokenApi;
    }

    public static void clearToken(Context ctx) {
        currentToken = null;
        SharedPreferences sp = ctx.getSharedPreferences("token_sp", Context.MODE_PRIVATE);
        // commit writes synchronously, and clear drops every key in this preferences file, not
        // only the token entry.
        sp.edit().clear().commit();

    }

    public static AccessTokenModel loadToken(Context ctx) {

        SharedPreferences sp = ctx.getSharedPreferences("token_sp", Context.MODE_PRIVATE);
        Gson converter = new Gson();
        String token = sp.getString("token_object", "");
        // With nothing stored this returns null and leaves currentToken as it was.
        if (token.isEmpty()) {
            return null;
        }
        currentToken = converter.fromJson(token, AccessTokenModel.class);
        return currentToken;

    }

    public static boolean isMapperApp() {
        return "com.example.mapper".equals(AppContextHolder.getInstance().getContext().getPackageName());
    }

    /**
     * Synchronized on the class, so concurrent callers refresh one at a time; each still sends its
     * own request with whatever token is stored when it gets the lock.
     */
    public synchronized static void refreshToken(Context ctx) {
        AccessTokenModel tokenModel = loadToken(ctx);
        // The client id followed by a colon, which means an empty secret, encoded URL-safe and
        // without line breaks so the header stays on one line.
        String authHeader = "Basic " + Base64.encodeToString((clientId + ":").getBytes(),Base64.URL_SAFE | Base64.NO_WRAP);
        AccessTokenModel rc = null;
        // With no stored token, an empty string is sent as the refresh token.
        Call<AccessTokenModel> tokenCall = getTokenApi().requestToken(authHeader, "refresh_token", tokenModel != null ? tokenModel.getRefreshToken() : "");
        Response<AccessTokenModel> resp = null;
        try {
            resp = tokenCall.execute();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.d("SSOUtil", "token refreshed response failed. reason:" + ex.getMessage());
            // A network error returns early and changes neither the stored token nor the valid
            // flag.
            return;
        }

        if (resp != null && resp.isSuccessful()) {
            rc = resp.body();
            if (rc != null) {
                // Stamps the time of receipt onto the token before it is persisted.
                rc.setTimeInMillis(System.currentTimeMillis());
                Log.d("SSOUtil", "token refreshed! token hash = " + rc.getAccessToken().hashCode());
            }
            saveToken(ctx, rc);
        } else {
            Log.d("SSOUtil", "token refreshed failed. reason:" + resp.message());
            // Any non-2xx reply marks the token as no longer valid for the rest of the app.
            AccountLimitState.getInstance().getState().setTokenValid(false);
        }
    }


    public static void saveToken(Context ctx, AccessTokenModel token) {
        currentToken = token;
        SharedPreferences sp = ctx.getSharedPreferences("token_sp", Context.MODE_PRIVATE);
        Gson converter = new Gson();
        String tokenObjectStr = converter.toJson(token);
        // The whole model is stored under a single key as JSON, which loadToken reads back.
        sp.edit().putString("token_object", tokenObjectStr).commit();

    }

    private interface TokenApi {

        /**
         * Form-encoded POST of grant_type and refresh_token to a path relative to the base URL,
         * with the Basic header supplied on each call.
         */
        @FormUrlEncoded
        @Headers({"Content-Type:application/x-www-form-urlencoded"})
        @POST("protocol/openid-connect/token")
        Call<AccessTokenModel> requestToken(@Header("Authorization") String authHeader, @Field("grant_type") String grant,
                                            @Field("refresh_token") String token);
    }

}
