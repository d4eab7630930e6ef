/*
 * Resends the original call through clones and counts the attempts in one field that all of them
 * share, then passes the first response, or the last failure, to the subclass.
 */
package api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Callback that sends a failed call again, up to retryCount times, before it reports the
 * failure. A response (of any status) ends the call at once.
 */
public abstract class RetryCallback<T> implements Callback<T> {
    private final Call<T> call;
    private final int retryCount;
    /**
     * Shared by every clone, because each clone is enqueued with this same callback instance.
     */
    private int retries = 0;

    public RetryCallback(Call<T> call, int retryCount) {
        this.call = call;
        this.retryCount = retryCount;
    }

    public abstract void onFinalFailure(Call<T> call, Throwable error);

    public abstract void onFinalResponse(Call<T> call, Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onFinalResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Example: with retryCount 2 the call is sent up to three times; a cancelled call is
        // reported at once.
        if (!call.isCanceled() && retries < retryCount) {
            retries++;
            // A Retrofit call that has already run cannot be enqueued again, so a clone of the
            // original is sent with this callback.
            this.call.clone().enqueue(this);
        } else {
            onFinalFailure(call, t);
        }
    }
}
