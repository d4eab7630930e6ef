/*
 * Three of the four hooks are abstract; only onLimitReached has an empty default, so implementers
 * may leave it out.
 */
package base;

import android.app.Activity;

/**
 * What the Application does at the points of the app's life that AccountLimitState reports:
 * a finished login (launch routing), going to the background, an expired session and a site
 * the account may not see.
 */
public interface AppLifecycleCallbacks {

    void onLaunch(Activity activity);

    void onBackground(Activity activity);

    void onSessionExpired(boolean expired);

    /** The account reached a limit (a site it may not view); nothing to do unless overridden. */
    default void onLimitReached(boolean canContinue) {
    }
}
