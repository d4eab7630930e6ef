/*
 * An Android layout that shows one of three cards for a site: a live power-flow diagram, a
 * current-power card or a low-cost image banner. It keeps the diagram current by polling.
 * loadPowerFlow first picks, once per view, which of two power-flow endpoints to use, then finds
 * the site's load type in SharedPreferences or asks the server, then sends the request. Both
 * callbacks may fetch storage data first, then hand the result to a lazily made controller that
 * draws into the power-flow card. Answers re-arm one delayed reload on the Handler, which
 * startFlow, stopFlow and refreshEnabled gate. The low-cost banner is fetched once into
 * LowCostSingleton and sized to the card's width after layout.
 */
package com.evnelio.monitor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import app.selrero.HomeAutomationFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ServicesApiClient;
import com.evnelio.common.models.CurrentPowerFlow;
import com.evnelio.common.models.CurrentPowerFlowResponse;
import com.evnelio.common.models.FeatureEnableResponse;
import com.evnelio.common.models.LoadTypeResponse;
import com.evnelio.common.models.LowCostPowerView;
import com.evnelio.common.models.LowCostSingleton;
import com.evnelio.common.models.PowerFlowData;
import com.evnelio.common.models.SiteCurrentPowerFlow;
import com.evnelio.common.models.SiteLowCostResponse;
import com.evnelio.common.models.Storage;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.SessionCookieStore;


/**
 * startFlow and stopFlow do nothing until setWidgetState(true, false) has set active; polling
 * itself begins with loadPowerFlow and then keeps itself going through scheduleRefresh.
 */
public class PowerFlowView extends LinearLayout {

    /**
     * Site of the latest load call; each load method overwrites it, and while it is null neither
     * refreshPowerFlow nor scheduleRefresh starts a request.
     */
    private Long siteId;
    private CardView powerFlowWrapper;
    private CardView currentPowerWrapper;
    private CardView lowCostWrapper;
    /**
     * Tri-state endpoint choice: null until the feature lookup in loadPowerFlow answers, then
     * fixed for the life of this view. true sends getCurrentPowerFlow to
     * powerFlowResponseCallback, false sends getPowerFlow to powerFlowCallback.
     */
    private Boolean isPowerWidgetEnable = null;
    private ImageView lowCostImage;
    /**
     * Request of the getPowerFlow path; neither stopFlow nor loadPowerFlow cancels it, and if it
     * answers after stopFlow, refreshEnabled keeps it from re-arming the poll.
     */
    private Call<CurrentPowerFlow> powerFlowCall;
    private Call<SiteLowCostResponse> lowCostCall;
    /**
     * Request of the getCurrentPowerFlow path; cancelled before each new load and by stopFlow, and
     * its callback skips rescheduling when it sees the cancel.
     */
    private Call<CurrentPowerFlowResponse> currentPowerFlowCall;
    /**
     * True only while setWidgetState shows the power-flow card alone; gates startFlow and
     * stopFlow, and disable clears it.
     */
    private boolean active;
    private HomeAutomationFragment updateListener;
    /**
     * Residential or Commercial, from the stored preference or the load-type call; set to
     * Residential before drawing if still null.
     */
    private SiteCurrentPowerFlow.LoadType loadType = null;
    /**
     * Cleared by stopFlow and set by startFlow; checked both when a refresh is posted and again
     * when it runs.
     */
    private boolean refreshEnabled = true;
    /**
     * Holds at most one pending refresh, because every post first removes all callbacks and
     * messages.
     */
    private Handler handler;
    /**
     * Drawing controller, created on the first answer that has a unit and reused for every later
     * answer.
     */
    private app.powerflow.PowerFlowView powerFlowController;
    /**
     * Time in ms of the last request loadPowerFlow let through, read by its 500 ms throttle.
     */
    private Long lastRequestTime;
    /**
     * Refresh period in seconds, taken from the latest successful body; null leaves
     * scheduleRefresh on its 30 s / 15 s defaults.
     */
    private Long updateRefreshRate;

    public PowerFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void setTabLayout(TabLayout tabLayout) {

    }

