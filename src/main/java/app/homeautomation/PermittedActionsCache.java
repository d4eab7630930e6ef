/*
 * Keeps one shared, lazily created cache of the action names a user may perform in home
 * automation, plus an access flag. The first `getInstance` call restores both values from shared
 * preferences. `fetchPermittedActions` then replaces the set from the API for one site. A
 * successful fetch stamps `fetchedAt`, which drives `isExpired`, and notifies the single
 * registered `Listener`. `clear2` resets memory and preferences together and drops the listener.
 */
package app.homeautomation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evnelio.common.models.response.HomeAutomationPermittedActionsResponse;
import com.evnelio.common.utils.UiUtils;

import java.util.HashSet;
import java.util.Set;

import app.dashboard.charts3.AnalyticsProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AccountLimitState;
import core.AppContextHolder;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

public class PermittedActionsCache {
    /**
     * Created at most once, inside the synchronized `getInstance`.
     */
    private static PermittedActionsCache instance;

    private Set<String> permittedActions;
    private boolean accessGranted = false;
    /**
     * The one request this cache tracks. A new fetch cancels it, and the callbacks ignore canceled
     * calls, so only the latest request can change the set.
     */
    private Call<HomeAutomationPermittedActionsResponse> pendingCall;
    private Listener listener;
    // When the set was last replaced by a fetch; 0 before the first fetch and after clear2.
    private long fetchedAt;

    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes.
     */
    private static final long EXPIRY_MS = 5 * 60 * 1000;

    /**
     * Runs only once, when `getInstance` first builds the instance.
     */
    private PermittedActionsCache() {
        AnalyticsProvider.getInstance().initialize();
    }


    /**
     * Synchronized so concurrent first calls create and load a single instance. `load` runs only
     * on creation, so later calls return whatever is in memory.
     */
    public static synchronized PermittedActionsCache getInstance() {
        if (instance == null) {
            instance = new PermittedActionsCache();
            instance.load();
        }

        return instance;
    }


    /**
     * The pending call is canceled first, so a response that arrives late sees `isCanceled` and
     * cannot refill the set. The set is emptied in place, so `hasNoPermissions` becomes true and
     * `isPermitted` false. The `fetchedAt` reset makes `isExpired` true again. `commit` writes the
     * preference file synchronously before returning.
     */
    public void clear2() {
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        if (permittedActions != null) {
            permittedActions.clear();
        }
        listener = null;
        accessGranted = false;
        fetchedAt = 0;
        AppContextHolder.getInstance().getContext().getSharedPreferences("HA_PERMITTED_ACTIONS_SP",
                Context.MODE_PRIVATE).edit().clear().commit();
    }

    public boolean isPermitted(String permittedActionName) {
        // Null-safe: the set is null when nothing was stored and nothing has been fetched.
        return permittedActions != null && permittedActions.contains(permittedActionName);
    }

    public boolean isAccessGranted() {
        return accessGranted;
    }

    /**
     * True until a fetch has filled the set, and again once that fetch is older than EXPIRY_MS.
     */
    public boolean isExpired() {
        // Example: with fetchedAt = 1000, at now = 301000 the difference is exactly 300000 and the
        // set is still fresh. At now = 301001 it is expired.
        return fetchedAt == 0 || System.currentTimeMillis() - fetchedAt > EXPIRY_MS;
    }

    /**
     * A non-null set leaves `fetchedAt` unchanged, so freshness still follows the last fetch. A
     * null set also marks the cache expired.
     */
    public void setPermittedActions(Set<String> permittedActions) {
        this.permittedActions = permittedActions;
        if (permittedActions == null) {
            fetchedAt = 0;
        }
    }

    public boolean hasNoPermissions() {
        return permittedActions == null || permittedActions.isEmpty();
    }

    public void load() {
        SharedPreferences sp = AppContextHolder.getInstance().getContext().getSharedPreferences("HA_PERMITTED_ACTIONS_SP",
                Context.MODE_PRIVATE);

        // `fetchedAt` is not touched here, so values restored from preferences still count as
        // expired until a fetch succeeds.
        this.accessGranted = sp.getBoolean("ACCESS_GRANTED", false);
        // Returns null when the key is absent, which `hasNoPermissions` treats as having no
        // permissions.
        this.permittedActions = sp.getStringSet("PERMITTED_ACTIONS", null);
    }

    public void setAccessGranted(boolean accessGranted) {
        this.accessGranted = accessGranted;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Any earlier request is canceled first, so a slow older response cannot overwrite a newer
     * one.
     */
    public void fetchPermittedActions(Long siteId) {
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        pendingCall = HomeAutomationApiClient.getInstance3()
                .getApiService().getPermittedActions(siteId);

        CallEnqueuer.enqueue(pendingCall, new Callback<HomeAutomationPermittedActionsResponse>() {
            @Override
            public void onResponse(Call<HomeAutomationPermittedActionsResponse> call, Response<HomeAutomationPermittedActionsResponse> response) {
                // A superseded request stops here without touching state.
                if (call.isCanceled()) {
                    return;
                }

                // The set is replaced only when the status is "PASSED" and permissions are
                // present. Any other successful body leaves the set, `fetchedAt` and the listener
                // untouched.
                if (response.isSuccessful()) {
                    if (response.body().getStatus() != null && response.body().getStatus().equals("PASSED") &&
                            response.body().getPermissions() != null) {

                        // Copied into a new `HashSet`, so later changes to the response list do
                        // not reach the cache.
                        permittedActions = new HashSet<String>(response.body().getPermissions());
                        fetchedAt = System.currentTimeMillis();

                        if (listener != null) {
                            Log.d("devtag", "updatePermittedActionsinsidefinish");
                            listener.onPermittedActionsUpdated();
                        }
                    }

                } else if (response.code() == 403) {
                    // On 403 the error is shown and account access is marked disallowed. The
                    // cached set is left as it was and the listener is not called.
                    UiUtils.showNoViewPermissionError();
                    AccountLimitState.getInstance().getAccessState().setAllowed(false);
                } else {
                    // Every other HTTP status goes to the listener, if one is set.
                    if (listener != null) {
                        listener.onHttpError(response);
                    }
                }
            }

            @Override
            public void onFailure(Call<HomeAutomationPermittedActionsResponse> call, Throwable t) {
                // Retrofit reports a canceled enqueued call through `onFailure`, so this return
                // keeps cancellation from reaching the listener as an error.
                if (call.isCanceled()) {
                    return;
                }

                t.printStackTrace();
                if (listener != null) {
                    listener.onError(t);
                }
            }
        });
    }

    /**
     * Only one listener is held at a time: `setListener` replaces it and `clear2` removes it.
     */
    public interface Listener {
        void onPermittedActionsUpdated();
        void onError(Throwable error);
        void onHttpError(Response response);
    }
}
