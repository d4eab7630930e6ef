/*
 * When the NorvoMex flag is on, answers requests from a static table of canned responses instead
 * of the network. Each table key is a regular expression checked against the full request URL. The
 * first matching entry supplies the code, message, content type and body of an HTTP/1.0 response.
 * An unmatched request, or an entry whose body is null or throws, goes to the network as usual.
 */
package com.evnelio.common.api;

import com.evnelio.common.models.norvoMex.ResponseObject;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import core.AppContextHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MockResponseInterceptor implements Interceptor {

    private static Map<String, ResponseObject> mockResponses = new HashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (AppContextHolder.isNorvoMexEnabled()) {
            String initialUrl = chain.request().url().toString();
            ResponseObject response = null;
            // String.matches must match the whole URL, and HashMap order is unspecified, so when
            // patterns overlap, which entry wins is not fixed.
            for (String urlValue : mockResponses.keySet()) {
                if (initialUrl.matches(urlValue)) {
                    response = mockResponses.get(urlValue);
                    break;
                }
            }
            if (response != null) {
                String responseBody = null;
                try {
                    responseBody = response.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return responseBody != null ? new Response.Builder()
                        .code(response.getReturnCode())
                        .message(response.getMessage())
                        .request(chain.request())
                        .protocol(Protocol.HTTP_1_0)
                        .body(ResponseBody.create(MediaType.parse(response.getType()), responseBody.getBytes()))
                        .addHeader("content-type", response.getType())
                        .build() :
                        chain.proceed(chain.request());
            }
        }
        return chain.proceed(chain.request());
    }

}
