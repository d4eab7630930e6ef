/*
 * Adds a fixed CLIENT-VERSION header to every request passing through it and forwards the rebuilt
 * request down the chain.
 */
package com.evnelio.common.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class ClientVersionInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("CLIENT-VERSION","3.12");
        return chain.proceed(builder.build());
    }
}
