/*
 * Shows the detail screen for one solar site. The screen holds a header, a production figure,
 * power flow, a comparative chart, environment benefits or consumption widgets, and a graph pager.
 * The SolarField comes from the arguments on first creation or from saved state after recreation.
 * The order of work matters: onCreate builds the graph controller, analytics and fonts;
 * onCreateView inflates and binds the views and attaches the controller; onActivityCreated adds
 * the widgets and calls refreshData. refreshData fires Retrofit calls whose callbacks update the
 * shared solarField, and applySolarField and refreshCurrentPowerText redraw the views from it. The
 * class also implements EnergyGraphController.GraphViews, so the controller finds its tabs, pager
 * and labels inside rootView, and it can show a blocking or a dismissible dialog that points to
 * another app.
 */
package com.evnelio.monitor.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.BillingCycleData;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.WeatherData;
import com.evnelio.common.models.fieldOverview.BillingPeriodFieldOverview;
import com.evnelio.common.models.fieldOverview.FieldOverviewResponse;
import com.evnelio.common.models.response.CurrentPowerResponse;
import com.evnelio.common.utils.AccessibilityUtils;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.EnergyFormatter;
import com.evnelio.common.utils.InAppReviewHelper;
import com.evnelio.common.views.NonSwipeViewPager;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.DashboardChartsCache;
import app.dashboard.charts3.EnergyGraphController;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import app.fonts.FontLoader;

import api.CallEnqueuer;

import compat.ContextColors;

import app.chart.comparison.EnergyConsumptionView;
import app.chart.comparison.EnergyProductionView;
import app.chart.comparison.SiteDetailHeaderView;
import app.chart.comparison.StandAloneEstimatedPvView;
import app.chart.comparison.UriCallback;

import java.text.NumberFormat;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity is cast to SiteDetailActivity in onActivityCreated and onActivityResult, and
 * it may be cast to SiteDetailCallbacks in refreshData. Any host therefore has to be both, or
 * those casts throw ClassCastException.
 */
