/*
 * Wraps a Retrofit Call in a RetryCallback and hands only its final response or failure to the
 * caller's Callback.
 */
package api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallEnqueuer {

    /**
     * The retry logic lives in RetryCallback; this anonymous subclass only forwards the final
     * outcome.
     */
    public static <T> void enqueueWithRetries(Call<T> call, final int retryCount, final Callback<T> callback) {
        call.enqueue(new RetryCallback<T>(call, retryCount) {
            @Override
            public void onFinalFailure(Call<T> callResult, Throwable error) {
                callback.onFailure(callResult, error);
            }

            @Override
            public void onFinalResponse(Call<T> callResult, Response<T> response) {
                callback.onResponse(callResult, response);
            }
        });
    }

    public static <T> void enqueue(Call<T> call, final Callback<T> callback) {
        // Default of three retries for callers that do not choose a count.
        enqueueWithRetries(call, 3, callback);
    }
}