    /**
     * Picasso target for the low-cost banner, held in a field because Picasso keeps only a weak
     * reference to a Target.
     */
    private Target imageCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            lowCostWrapper.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = lowCostImage.getLayoutParams();
            // A width of 0 means the card has not been measured yet; the bitmap is then dropped
            // and adjustLowCostHeight reloads it once layout gives the card a width.
            if (lowCostWrapper.getMeasuredWidth() == 0) {
                adjustLowCostHeight(MonitorApplication.getInstance().getResources().getConfiguration().orientation);
            } else {
                // Scales the height to the card width at the bitmap's aspect ratio: a 1080 px card
                // with a 600x300 bitmap gets 1080*300/600 = 540 px. Multiplying before dividing
                // keeps integer math from truncating the ratio to 0.
                params.height = lowCostWrapper.getMeasuredWidth() * bitmap.getHeight() / bitmap.getWidth();
                lowCostImage.setLayoutParams(params);
                lowCostImage.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onPrepareLoad(Drawable errorDrawable) {

        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // Hides the banner card when the image cannot be loaded.
            lowCostWrapper.setVisibility(View.GONE);
        }
    };

    private Callback<SiteLowCostResponse> lowCostCallback = new Callback<SiteLowCostResponse>() {
        @Override
        public void onResponse(Call<SiteLowCostResponse> call, Response<SiteLowCostResponse> response) {
            // Only a body with a low-cost view is cached and bound; any other answer, empty or
            // failing, hides the banner.
            if (response.isSuccessful()) {
                if (response.body() != null && response.body().getLowCostPowerView() != null) {
                    // Caches the answer so later loadLowCost calls bind from it without a request.
                    LowCostSingleton.getInstance().init(response.body());
                    bindLowCost();
                    return;
                } else {
                    FileLogger.logDebug("unSuccessful: " +response.code());
                }
            } else {
                FileLogger.logDebug("unSuccessful: " +response.code());
            }
            lowCostWrapper.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<SiteLowCostResponse> call, Throwable t) {
            t.printStackTrace();
            lowCostWrapper.setVisibility(View.GONE);
        }
    };

    private Callback<CurrentPowerFlow> powerFlowCallback = new Callback<CurrentPowerFlow>() {
        @Override
        public void onResponse(final Call<CurrentPowerFlow> call, final Response<CurrentPowerFlow> response) {
            if (response.isSuccessful()) {
                // Kept from the previous answer only when the body is missing; a present body
                // replaces it with whatever it carries.
                updateRefreshRate = response.body() != null ? response.body().getUpdateRefreshRate() : updateRefreshRate;
                // Inside the successful branch only a null body makes this true; the event records
                // the error body or "Unknown error", and applyCurrentPowerFlow then only logs the
                // code.
                if (response.body() == null || !response.isSuccessful() || response.body() == null) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                    Bundle params = new Bundle();
                    String errorBody = "Unknown error";
                    try {
                        params.putString("info", response.errorBody() != null ? response.errorBody().string() : errorBody);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    params.putString("label", "" + String.valueOf(siteId));
                    mFirebaseAnalytics.logEvent("Error_Services_Power_Flow", params);
                    applyCurrentPowerFlow(response, null);
                } else {
                    // With a storage element the flow is drawn only after a second request for
                    // storage data; an unsuccessful or failed storage answer still draws the flow,
                    // without storage.
                    if (response.body().getStorageElement() != null) {
                        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getStorage(siteId), new Callback<Storage>() {
                            @Override
                            public void onResponse(Call<Storage> call, Response<Storage> storageResponse) {
                                applyCurrentPowerFlow(response, storageResponse.isSuccessful() ? storageResponse : null);
                            }

                            @Override
                            public void onFailure(Call<Storage> call, Throwable t) {
                                applyCurrentPowerFlow(response, null);
                            }
                        });
                    } else {
                        applyCurrentPowerFlow(response, null);
                    }
                }
            } else {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                Bundle params = new Bundle();
                String errorBody = "Unknown error";
                try {
                    params.putString("info", response.errorBody() != null ? response.errorBody().string() : errorBody);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                params.putString("label", "" + String.valueOf(siteId));
                mFirebaseAnalytics.logEvent("Error_Services_Power_Flow", params);
                FileLogger.logDebug("unSuccessful: " + response.code());
            }
            // Re-arms polling at the success cadence for every non-cancelled answer except 401 and
            // 403, so a 500 still waits 30 s or updateRefreshRate. This runs before any storage
            // request started above completes.
            if (!call.isCanceled() && response.code() != 401 && response.code() != 403) {
                scheduleRefresh(true);
            }
        }

        @Override
        public void onFailure(final Call<CurrentPowerFlow> call, Throwable t) {
            // Network failures retry after 15 s only while a session cookie exists and the call
            // was not cancelled; otherwise polling stops until loadPowerFlow or startFlow runs
            // again.
            if (!call.isCanceled() && SessionCookieStore.getInstance().hasSessionCookie()) {
                t.printStackTrace();
                scheduleRefresh(false);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
                params.putString("label", "" + String.valueOf(siteId));
                mFirebaseAnalytics.logEvent("Error_Services_Power_Flow", params);
            }
        }
    };

