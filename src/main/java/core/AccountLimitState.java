/*
 * A single eagerly built instance holds the account flags, one lifecycle listener and one Session,
 * an inner class that reads the outer listener directly. Login screens drive the session's active
 * flag, the API layer reports refusals into it, and ending a session hands onSessionExpired to the
 * listener on the main thread. The setting keys are fixed strings; removeSetting edits the login
 * preferences through AppContextHolder's context, so that holder must be filled first.
 */
package core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evnelio.common.ui.activities.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import base.AppLifecycleCallbacks;

/**
 * Account and session state shared by the login screens, the API layer and the Application:
 * the limited / pending-approval account flags, the session (a finished login launches the app,
 * an expired or refused session goes to the Application's listener), and the setting keys of the
 * server URLs.
 */
public class AccountLimitState {

    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final AccountLimitState instance = new AccountLimitState();

    /** The Application clears this at start. */
    public static boolean enabled = true;
    /** Whether the login screen is locked to portrait. */
    public static boolean PORTRAIT_ONLY = false;
    /** Views of the login screen this app hides. */
    public static final List<Integer> HIDDEN_VIEW_IDS = new ArrayList<>();

    private boolean limitedAccount = false;
    private boolean pendingApprovalAccount = false;
    /**
     * Only one listener is kept; addListener replaces the previous one rather than adding another.
     */
    private AppLifecycleCallbacks listener;
    /**
     * getSession, getSessionStatus, getState and getLoginNavigator all return this same object, so
     * state set through one is seen through all.
     */
    private final Session session = new Session();
    private final AccessState accessState = new AccessState();

    private AccountLimitState() {
    }

    public static AccountLimitState getInstance() {
        return instance;
    }

    public boolean isLimitedAccount() {
        return limitedAccount;
    }

    public void setLimitedAccount(boolean limitedAccount) {
        this.limitedAccount = limitedAccount;
    }

    public boolean isPendingApprovalAccount() {
        return pendingApprovalAccount;
    }

    public void setPendingApprovalAccount(boolean pendingApprovalAccount) {
        this.pendingApprovalAccount = pendingApprovalAccount;
    }

    /** A limited account may not open sites. */
    public boolean hasViewLimit() {
        return limitedAccount;
    }

    /** An account pending approval may not open sites either. */
    public boolean hasControlLimit() {
        return pendingApprovalAccount;
    }

    public void addListener(AppLifecycleCallbacks listener) {
        this.listener = listener;
    }

    public AppLifecycleCallbacks getListener() {
        return listener;
    }

    public Session getSession() {
        return session;
    }

    public Session getSessionStatus() {
        return session;
    }

    public Session getState() {
        return session;
    }

    public Session getLoginNavigator() {
        return session;
    }

    public AccessState getAccessState() {
        return accessState;
    }

    /** Removes a server setting from the login settings (the file the API clients read). */
    public void removeSetting(String key) {
        Context context = AppContextHolder.getInstance().getContext();
        // commit writes synchronously before returning; the file is named after LoginActivity's
        // class name, and a missing key leaves it unchanged.
        context.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    public void removeLegacySetting(String key) {
        removeSetting(key);
    }

    /** Setting of the main API URL. */
    public String getApiUrlKey() {
        return "server_url";
    }

    /** Setting of the home-automation API URL. */
    public String getHaUrlKey() {
        return "ha_server_url";
    }

    /** Setting of the services API URL. */
    public String getServicesUrlKey() {
        return "services_server_url";
    }

    /** The environment chosen on the login screen is the main API URL setting. */
    public String getEnvironmentKey() {
        return getApiUrlKey();
    }

    public String getHaEnvironmentKey() {
        return getHaUrlKey();
    }

    public String getExtraEnvironmentKey() {
        return getServicesUrlKey();
    }

    /**
     * The user's session. A finished login launches the app through the listener; a session the
     * server refuses (401), an invalid token or a user the app does not allow ends it, and the
     * listener logs out. While the login screen shows there is no session to expire.
     */
    public class Session {
        /**
         * Starts true, so a refusal reported before any login screen shows still ends the session.
         */
        private boolean active = true;

        public void proceedAfterLogin(Activity activity) {
            startSession(activity);
        }

        public void startSession(Activity activity) {
            // Marked active before onLaunch runs, so a refusal reported during the launch still
            // ends the session.
            active = true;
            if (listener != null) {
                listener.onLaunch(activity);
            }
        }

        public void onLoginScreenShown(Activity activity) {
            // From here setValid(false) is ignored until startSession runs again.
            active = false;
        }

        /** Called by the API layer for every refused request; only a running session expires. */
        public void setValid(boolean valid) {
            // A true value never restores a session; only startSession does.
            if (!valid && active) {
                end();
            }
        }

        public void setTokenValid(boolean valid) {
            setValid(valid);
        }

        public void setLimited(boolean limited) {
            setLimitedAccount(limited);
        }

        /** Ends the session of a user logged in at the server but not allowed to use the app. */
        public void setLoggedIn(boolean loggedIn) {
            // Unlike setValid this does not check active, so each false call posts another
            // onSessionExpired.
            if (!loggedIn) {
                end();
            }
        }

        public void setSessionActive(boolean sessionActive) {
            setLoggedIn(sessionActive);
        }

        /** The API layer reports from its own threads; the listener runs on the main thread. */
        private void end() {
            // Cleared at once on the caller's thread, so later setValid(false) calls do not post
            // again; the listener is read only when the posted task runs.
            active = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSessionExpired(true);
                    }
                }
            });
        }
    }

    /** Whether the user may see the current site's smart-home devices. */
    public class AccessState {
        /**
         * Starts true, so access stands until it is set to false.
         */
        private boolean allowed = true;

        public void setAllowed(boolean allowed) {
            this.allowed = allowed;
        }
    }
}
