/*
 * Passes every request through unchanged and resets the in-app review success counter whenever the
 * status is neither 200 nor 302, for example a 304 or a 404.
 */
package com.evnelio.common.api;

import com.evnelio.common.utils.InAppReviewHelper;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class ErrorReportingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response = chain.proceed(chain.request());
        if (response.code() != 200 && response.code() != 302) {
            InAppReviewHelper.getInstance().resetSuccessCounter();
        }
        return response;
    }

}
