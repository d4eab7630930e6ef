/*
 * Decides when to ask the user for a store review and launches the Play in-app review flow. It is
 * a process-wide singleton: its in-memory flags last as long as the process, while the last-popup
 * time, a success counter and a skip flag are kept in the RATING_APP preferences. maybeShowReview
 * follows one of two rule sets, chosen by the app name. For the named app it shows the flow at
 * most once a week. For every other app it also needs two conditions reported by the caller and
 * shows the flow only on every fifth qualifying call. Both paths log an analytics event, and the
 * last-popup time is saved only when the review info request succeeds.
 */
package com.evnelio.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import core.AppContextHolder;

public class InAppReviewHelper {

    private static InAppReviewHelper instance;
    private final FirebaseAnalytics analytics;
    /**
     * Read once from preferences in the constructor; values written later are not seen by this
     * instance.
     */
    private boolean skipDialog;
    /**
     * These persist between calls: maybeShowReview overwrites them only when a non-null value is
     * passed.
     */
    private boolean conditionOneMet;
    private boolean conditionTwoMet;
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Set when a popup is attempted; after that, maybeShowReview returns at once for the rest of
     * the process.
     */
    private boolean reviewRequested;
    private boolean reviewCompleted;
    private Context context;
    private boolean paused;
    private boolean disabled;

    public synchronized static  InAppReviewHelper getInstance() {
        if (instance == null) {
            instance = new InAppReviewHelper();
        }
        return instance;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void onResume(Activity activity) {}

    public InAppReviewHelper(){
        this.skipDialog = false;
        this.conditionOneMet = false;
        this.conditionTwoMet = false;
        this.dialog = null;
        this.reviewRequested = false;
        this.reviewCompleted = false;
        this.context = null;
        this.paused = false;
        this.disabled = false;
        // AppContextHolder must already hold a context at the first getInstance call, because
        // analytics and preferences are set up here.
        this.context = AppContextHolder.getInstance().getContext();
        this.analytics = FirebaseAnalytics.getInstance(context);
        SharedPreferences sp = context.getSharedPreferences("RATING_APP", 0);
        this.skipDialog = sp.getBoolean("SKIP_DIALOG", false);
    }

    private Long getLastPopupViewTime () {
        SharedPreferences sp = context.getSharedPreferences("RATING_APP", 0);
        // 0 when the popup has never been shown, so the first seven-day check always passes.
        return sp.getLong("LAST_POPUP_VIEW", 0L);
    }

    private void saveLastPopupViewTime() {
        SharedPreferences sp = context.getSharedPreferences("RATING_APP", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("LAST_POPUP_VIEW", System.currentTimeMillis()).commit();
    }

    private void showRatingPopup(Activity currentActivity) {
        FileLogger.logDebug("showing rating popup");
        ReviewManager reviewManager = ReviewManagerFactory.create(context);
        // Asynchronous: the request and the launch finish in callbacks after maybeShowReview has
        // returned.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // Recorded before launching, so the weekly gap counts from when the flow was
                    // obtained, whether or not the user leaves a rating.
                    markPopupViewed(InAppReviewHelper.this);

                    Task<Void> flow = reviewManager.launchReviewFlow(currentActivity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> pTask) {
                                // complete
                            if (InAppReviewHelper.this.dialog != null) {
                                InAppReviewHelper.this.dialog.dismiss();
                            }
                        }
                    });
                } else {
                    if (InAppReviewHelper.this.dialog != null) {
                        InAppReviewHelper.this.dialog.dismiss();
                    }
                }
            }
        });
    }

    public synchronized void maybeShowReview(Boolean setConditionOne, Boolean setConditionTwo, Activity currentActivity) {
        boolean isSiteMapper = AppContextHolder.getInstance().getAppName().equalsIgnoreCase("SiteMapper");
        if (isSiteMapper) {
            if(this.reviewRequested || this.disabled){
                return;
            }

            Long lastPopup = getLastPopupViewTime();
            // Seven days in milliseconds is 604,800,000, which fits in an int; a popup last shown
            // 8 days ago passes this check.
            boolean canShowAgain = (System.currentTimeMillis() - lastPopup) > 7 * 24 * 60 * 60 * 1000;

            if (canShowAgain &&
                    !this.reviewCompleted) {
                // Set before the popup, so repeated calls during the asynchronous flow do nothing.
                this.reviewRequested = true;
                showRatingPopup(currentActivity);

                Bundle bundle = new Bundle();
                analytics.logEvent("In_App_Review_Showed", bundle);
            }
        } else {
            if(this.paused || this.reviewRequested || this.skipDialog){
                return;
            }

            // A null argument keeps the condition's previous value, so callers can report one
            // condition at a time.
            if(setConditionOne != null){
                conditionOneMet = setConditionOne;
            }

            if(setConditionTwo != null){
                conditionTwoMet = setConditionTwo;
            }

            Long lastPopup = getLastPopupViewTime();
            boolean canShowAgain = (System.currentTimeMillis() - lastPopup) > 7 * 24 * 60 * 60 * 1000;

            if(this.conditionTwoMet && this.conditionOneMet && canShowAgain){
                // Set before the counter check, so even a call that only increments the counter
                // blocks later calls in this process.
                this.reviewRequested = true;
                SharedPreferences sp = context.getSharedPreferences("RATING_APP",0);
                // Counts qualifying calls across launches: calls 1 to 4 only store the count, and
                // call 5 shows the popup and stores 0.
                int counter = 1 + sp.getInt("SUCCESS_COUNTER", 0);
                SharedPreferences.Editor edt = sp.edit();
                if(counter >= 5){
                    boolean wasPresented = sp.getBoolean("was_presented", false);
                    // Marks the first presentation, so the analytics action can tell first
                    // requests from repeat ones.
                    sp.edit().putBoolean("was_presented", true).commit();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", wasPresented ? "May_be_Presented_Again" : "May_be_Presented");
                    analytics.logEvent("Request_Review", bundle);
                    showRatingPopup(currentActivity);

                    counter = 0;
                }
                edt.putInt("SUCCESS_COUNTER",counter);
                edt.commit();
            }
        }
    }

    /**
     * Puts the counter back to 0, so five more qualifying calls are needed before the popup shows.
     */
    public void resetSuccessCounter(){
        SharedPreferences sp = context.getSharedPreferences("RATING_APP",0);
        SharedPreferences.Editor edt = sp.edit();
        edt.putInt("SUCCESS_COUNTER",0);
        edt.commit();
    }

    static void markPopupViewed(InAppReviewHelper reviewHelper) {
        reviewHelper.saveLastPopupViewTime();
    }
}