    /**
     * Callback of the getCurrentPowerFlow path; mirrors powerFlowCallback but reads rate, unit and
     * storage element from the nested site flow and sends no analytics events.
     */
    private Callback<CurrentPowerFlowResponse> powerFlowResponseCallback = new Callback<CurrentPowerFlowResponse>() {
        @Override
        public void onResponse(Call<CurrentPowerFlowResponse> call, Response<CurrentPowerFlowResponse> response) {
            if (response.isSuccessful()) {
                // A body without a site flow keeps the previous rate.
                updateRefreshRate = response.body() != null && response.body().getSiteCurrentPowerFlow() != null
                        ? response.body().getSiteCurrentPowerFlow().getUpdateRefreshRate() : updateRefreshRate;
                if (response.body() == null || !response.isSuccessful() || response.body().getSiteCurrentPowerFlow() == null) {
                    applyCurrentPowerFlowResponse(response, null);
                } else {
                    if (response.body().getSiteCurrentPowerFlow().getStorageElement() != null) {
                        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getStorage(siteId), new Callback<Storage>() {
                            @Override
                            public void onResponse(Call<Storage> call, Response<Storage> storageResponse) {
                                applyCurrentPowerFlowResponse(response, storageResponse.isSuccessful() ? storageResponse : null);
                            }

                            @Override
                            public void onFailure(Call<Storage> call, Throwable t) {
                                applyCurrentPowerFlowResponse(response, null);
                            }
                        });
                    } else {
                        applyCurrentPowerFlowResponse(response, null);
                    }
                }
            } else {
                FileLogger.logDebug("unSuccessful: " + response.code());
            }
            // Same rescheduling rule as powerFlowCallback: anything but a cancel, 401 or 403
            // re-arms at the success cadence.
            if (!call.isCanceled() && response.code() != 401 && response.code() != 403) {
                scheduleRefresh(true);
            }
        }

