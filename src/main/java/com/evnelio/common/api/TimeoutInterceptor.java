/*
 * Lets a single call override the client's connect, read and write timeouts through request
 * headers, applying the values to the chain for the rest of that call.
 */
package com.evnelio.common.api;

import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TimeoutInterceptor implements Interceptor
{
    // Per-request timeouts are passed as pseudo headers, which are stripped before sending.
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The starting values are the client's own timeouts, which are kept when a header is
        // missing or empty.
        int connectTimeout = chain.connectTimeoutMillis();
        int readTimeout = chain.readTimeoutMillis();
        int writeTimeout = chain.writeTimeoutMillis();

        String newConnectTimeout = request.header("CONNECT_TIMEOUT");
        String newReadTimeout = request.header("READ_TIMEOUT");
        String newWriteTimeout = request.header("WRITE_TIMEOUT");

        // Header values are milliseconds parsed with Integer.valueOf, so a READ_TIMEOUT of 5000
        // gives a 5 s read timeout; non-numeric text throws NumberFormatException.
        connectTimeout =  (!TextUtils.isEmpty(newConnectTimeout)) ? Integer.valueOf(newConnectTimeout) : connectTimeout;
        readTimeout =  (!TextUtils.isEmpty(newReadTimeout)) ? Integer.valueOf(newReadTimeout) : readTimeout;
        writeTimeout =  (!TextUtils.isEmpty(newWriteTimeout)) ? Integer.valueOf(newWriteTimeout) : writeTimeout ;

        Request.Builder builder = request.newBuilder();

        builder.removeHeader("CONNECT_TIMEOUT");
        builder.removeHeader("READ_TIMEOUT");
        builder.removeHeader("WRITE_TIMEOUT");

        // OkHttp only allows these adjustments in application interceptors, which is how
        // BaseApiClient registers this one.
        chain = chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        chain = chain.withReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
        chain = chain.withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        return chain.proceed(builder.build());
    }
}