public class SiteDetailFragment extends Fragment implements EnergyGraphController.GraphViews {
   /**
    * -1 means no refresh has been recorded yet; isDataStale treats that value as not stale.
    */
   private long lastRefreshTime = -1L;
   private Dialog blockingDialog;
   private OldComparativeChartView comparativeChart;
   /**
    * Holds the last power value received from the current-power call. It is saved and restored
    * under "arg_current_power".
    */
   private float currentPower;
   private Typeface boldTypeface;
   private SiteDetailCallbacks callback;
   private EnvironmentBenefitsView environmentBenefitsView;
   private PowerFlowView powerFlowView;
   private TextView energyProductionLabel;
   private TextView energyProductionPower;
   private StandAloneEstimatedPvView consumptionOverview;
   private FirebaseAnalytics firebaseAnalytics;
   private Tracker tracker;
   private SwipeRefreshLayout swipeRefresh;
   private FrameLayout graphPagerWrapper;
   private EnergyProductionView siteInfoView;
   private LinearLayout widgetsWrapper;
   private View rootView;
   private BillingPeriodFieldOverview billingPeriodOverview;
   private EnergyConsumptionView consumptionView;
   private UriCallback siteImageCallback;
   private SiteDetailHeaderView siteHeaderView;
   private Typeface regularTypeface;
   private WeatherData weatherData;
   /**
    * On success the power is written both to currentPower and to solarField, then shown scaled
    * with at most two fraction digits. For example, if the scaled value is 3.14159, it prints as
    * "3.14" in the app locale's number format. On failure, events go to both the Google Analytics
    * tracker and Firebase.
    */
   private Callback<CurrentPowerResponse> currentPowerCallback = new Callback<CurrentPowerResponse>() {
      @Override
      public void onResponse(Call<CurrentPowerResponse> call, Response<CurrentPowerResponse> response) {
         if (response.isSuccessful()) {
            NumberFormat numberFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()));
            numberFormat.setMaximumFractionDigits(2);
            // A successful response is assumed to have a body; body() is read twice here without a
            // check.
            currentPower = response.body().getCurrentPower();
            solarField.setCurrentPower(response.body().getCurrentPower());
            // The response can arrive after the fragment has left its activity. solarField is
            // still updated, but the TextViews are touched only while an activity is attached.
            if (getActivity() != null) {
               // "%s" takes the first argument and "%2$s" takes the second explicitly, so the text
               // reads "number unit" with a single space between them.
               energyProductionPower.setText(String.format("%s %2$s", numberFormat.format(solarField.getCurrentPower() / EnergyFormatter.getScaleFactor(solarField.getCurrentPower(), true)), EnergyFormatter.getUnitSymbol(currentPower, true)));
               energyProductionLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_CurrentPower"));
            }
         } else {
            // The Google Analytics event value is the site id, or -1 when no field is loaded yet.
            // The same details then go to Firebase as "Error_Current_Power".
            tracker.send(new HitBuilders.EventBuilder("SiteDetailFragment", "CurrentPower Not Successful").setLabel(response.message()).setValue(solarField != null ? solarField.getSiteId() : -1L).build());
            Bundle bundle = new Bundle();
            bundle.putString("info", "Not Successful - " + response.message());
            if (solarField != null) {
               bundle.putString("label", "" + solarField.getSiteId());
            }

            firebaseAnalytics.logEvent("Error_Current_Power", bundle);
         }

      }

      @Override
      public void onFailure(Call<CurrentPowerResponse> call, Throwable t) {
         // onFailure covers calls that produced no HTTP response at all, such as I/O errors, in
         // contrast to the non-2xx branch above.
         t.printStackTrace();
         tracker.send(new HitBuilders.EventBuilder("SiteDetailFragment", "CurrentPower Failure").setLabel(t.getMessage()).setValue(solarField != null ? solarField.getSiteId() : -1L).build());
         Bundle bundle = new Bundle();
         bundle.putString("info", "Failure - " + t.getMessage());
         if (solarField != null) {
            bundle.putString("label", "" + solarField.getSiteId());
         }

         firebaseAnalytics.logEvent("Error_Current_Power", bundle);
      }
   };
   private EnergyGraphController sitePresenter;
   private SolarField solarField;
   private Dialog nonBlockingDialog;

   /**
    * Redraws the header site info, the production view and the power text from
    * solarField.getCurrentPower() rather than from the currentPower field. It is called after each
    * change to solarField.
    */
   private void refreshCurrentPowerText() {
      NumberFormat numberFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()));
      numberFormat.setMaximumFractionDigits(2);
      // Without a field or views nothing is updated, so this is safe to call before the data arrives.
      if (solarField != null && siteHeaderView != null) {
         siteHeaderView.updateSiteInfo(this);
         siteInfoView.updateEnergyProduction();
         energyProductionPower.setText(String.format("%s %2$s", numberFormat.format(solarField.getCurrentPower() / EnergyFormatter.getScaleFactor(solarField.getCurrentPower(), true)), EnergyFormatter.getUnitSymbol(solarField.getCurrentPower(), true)));
      }

   }

   /**
    * Fills each "%@" in the translated template in order: the first with last-day energy and the
    * second with lifetime energy. With a template "Today %@, total %@" and values A and B, the
    * result is "Today A, total B". If the template has fewer placeholders, the extra values are
    * dropped. solarField must be non-null; shareSite checks this before calling.
    */
   private String buildShareText() {
      String text = TranslationManager.getInstance().translate("API_TWITTER_TOTAL_ENERGY");
      String[] values = new String[]{EnergyFormatter.formatWithUnit(solarField.getLastDayEnergyProduction(), false), EnergyFormatter.formatWithUnit(solarField.getLifetimeEnergyProduction(), false)};

      for(int i = 0; i < values.length; ++i) {
         text = text.replaceFirst("%@", values[i]);
      }

      return text.toString();
   }

   /**
    * Uses solarField's name, so a field must already be set. showInFragment runs before
    * inflateView on the chart.
    */
   private void setupComparativeChart() {
      if (comparativeChart != null) {
         comparativeChart.showInFragment(getActivity(), solarField.getName());
         comparativeChart.inflateView();
      }

   }

   /**
    * Looks up the XML views, sets their fonts and creates the header and production views in code.
    * Those two views are not added here; onActivityCreated inserts them into widgetsWrapper.
    */
   private void bindViews(View root) {
      swipeRefresh = (SwipeRefreshLayout)root.findViewById(R.id.swipeContainer);
      energyProductionLabel = (TextView)root.findViewById(R.id.lbl_detail_energy_production_power);
      energyProductionPower = (TextView)root.findViewById(R.id.detail_energy_production_power);
      environmentBenefitsView = (EnvironmentBenefitsView)root.findViewById(R.id.environment_benefits_view);
      powerFlowView = (PowerFlowView)root.findViewById(R.id.power_flow_view);
      graphPagerWrapper = (FrameLayout)root.findViewById(R.id.graph_pager_wrapper);
      comparativeChart = (OldComparativeChartView)root.findViewById(R.id.comparative_chart_view);
      // This line reads the rootView field, not the root parameter, so onCreateView must assign
      // rootView before calling bindViews, which it does.
      widgetsWrapper = (LinearLayout)rootView.findViewById(R.id.widgets_wrapper);
      energyProductionLabel.setTypeface(regularTypeface);
      energyProductionPower.setTypeface(boldTypeface);
      // The image callback is read only here. A later call to setSiteImageCallback only stores the
      // field and does not reach this header.
      siteHeaderView = new SiteDetailHeaderView(getContext());
      siteHeaderView.setSiteImageLoadedCallback(siteImageCallback);
      siteInfoView = new EnergyProductionView(getContext());
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public void onRefresh() {
            // When UiUtils.checkNoInternet() returns true, the host is told through
            // onRefreshRequested and the spinner is stopped without starting any request.
            if (UiUtils.checkNoInternet()) {
               callback.onRefreshRequested();
               if (swipeRefresh != null) {
                  swipeRefresh.setRefreshing(false);
               }
               return;
            }

            refreshData();
         }
      });
      if (getActivity() == null) {
         return;
      }

      // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. On large tablets in portrait, the
      // graph wrapper is set to MATCH_PARENT (-1) in both directions.
      if (isLargeTablet() && getActivity().getResources().getConfiguration().orientation == 1) {
         graphPagerWrapper.getLayoutParams().height = -1;
         graphPagerWrapper.getLayoutParams().width = -1;
         graphPagerWrapper.requestLayout();
      }

   }

   /**
    * Builds a fresh dialog on each call and dismisses a showing one first, so two copies never
    * stack. onConfigurationChanged depends on this to rebuild the dialog.
    */
   private void showBlockingDialog() {
      if (blockingDialog != null && blockingDialog.isShowing()) {
         blockingDialog.dismiss();
      }

      blockingDialog = new Dialog(getContext());
      // Feature 1 is Window.FEATURE_NO_TITLE. The platform requires it to be requested before
      // setContentView.
      blockingDialog.requestWindowFeature(1);
      blockingDialog.setContentView(R.layout.dialog_base_view);
      // With both cancel options off and the close image hidden, the dialog can be left only
      // through its buttons.
      blockingDialog.setCancelable(false);
      blockingDialog.setCanceledOnTouchOutside(false);
      TextView dialogTitle = (TextView)blockingDialog.findViewById(R.id.dialog_title);
      TextView dialogBody = (TextView)blockingDialog.findViewById(R.id.dialog_body);
      TextView downloadMyEvneLioButton = (TextView)blockingDialog.findViewById(R.id.download_myEvneLio_now);
      TextView closeThisApp = (TextView)blockingDialog.findViewById(R.id.close_this_app);
      TextView learnMoreThisApp = (TextView)blockingDialog.findViewById(R.id.learn_more_about_this_app);
      ImageView imageView = (ImageView)blockingDialog.findViewById(R.id.dialog_close_image);
      imageView.setVisibility(View.GONE);
      dialogTitle.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Title__MAX_70"));
      dialogBody.setText(TranslationManager.getInstance().format("API_Monitoring_Dialog_Migrate_To_MyEvneLio_Blocking_Body__MAX_300", LocaleProvider.getInstance().getAppName(getContext())));
      learnMoreThisApp.setText(TranslationManager.getInstance().translate("API_Learn_More"));
      downloadMyEvneLioButton.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Button__MAX_30"));
      closeThisApp.setText(TranslationManager.getInstance().translate("API_Close_This_App__MAX_30"));
      // The close button gets weight 1 and MATCH_PARENT, so it fills the row left empty by the
      // hidden learn-more button.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
      closeThisApp.setLayoutParams(layoutParams);
      learnMoreThisApp.setVisibility(View.GONE);
      downloadMyEvneLioButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The market: scheme is tried first. If no app handles it, ActivityNotFoundException
            // falls back to the web store page. The Firebase event is logged in either case.
            try {
               startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.evnelio.homeowner")));
            } catch (ActivityNotFoundException e) {
               startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.evnelio.homeowner")));
            }

            Bundle bundle = new Bundle();
            bundle.putString("label", "Blocking");
            firebaseAnalytics.logEvent("myEvneLio_Dialog_Download", bundle);
         }
      });
      // finishAffinity finishes this activity and the activities below it in the same task that
      // share its affinity.
      closeThisApp.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            blockingDialog.dismiss();
            getExitTransition();
            getActivity().finishAffinity();
         }
      });
      learnMoreThisApp.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("API_Monitoring_Dialog_Download_MyEvneLio_Learn_More_Link"));

            // If starting the activity throws, the handler returns before logging, so
            // "myEvneLio_Dialog_Learn_More" records only views that were actually opened.
            try {
               startActivity(intent);
            } catch (Exception e) {
               e.printStackTrace();
               return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("label", "Blocking");
            firebaseAnalytics.logEvent("myEvneLio_Dialog_Learn_More", bundle);
         }
      });
      if (!blockingDialog.isShowing()) {
         blockingDialog.show();
      }

   }

   /**
    * Unlike the blocking dialog, this one keeps the default cancelable behaviour and can be closed
    * with its close image. Visibility 8 is View.GONE, which hides the separator and the close-app
    * button.
    */
   private void showNonBlockingDialog() {
      if (nonBlockingDialog != null && nonBlockingDialog.isShowing()) {
         nonBlockingDialog.dismiss();
      }

      nonBlockingDialog = new Dialog(getContext());
      nonBlockingDialog.requestWindowFeature(1);
      nonBlockingDialog.setContentView(R.layout.dialog_base_view);
      TextView dialogTitle = (TextView)nonBlockingDialog.findViewById(R.id.dialog_title);
      TextView dialogBody = (TextView)nonBlockingDialog.findViewById(R.id.dialog_body);
      TextView downloadMyEvneLioButton = (TextView)nonBlockingDialog.findViewById(R.id.download_myEvneLio_now);
      TextView closeThisApp = (TextView)nonBlockingDialog.findViewById(R.id.close_this_app);
      TextView learnMoreThisApp = (TextView)nonBlockingDialog.findViewById(R.id.learn_more_about_this_app);
      ImageView imageView = (ImageView)nonBlockingDialog.findViewById(R.id.dialog_close_image);
      TextView separator = (TextView)nonBlockingDialog.findViewById(R.id.separator);
      dialogTitle.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Suggestion_Title__MAX_70"));
      dialogBody.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Suggestion_Body__MAX_300"));
      downloadMyEvneLioButton.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Button__MAX_30"));
      learnMoreThisApp.setText(TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Learn_More__MAX_30"));
      separator.setVisibility(8);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
      // The learn-more button gets weight 1 and MATCH_PARENT, so it takes the space of the hidden
      // close-app button.
      learnMoreThisApp.setLayoutParams(layoutParams);
      closeThisApp.setVisibility(8);
      downloadMyEvneLioButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.evnelio.homeowner")));
            } catch (ActivityNotFoundException e) {
               startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.evnelio.homeowner")));
            }

            Bundle bundle = new Bundle();
            bundle.putString("label", "Non Blocking");
            firebaseAnalytics.logEvent("myEvneLio_Dialog_Download", bundle);
         }
      });
      learnMoreThisApp.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The link is read from the translation table, so each locale can point to its own
            // page.
            String dialog_download_myEvneLio_learn_more_link = TranslationManager.getInstance().translate("API_Monitoring_Dialog_Download_MyEvneLio_Learn_More_Link");
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(dialog_download_myEvneLio_learn_more_link));

            try {
               startActivity(intent);
            } catch (Exception e) {
               e.printStackTrace();
               return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("label", "Non Blocking");
            firebaseAnalytics.logEvent("myEvneLio_Dialog_Learn_More", bundle);
         }
      });
      imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            nonBlockingDialog.dismiss();
         }
      });
      if (!nonBlockingDialog.isShowing()) {
         nonBlockingDialog.show();
      }

   }

   /**
    * Stamped when refreshData fires its requests, not when they complete, so staleness counts from
    * the request time.
    */
   private void recordRefreshTime() {
      lastRefreshTime = System.currentTimeMillis();
   }

   /**
    * Replaces the field and redraws the text only. Unlike applySolarField, it does not reload the
    * chart, power flow or benefits. The null checks let it run before the views exist.
    */
   public void setSolarField(SolarField solarField) {
      this.solarField = solarField;
      if (siteHeaderView != null) {
         siteHeaderView.setSiteData(solarField, tracker, firebaseAnalytics);
      }
      refreshCurrentPowerText();
   }

   public EnergyGraphController getSitePresenter() {
      return sitePresenter;
   }

   public OldComparativeChartView getComparativeChart() {
      return comparativeChart;
   }

   public boolean isLargeTablet() {
      return UiUtils.isLargeTablet(MonitorApplication.getInstance());
   }

   // Data is considered stale five minutes after the last refresh.
   public boolean isDataStale() {
      // Example: after a refresh at time t, the data reads as stale from t + 300001 ms. Because -1
      // never reads as stale, onStart on its own never triggers the first load.
      return lastRefreshTime != -1L && System.currentTimeMillis() - lastRefreshTime > 300000L;
   }

   /**
    * Reloads each widget for the given field. powerFlowView, comparativeChart,
    * environmentBenefitsView and swipeRefresh are dereferenced in some branches without a check,
    * so this must run after onCreateView. getSiteType() must also be non-null here.
    */
   public void applySolarField(SolarField solarField) {
      this.solarField = solarField;
      boolean isLowCost = solarField.isLowCost();
      if (this.solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
         if (powerFlowView != null) {
            powerFlowView.disable();
         }
      } else {
         // The power-flow widget is set up from two things: whether the field has a non-empty
         // power-flow URL, and whether it is low cost.
         powerFlowView.setWidgetState(!TextUtils.isEmpty(solarField.getPowerFlowUrl()), isLowCost);
         comparativeChart.loadChart(this.solarField.getSiteId());
      }

      // The low-cost view is chosen over the full power flow. The full flow loads only when the
      // view reports itself active.
      if (solarField.isLowCost()) {
         powerFlowView.loadLowCost(this.solarField.getSiteId());
      } else if (powerFlowView.isActive()) {
         powerFlowView.loadPowerFlow(this.solarField.getSiteId());
      }

      environmentBenefitsView.loadBenefits(this.solarField.getSiteId());
      if (swipeRefresh.isRefreshing()) {
         swipeRefresh.setRefreshing(false);
      }

      if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
         swipeRefresh.setRefreshing(false);
      }

      refreshCurrentPowerText();
   }

   /**
    * Starts several loads in parallel: current power, live weather, consumption widgets, field
    * overview and the energy span. Their results arrive asynchronously in any order. After that,
    * the host is notified and the refresh time is stamped. solarField, siteHeaderView and
    * sitePresenter must be non-null when this is called.
    */
   public void refreshData() {
      CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteDataService().getCurrentPower(solarField.getSiteId()), currentPowerCallback);
      siteHeaderView.fetchLiveWeather(this, solarField.getSiteId());
      if (consumptionView != null) {
         consumptionView.loadData();
      }

      if (consumptionOverview != null) {
         consumptionOverview.populate();
      }

      CallEnqueuer.enqueue(MainApiClient.getInstance().getSiteJsonDataService().getFieldOverview(solarField.getSiteId()), new Callback<FieldOverviewResponse>() {
         @Override
         public void onResponse(Call<FieldOverviewResponse> call, Response<FieldOverviewResponse> response) {
            // Responses for cancelled calls are ignored. When the overview holds a field, it is
            // merged into the existing solarField object and then reapplied to the views. A
            // successful response without one resets the in-app review success counter.
            if (response.isSuccessful() && !call.isCanceled()) {
               FieldOverviewResponse responseBody = response.body();
               if (response.body().getFieldOverviewData() != null && response.body().getFieldOverviewData().getFieldOverviewData().getSolarField() != null) {
                  solarField.update(responseBody);
                  applySolarField(solarField);
               } else {
                  InAppReviewHelper.getInstance().resetSuccessCounter();
               }
            }

            // The spinner is stopped on every response outcome, including non-successful ones, so
            // it never stays spinning.
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
               swipeRefresh.setRefreshing(false);
            }

         }

         @Override
         public void onFailure(Call<FieldOverviewResponse> call, Throwable t) {
            t.printStackTrace();
            tracker.send(new HitBuilders.EventBuilder("Error", "Get Site Field Overview").setLabel(t.getMessage()).setValue(solarField != null ? solarField.getSiteId() : -1L).build());
            Bundle bundle = new Bundle();
            bundle.putString("info", t.getMessage());
            if (solarField != null) {
               bundle.putString("label", "" + solarField.getSiteId());
            }

            firebaseAnalytics.logEvent("Error_Get_Site_Field_Overview", bundle);
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
               swipeRefresh.setRefreshing(false);
            }
         }
      });
      sitePresenter.loadEnergySpan();
      // If no callback was set through setCallback, the host activity is taken as the callback.
      if (callback == null && getActivity() != null) {
         callback = (SiteDetailCallbacks)getActivity();
      }

      if (callback != null) {
         callback.onDataLoading();
      }

      recordRefreshTime();
   }

   public void setCallback(SiteDetailCallbacks callback) {
      this.callback = callback;
   }

   public void setSiteImageCallback(UriCallback siteImageCallback) {
      this.siteImageCallback = siteImageCallback;
   }

   /**
    * Hides the address while the scroll view is captured, so the image leaves it out. The address
    * is shown again after the chooser is launched. The text goes in EXTRA_TEXT, and the image,
    * when captured, goes in EXTRA_STREAM.
    */
   public void shareSite() {
      if (solarField != null) {
         tracker.send(new HitBuilders.EventBuilder("Ui Action", "Button Press").setLabel("share").setValue(solarField.getSiteId()).build());
         Bundle bundle = new Bundle();
         bundle.putString("action", "Share");
         if (solarField != null) {
            bundle.putString("label", "" + solarField.getSiteId());
         }

         firebaseAnalytics.logEvent("Ui_Button_Press", bundle);
         String shareText = buildShareText();
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("image/*");
         ArrayList<String> shareTextList = new ArrayList<>();
         shareTextList.add(shareText);
         if (siteHeaderView != null) {
            siteHeaderView.setAddressVisible(false);
         }

         shareIntent.putExtra("android.intent.extra.TEXT", shareText);

         if (getView() != null) {
            // The capture runs synchronously here, while the address is still hidden.
            Bitmap screenshot = UiUtils.captureScrollViewBitmap((NestedScrollView)getView().findViewById(R.id.details_scroll_view));
            if(screenshot!=null){
               // The bitmap is saved under the name "share_image" using the given provider
               // authority. The returned value is attached only when a capture succeeded.
               shareIntent.putExtra(Intent.EXTRA_STREAM, UiUtils.saveBitmap(getContext(),screenshot, "share_image","com.solaregde.apps.monitoring.provider"));
            }
         }

         startActivity(Intent.createChooser(shareIntent, null));
         if (siteHeaderView != null) {
            siteHeaderView.setAddressVisible(true);
         }
      }

   }

   public void startPowerFlow() {
      if (powerFlowView != null) {
         powerFlowView.startFlow();
      }

   }

   /**
    * Each GraphViews getter looks the view up in rootView on every call, so these getters work
    * only after onCreateView.
    */
   @Override
   public TabLayout getTabLayout() {
      return (TabLayout)rootView.findViewById(R.id.time_interval_tabs);
   }

   /**
    * Resets the tab titles. Consumption sites then reload their consumption widgets, and other
    * sites update the comparative chart and the benefits.
    */
   public void refreshSiteViews() {
      sitePresenter.setTabTitles();
      if (solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
         if (consumptionView != null) {
            consumptionView.loadData();
         }

         if (consumptionOverview != null) {
            consumptionOverview.populate();
         }
      } else {
         comparativeChart.updateChart();
         environmentBenefitsView.refresh();
      }

   }

   @Override
   public TextView getTitleText() {
      return (TextView)rootView.findViewById(R.id.energy_view_title);
   }

   @Override
   public TextView getNoDataText() {
      return (TextView)rootView.findViewById(R.id.detail_graph_no_data);
   }

   @Override
   public ImageView getPrevButton() {
      return (ImageView)rootView.findViewById(R.id.btn_previous_period);
   }

   @Override
   public ImageView getNextButton() {
      return (ImageView)rootView.findViewById(R.id.btn_next_period);
   }

   @Override
   public TextView getDateLabel() {
      return (TextView)rootView.findViewById(R.id.detail_graph_period);
   }

   /**
    * Has two paths. With saved state holding a field, it restores the widgets and saved values.
    * Otherwise it builds the screen from the "solar_field" argument. Both paths add the header at
    * index 0, set the field on the controller and end with refreshData.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      setHasOptionsMenu(true);
      // This cast requires the host to be SiteDetailActivity; its tab layout is passed to the
      // power-flow view.
      powerFlowView.setTabLayout(((SiteDetailActivity)getActivity()).getTabLayout());
      if (savedInstanceState != null && savedInstanceState.containsKey("solar_field")) {
         solarField = (SolarField)savedInstanceState.getParcelable("solar_field");
         siteInfoView.setSolarField(solarField);
         siteInfoView.updateEnergyProduction();
         if (!solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
            setupComparativeChart();
            widgetsWrapper.addView(siteInfoView, 1);
         }

         // These keys match those written in onSaveInstanceState; any missing key leaves its field
         // as it was.
         if (savedInstanceState.containsKey("arg_weather_data")) {
            weatherData = (WeatherData)savedInstanceState.getParcelable("arg_weather_data");
         }

         if (savedInstanceState.containsKey("arg_current_power")) {
            currentPower = savedInstanceState.getFloat("arg_current_power", 0.0F);
         }

         if (savedInstanceState.containsKey("ARG_LAST_TIME_REFRESHED")) {
            lastRefreshTime = savedInstanceState.getLong("ARG_LAST_TIME_REFRESHED", -1L);
         }

         // If the fragment has no context at this point, setup stops after the saved values are
         // read.
         if (getContext() == null) {
            return;
         }

         siteHeaderView.setSiteData(solarField, tracker, firebaseAnalytics);
         refreshCurrentPowerText();
         siteHeaderView.updateWeather(this);
         widgetsWrapper.addView(siteHeaderView, 0);
         sitePresenter.setSolarField(solarField);
         // Reads back what sitePresenter.saveState wrote in onSaveInstanceState.
         sitePresenter.restoreState(savedInstanceState);
         if (!solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
            comparativeChart.restoreChart(savedInstanceState);
         } else {
            if (powerFlowView != null) {
               powerFlowView.disable();
            }

            // Both consumption views are inserted at index 1, so consumptionView, added second,
            // sits above consumptionOverview, which moves to index 2.
            consumptionView = new EnergyConsumptionView(getContext());
            consumptionOverview = new StandAloneEstimatedPvView(getContext());
            if (comparativeChart != null) {
               comparativeChart.hide();
            }

            environmentBenefitsView.setVisibility(View.GONE);
            widgetsWrapper.addView(consumptionOverview, 1);
            widgetsWrapper.addView(consumptionView, 1);
         }

         refreshData();
      } else if (getArguments().containsKey("solar_field")) {
         solarField = (SolarField)getArguments().getParcelable("solar_field");
         billingPeriodOverview = (BillingPeriodFieldOverview)getArguments().getParcelable("billing_cycle_data");
         siteInfoView.setSolarField(solarField);
         sitePresenter.setSolarField(solarField);
         if (billingPeriodOverview != null) {
            // Applied only when the arguments carried a billing overview.
            sitePresenter.applyBillingOverview(billingPeriodOverview);
         }

         siteHeaderView.setSiteData(solarField, tracker, firebaseAnalytics);
         widgetsWrapper.addView(siteHeaderView, 0);
         // Here a null or empty site type counts as a production site and takes the else branch.
         if (!TextUtils.isEmpty(solarField.getSiteType()) && solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
            if (powerFlowView != null) {
               powerFlowView.disable();
            }

            consumptionView = new EnergyConsumptionView(getContext());
            consumptionOverview = new StandAloneEstimatedPvView(getContext());
            if (comparativeChart != null) {
               comparativeChart.hide();
            }

            environmentBenefitsView.setVisibility(View.GONE);
            widgetsWrapper.addView(consumptionOverview, 1);
            widgetsWrapper.addView(consumptionView, 1);
         } else {
            widgetsWrapper.addView(siteInfoView, 2);
            setupComparativeChart();
         }

         refreshCurrentPowerText();
         siteHeaderView.updateWeather(this);
         refreshData();
      }

   }

   /**
    * Results of the chart and billing activities started below with codes 5 and 7 are passed on to
    * the host activity.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      ((SiteDetailActivity)getActivity()).onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
   }

   /**
    * Runs when the activity handles a configuration change itself instead of being recreated. On
    * devices that are not large tablets, a showing dialog is rebuilt, because each show method
    * dismisses the old copy and lays out a new one.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (sitePresenter != null) {
         sitePresenter.refreshYearPicker();
         sitePresenter.onConfigurationChanged(newConfig);
      }

      if (powerFlowView != null) {
         if (solarField != null && solarField.isLowCost()) {
            powerFlowView.adjustLowCostHeight(newConfig.orientation);
         }
      }

      if (!UiUtils.isLargeTablet(MonitorApplication.getInstance())) {
         if (nonBlockingDialog != null && nonBlockingDialog.isShowing()) {
            showNonBlockingDialog();
         }

         if (blockingDialog != null && blockingDialog.isShowing()) {
            showBlockingDialog();
         }
      }

   }

   /**
    * Loads fonts, clears the shared chart cache and, while an activity is attached, creates the
    * graph controller and the analytics handles. It also updates the display-time preferences and
    * decides whether to show the blocking dialog.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      FontLoader.load(getContext(), R.font.roboto_medium);
      regularTypeface = FontLoader.load(getContext(), R.font.roboto_regular);
      boldTypeface = FontLoader.load(getContext(), R.font.roboto_bold);
      // Each new fragment starts with an empty DashboardChartsCache.
      DashboardChartsCache.getInstance().clearAll();
      if (getActivity() == null) {
         return;
      }

      sitePresenter = new EnergyGraphController((AppCompatActivity) getActivity(), getChildFragmentManager(), false);
      tracker = AnalyticsProvider.getInstance().getTracker();
      firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

         // "isDisplayedToday" is set to true, then back to false if "displayedTime" is more than a
         // day old, and in that case "displayedTime" moves to now. For example, a display 25 hours
         // ago gives false with a new timestamp, while one 2 hours ago leaves it true. On the very
         // first run both stored times are 0, so the flag becomes false and both timestamps are
         // set. commit() writes synchronously.
         SharedPreferences sharedpreferences = getActivity().getSharedPreferences("displayedTime", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sharedpreferences.edit();
         long firstDisplayedTime = sharedpreferences.getLong("firstDisplayedTime",0);
         long displayedTime = sharedpreferences.getLong("displayedTime",0);
         long currentTime = System.currentTimeMillis();
         editor.putBoolean("isDisplayedToday",true).commit();

         // one day in milliseconds
         long days = 86400000;
         if(displayedTime < (currentTime-days)){
            editor.putBoolean("isDisplayedToday",false).commit();
            sharedpreferences.edit().putLong("displayedTime", System.currentTimeMillis()).commit();
            if(firstDisplayedTime == 0){
               sharedpreferences.edit().putLong("firstDisplayedTime",System.currentTimeMillis()).commit();
               sharedpreferences.getLong("firstDisplayedTime",0);
            }
         }



      String accessLevel = LocaleProvider.getInstance().getAccessLevel(getContext());
      boolean isAccessGranted = LocaleProvider.getInstance().isAccessGranted(getContext());
      // The blocking dialog appears only for the "Owner" access level when access is not granted.
      if ("Owner".equals(accessLevel) && !isAccessGranted) {
         showBlockingDialog();
      }

   }

   /**
    * Sharing is hidden for consumption sites. If solarField is still null, the item keeps the
    * visibility given in the menu XML.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_site_details, menu);
      MenuItem item = menu.findItem(R.id.menu_share);
      if (solarField != null) {
         item.setVisible(!solarField.getSiteType().equalsIgnoreCase("CONSUMPTION"));
         AccessibilityUtils.setMenuItemDescription(item, "Share");
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Translations are ensured before bindViews and any widget reads translated text.
      TranslationManager.getInstance().ensureTranslations(MonitorApplication.getInstance());
      rootView = inflater.inflate(R.layout.fragment_site_detail, container, false);
      bindViews(rootView);
      // The controller exists only if onCreate found an activity; without it, no graph views are
      // attached.
      if (sitePresenter != null) {
         sitePresenter.attach(rootView, this);
      }

      return rootView;
   }

   /**
    * Dismisses both dialogs so neither outlives the fragment.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (blockingDialog != null && blockingDialog.isShowing()) {
         blockingDialog.dismiss();
      }

      if (nonBlockingDialog != null && nonBlockingDialog.isShowing()) {
         nonBlockingDialog.dismiss();
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.menu_share) {
         // A result of 0 is PackageManager.PERMISSION_GRANTED. Otherwise the permission is
         // requested with code 1 and no share starts from this call.
         if (ContextColors.checkPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
         } else {
            shareSite();
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Writes the keys read back in onActivityCreated and onViewStateRestored. When solarField is
    * null nothing is saved, so recreation falls back to the arguments.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (solarField != null) {
         outState.putParcelable("solar_field", solarField);
         outState.putParcelable("arg_weather_data", weatherData);
         outState.putFloat("arg_current_power", currentPower);
         outState.putLong("ARG_LAST_TIME_REFRESHED", lastRefreshTime);
         sitePresenter.saveState(outState);
         if (!solarField.getSiteType().equalsIgnoreCase("CONSUMPTION")) {
            comparativeChart.saveChart(outState);
         }
      }

   }

   /**
    * Re-enables the site image and reloads only if more than five minutes have passed since the
    * last refresh.
    */
   @Override
   public void onStart() {
      super.onStart();
      if (siteHeaderView != null) {
         siteHeaderView.enableSiteImage();
      }

      if (isDataStale()) {
         refreshData();
      }

   }

   /**
    * Stops the power-flow animation and has the controller persist its period preference.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (powerFlowView != null) {
         powerFlowView.stopFlow();
      }

      sitePresenter.persistPeriodPreference(true);
   }

   /**
    * The platform calls this after onActivityCreated. It reads the field, weather and power back
    * from the same keys.
    */
   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);
      if (savedInstanceState != null) {
         if (savedInstanceState.containsKey("solar_field")) {
            solarField = (SolarField)savedInstanceState.getParcelable("solar_field");
         }

         if (savedInstanceState.containsKey("arg_weather_data")) {
            weatherData = (WeatherData)savedInstanceState.getParcelable("arg_weather_data");
         }

         if (savedInstanceState.containsKey("arg_current_power")) {
            currentPower = savedInstanceState.getFloat("arg_current_power", 0.0F);
         }
      }

   }

   @Override
   public View getProgressView() {
      return rootView.findViewById(R.id.chart_card);
   }

   @Override
   public LinearLayout getPickerButton() {
      return (LinearLayout)rootView.findViewById(R.id.detail_graph_wrapper);
   }

   /**
    * Starts the power-flow animation when a pager makes this fragment visible and stops it when
    * hidden.
    */
   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      if (!isVisibleToUser) {
         if (powerFlowView != null) {
            powerFlowView.stopFlow();
         }

      } else {
         if (powerFlowView != null) {
            powerFlowView.startFlow();
         }

      }
   }

   @Override
   public NonSwipeViewPager getPager() {
      return (NonSwipeViewPager)rootView.findViewById(R.id.graph_pager);
   }

   /**
    * Opens BillingCycleActivity with the energy span, billing data and site id. Request code 7
    * comes back through onActivityResult.
    */
   @Override
   public void requestBillingCycleData(long siteId, EnergySpanInfo energySpanInfo, BillingCycleData billingCycleData) {
      Intent intent = new Intent(getActivity(), BillingCycleActivity.class);
      intent.putExtra("arg_energy_span", energySpanInfo);
      intent.putExtra("billing_cycle_data", billingCycleData);
      intent.putExtra("site_id", siteId);
      startActivityForResult(intent, 7);
   }

   /**
    * Opens ChartsActivity at the given pager position with request code 5. The fade animation is
    * applied right after the start call, as overridePendingTransition requires.
    */
   @Override
   public void requestChartData(int position, SolarField solarField, EnergySpanInfo energySpanInfo, BillingCycleData billingCycleData) {
      Intent intent = new Intent(getActivity(), ChartsActivity.class);
      intent.putExtra("solar_field", solarField);
      intent.putExtra("com.evnelio.monitor.ui.ARG_ENERGY_SPAN_INFO", energySpanInfo);
      intent.putExtra("billing_cycle_data", billingCycleData);
      intent.putExtra("com.evnelio.monitor.ui.ARG_PAGER_POSITION", position);
      startActivityForResult(intent, 5);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
   }

   /**
    * onDataLoading is called at the end of each refreshData. onRefreshRequested is called on a
    * swipe when UiUtils.checkNoInternet() returns true.
    */
   public interface SiteDetailCallbacks {
      void onDataLoading();

      void onRefreshRequested();
   }
}