        @Override
        public void onFailure(Call<CurrentPowerFlowResponse> call, Throwable t) {
            if (!call.isCanceled() && SessionCookieStore.getInstance().hasSessionCookie()) {
                t.printStackTrace();
                scheduleRefresh(false);
            }
        }
    };

    /**
     * Binds the cached low-cost answer for the application's current orientation; LowCostSingleton
     * must already hold a response.
     */
    private void bindLowCost() {
        bindLowCostImage(MonitorApplication.getInstance().getResources().getConfiguration().orientation);
    }

    private void bindLowCostImage(int orientation) {
        LowCostPowerView lowCostPowerView = LowCostSingleton.getInstance().getLowCostResponse().getLowCostPowerView();
        boolean isTabletDisplay = UiUtils.isLargeTablet(MonitorApplication.getInstance());

        // Phones in portrait get the mobile image; tablets, and phones in landscape, get the
        // tablet image.
        String imageLink = ((!isTabletDisplay && orientation != Configuration.ORIENTATION_LANDSCAPE) ? lowCostPowerView.getMobile() : lowCostPowerView.getTablet()).getImage();
        // The click target follows the tablet flag alone, so a phone in landscape shows the tablet
        // image but opens the mobile URL.
        String actionLink = (isTabletDisplay ? lowCostPowerView.getTablet().getUrl() : lowCostPowerView.getMobile().getUrl());
        // An empty image link leaves the banner card as it was, with no click handler set.
        if (!TextUtils.isEmpty(imageLink)) {
            // The image path is relative and is joined to the main API base URL by plain
            // concatenation.
            imageLink = MainApiClient.getInstance().baseUrl.concat(imageLink);
            lowCostImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionLink));
                        getContext().startActivity(browserIntent);
                    }
                }
            });

            // Loads asynchronously into imageCallback, which shows and sizes the card.
            MainApiClient.getPicasso().load(imageLink).into(imageCallback);
        }
    }

    private void refreshPowerFlow() {
        if (siteId != null) {
            loadPowerFlow(siteId);
        }
    }

    private void scheduleRefresh(boolean success) {
        // With no network every pending refresh is dropped and none is posted, so polling stops
        // until loadPowerFlow or startFlow runs again.
        if (!NetworkChecker.getInstance().isNetworkAvailable(MonitorApplication.getInstance())) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            return;
        }
        // The default is 30 s after a success and 15 s after a failure. A server-supplied
        // updateRefreshRate in seconds replaces both; for example, 60 becomes 60000 ms. It is
        // taken from the latest answer, which a flow with storage draws only after its storage call.
        long refreshRate = success ? 30 * 1000 : 15 * 1000;
        if (updateRefreshRate != null) {
            refreshRate = updateRefreshRate * 1000;
        }
        // Removing every pending callback first keeps one refresh queued even when both a response
        // and a throttled load ask for one.
        if (handler != null && refreshEnabled && siteId != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (refreshEnabled)
                        refreshPowerFlow();
                }
            }, refreshRate);
        }
    }

    /**
     * Draws a getCurrentPowerFlow answer; it needs a body, a site flow and a unit, and otherwise
     * only logs the status code, leaving the card as it was.
     */
    private void applyCurrentPowerFlowResponse(Response<CurrentPowerFlowResponse> powerFlowResponse, Response<Storage> storageResponse) {
         if (powerFlowResponse.body() != null && powerFlowResponse.body().getSiteCurrentPowerFlow() != null &&
                 powerFlowResponse.body().getSiteCurrentPowerFlow().getUnit() != null) {
            // Created once, so setTimestamp receives only the siteId current at creation.
            if (powerFlowController == null) {
                powerFlowController = new app.powerflow.PowerFlowView();
                powerFlowController.setTimestamp(siteId);
            }

            SiteCurrentPowerFlow powerFlowData = powerFlowResponse.body().getSiteCurrentPowerFlow();
            if (loadType == null) {
                loadType = SiteCurrentPowerFlow.LoadType.Residential;
            }

            // storageResponse is null when there is no storage element or the storage call did not
            // succeed.
            powerFlowController.setPowerFlowData( powerFlowData,
                    storageResponse != null ? storageResponse.body() : null,
                     loadType);
             powerFlowController.attachTo(powerFlowWrapper);
             powerFlowController.setUpdateListener(updateListener);
             powerFlowWrapper.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = powerFlowWrapper.getLayoutParams();
            // 130 dp when the flow has neither storage nor charger, 220 dp when it has either.
            params.height = (int) UiUtils.dpToPx( powerFlowResponse.body().getSiteCurrentPowerFlow().getStorageElement() == null &&
                            powerFlowResponse.body().getSiteCurrentPowerFlow().getPowerFlowCharger() == null ? 130.0F : 220.0F, getContext());
            powerFlowWrapper.setLayoutParams(params);
        } else {
            FileLogger.logDebug("unSuccessful: " + powerFlowResponse.code());
        }
    }

    /**
     * Draws a getPowerFlow answer the same way as applyCurrentPowerFlowResponse, after wrapping
     * the flat CurrentPowerFlow in a SiteCurrentPowerFlow; here the charger check uses
     * getPowerFlowChargerNew.
     */
    private void applyCurrentPowerFlow(Response<CurrentPowerFlow> powerFlowResponse, Response<Storage> storageResponse) {
        if (powerFlowResponse.body() != null && powerFlowResponse.body() != null && powerFlowResponse.body().getUnit() != null) {

            if (powerFlowController == null) {
                powerFlowController = new app.powerflow.PowerFlowView();
                powerFlowController.setTimestamp(siteId);
            }
            SiteCurrentPowerFlow powerFlowData = new SiteCurrentPowerFlow(powerFlowResponse.body());
            if (loadType == null) {
                loadType = SiteCurrentPowerFlow.LoadType.Residential;
            }

            powerFlowController.setPowerFlowData( powerFlowData,
                    storageResponse != null ? storageResponse.body() : null,
                     loadType);
             powerFlowController.attachTo(powerFlowWrapper);
             powerFlowController.setUpdateListener(updateListener);
             powerFlowWrapper.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = powerFlowWrapper.getLayoutParams();
            params.height = (int) UiUtils.dpToPx( powerFlowResponse.body().getStorageElement() == null &&
                            powerFlowResponse.body().getPowerFlowChargerNew() == null ? 130.0F : 220.0F, getContext());
            powerFlowWrapper.setLayoutParams(params);
        } else {
            FileLogger.logDebug("unSuccessful: " + powerFlowResponse.code());
        }
    }

    /**
     * Inflates power_flow_view into this layout and keeps the four views the other methods toggle;
     * the view starts inactive.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        final View content = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.power_flow_view, this);

        powerFlowWrapper = (CardView) content.findViewById(R.id.power_flow_widget_wrapper);
        currentPowerWrapper = (CardView) content.findViewById(R.id.current_power_wrapper);
        lowCostWrapper = (CardView) content.findViewById(R.id.low_cost_widget_wrapper);
        lowCostImage = (ImageView) content.findViewById(R.id.low_cost_widget_image);
        active = false;
        // A Handler made without a Looper binds to the constructing thread's looper, so refreshes
        // run on the thread that built the view.
        handler = new Handler();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reloads at once only when data has already been drawn; before that it just re-enables
     * refresh and leaves the first load to loadPowerFlow.
     */
    public void startFlow() {
        if (!active) {
            return;
        }
        refreshEnabled = true;
        if (powerFlowController != null && powerFlowController.getPowerFlow() != null && handler != null && siteId != null) {
            handler.removeCallbacksAndMessages(null);
            refreshPowerFlow();
        }
    }

    /**
     * Cancels only currentPowerFlowCall and drops the pending refresh; a late answer from
     * powerFlowCall cannot re-arm polling because refreshEnabled is now false.
     */
    public void stopFlow() {
        if (!active) {
            return;
        }
        refreshEnabled = false;
        if (currentPowerFlowCall != null) {
            currentPowerFlowCall.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setWidgetState(boolean isPowerVisible, boolean isLowCostVisible) {
        // Power card alone when power is visible and low cost is not; current-power card when
        // neither is; low-cost card whenever low cost is visible, whatever isPowerVisible is. Only
        // the first case makes the view active.
        active = isPowerVisible && !isLowCostVisible;
        powerFlowWrapper.setVisibility(isPowerVisible && !isLowCostVisible ? VISIBLE : GONE);
        currentPowerWrapper.setVisibility(!isPowerVisible && !isLowCostVisible ? VISIBLE : GONE);
        lowCostWrapper.setVisibility(isLowCostVisible ? VISIBLE : GONE);
    }

    /**
     * Needs a loaded site and a cached low-cost view, else does nothing. The listener waits for a
     * layout pass with a width above 0, removes itself so it fires once, then rebinds with the
     * given orientation.
     */
    public void adjustLowCostHeight(final int orientation) {
        if (siteId != null &&
                LowCostSingleton.getInstance().getLowCostResponse().getLowCostPowerView() != null &&
                this.lowCostWrapper != null) {
            ViewTreeObserver vto = this.lowCostWrapper.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (lowCostWrapper.getWidth() > 0){
                        // removeOnGlobalLayoutListener exists from API 16; older releases only
                        // have the deprecated removeGlobalOnLayoutListener.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            lowCostWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            lowCostWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        bindLowCostImage(orientation);
                    }
                }

            });
        }
    }

    /**
     * Returns null until the first answer with a unit has been drawn.
     */
    public app.powerflow.PowerFlowView getmPfController() {
        return powerFlowController;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Entry point for polling, and what every scheduled refresh calls through refreshPowerFlow.
     */
    public void loadPowerFlow(final long id) {
        siteId = id;
        // The first call per view only resolves the endpoint flag and returns; both callbacks call
        // loadPowerFlow again, which then passes this check.
        if (isPowerWidgetEnable == null) {
            ServicesApiClient.getInstance().getPowerFlowService().isPowerFlowFeatureEnabled(id).enqueue(new Callback<FeatureEnableResponse>() {

                @Override
                public void onResponse(Call<FeatureEnableResponse> call, Response<FeatureEnableResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The flag is the inverse of the server's featureEnable: an enabled
                        // feature selects getPowerFlow, a disabled one getCurrentPowerFlow.
                        isPowerWidgetEnable = !response.body().getFeatureEnable();
                    } else {
                        // Any unsuccessful lookup falls back to true, the getCurrentPowerFlow
                        // path.
                        isPowerWidgetEnable = true;
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                        Bundle params = new Bundle();
                        String errorBody = "Unknown error";
                        try {
                            params.putString("info", response.errorBody() != null ? response.errorBody().string() : errorBody);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        params.putString("label", "" + id);
                        mFirebaseAnalytics.logEvent("Error_Power_Flow_Enabled", params);
                    }
                    loadPowerFlow(id);
                }

                @Override
                public void onFailure(Call<FeatureEnableResponse> call, Throwable t) {
                    Log.d(PowerFlowView.class.getSimpleName(), "Can't get isPowerFlowWidgetEnable. reason: " + (t.getMessage() != null ? t.getMessage() : "Unknown error"));
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    params.putString("label", "" + id);
                    mFirebaseAnalytics.logEvent("Error_Power_Flow_Enabled", params);
                    isPowerWidgetEnable = true;
                    loadPowerFlow(id);
                }
            });
            return;
        }

        long curr = System.currentTimeMillis();
        // Calls within 500 ms of the last accepted request are dropped. For example, a request at
        // t=1000 blocks everything until t=1500. A dropped call schedules the next refresh, so a
        // reload that cleared the pending one (startFlow) keeps the polling going. The re-entry
        // after the flag lookup always passes, because lastRequestTime is only set below.
        if (lastRequestTime != null  && (curr - lastRequestTime < 500)) {
            scheduleRefresh(true);
            return;
        }

        lastRequestTime = curr;

        siteId = id;
        // Cancelling the previous request keeps one current-power-flow request per view; its
        // callback then skips rescheduling.
        if (currentPowerFlowCall != null) {
            currentPowerFlowCall.cancel();
        }
        SharedPreferences preferences = AppContextHolder.getInstance().getContext().getSharedPreferences("Load_type", Context.MODE_PRIVATE);
        // A stored load type for this site skips the load-type request; the key is "Load_type"
        // followed by the site id.
        if (preferences.contains("Load_type" + id)) {
            String type = preferences.getString("Load_type" + id, null);
            // Only the exact Commercial name maps to Commercial; any other stored text means
            // Residential.
            if (PowerFlowData.LoadType.Commercial.toString().equals(type)) {
                loadType = SiteCurrentPowerFlow.LoadType.Commercial;
            } else {
                loadType = SiteCurrentPowerFlow.LoadType.Residential;
            }

            if (isPowerWidgetEnable) {
                currentPowerFlowCall = MainApiClient.getInstance().getSiteJsonDataService().getCurrentPowerFlow(id, false);
                CallEnqueuer.enqueue(currentPowerFlowCall, powerFlowResponseCallback);
            } else {
                powerFlowCall = ServicesApiClient.getInstance().getPowerFlowService().getPowerFlow(id);
                CallEnqueuer.enqueue(powerFlowCall, powerFlowCallback);
            }
        } else {
            // With no stored type, loadLoadType fetches it and then sends the power-flow request
            // itself.
            loadLoadType(id);
        }
    }

    /**
     * Resolves and stores the site's load type, then sends the power-flow request on the path
     * chosen by isPowerWidgetEnable, which must already be set.
     */
    public void loadLoadType(final Long id) {
        siteId = id;
        CallEnqueuer.enqueue(ServicesApiClient.getInstance().getPowerFlowService().getLoadType(id), new Callback<LoadTypeResponse>() {
            @Override
            public void onResponse(Call<LoadTypeResponse> call, Response<LoadTypeResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getLoadType() != null) {
                    String loadTypeStr = response.body().getLoadType();
                    // commit writes synchronously, so the next loadPowerFlow finds the key; only a
                    // successful answer is stored, so a failed lookup is tried again on a later
                    // load.
                    AppContextHolder.getInstance().getContext().getSharedPreferences("Load_type", Context.MODE_PRIVATE).edit().putString("Load_type" + String.valueOf(id),
                            loadTypeStr).commit();
                    if (loadTypeStr.equals(PowerFlowData.LoadType.Commercial.toString())) {
                        loadType = SiteCurrentPowerFlow.LoadType.Commercial;
                    } else {
                        loadType = SiteCurrentPowerFlow.LoadType.Residential;
                    }
                } else {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                    Bundle params = new Bundle();
                    String errorBody = "Unknown error";
                    try {
                        params.putString("info", response.errorBody() != null ? response.errorBody().string() : errorBody);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    params.putString("label", "" + String.valueOf(id));
                    mFirebaseAnalytics.logEvent("Error_Services_Load_Type", params);
                    // An empty or unsuccessful answer means Residential for this load only.
                    loadType = SiteCurrentPowerFlow.LoadType.Residential;
                }
                if (isPowerWidgetEnable) {
                    currentPowerFlowCall = MainApiClient.getInstance().getSiteJsonDataService().getCurrentPowerFlow(id, false);
                    CallEnqueuer.enqueue(currentPowerFlowCall, powerFlowResponseCallback);
                } else {
                    powerFlowCall = ServicesApiClient.getInstance().getPowerFlowService().getPowerFlow(id);
                    CallEnqueuer.enqueue(powerFlowCall, powerFlowCallback);
                }

            }

            @Override
            public void onFailure(Call<LoadTypeResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                }
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
                params.putString("label", "" + String.valueOf(id));
                mFirebaseAnalytics.logEvent("Error_Services_Load_Type", params);
                // The power-flow request is still sent after a failed or cancelled lookup, with
                // Residential as the load type.
                loadType = SiteCurrentPowerFlow.LoadType.Residential;
                if (isPowerWidgetEnable) {
                    currentPowerFlowCall = MainApiClient.getInstance().getSiteJsonDataService().getCurrentPowerFlow(id, false);
                    CallEnqueuer.enqueue(currentPowerFlowCall, powerFlowResponseCallback);
                } else {
                    powerFlowCall = ServicesApiClient.getInstance().getPowerFlowService().getPowerFlow(id);
                    CallEnqueuer.enqueue(powerFlowCall, powerFlowCallback);
                }
            }
        });
    }

    /**
     * Requests the banner only when LowCostSingleton holds no answer yet; once one is cached, it
     * is bound for any id passed here.
     */
    public void loadLowCost(final long id) {
        siteId = id;
        if (LowCostSingleton.getInstance().getLowCostResponse() == null) {
            // Cancels a request still in flight so only the newest one feeds lowCostCallback.
            if (lowCostCall != null) {
                lowCostCall.cancel();
            }
            lowCostCall = MainApiClient.getInstance().getSiteJsonDataService().getLowCost(id);
            CallEnqueuer.enqueue(lowCostCall, lowCostCallback);
        } else {
            bindLowCost();
        }

    }

    /**
     * Hides all three cards and marks the view inactive; pending requests and any scheduled
     * refresh are not touched, and startFlow and stopFlow then return early.
     */
    public void disable() {
        active = false;
        powerFlowWrapper.setVisibility(GONE);
        currentPowerWrapper.setVisibility(GONE);
        lowCostWrapper.setVisibility(GONE);
    }
}
