/*
 * Lists the cars of one site, lets the user add, edit and delete them, and in charger-connection
 * mode links a checked car to a charger. onCreate reads the mode, site and view-only flag from the
 * intent or saved state, then initViews builds the screen and fetches the list only when none was
 * restored. Network callbacks update the shared appliances list, and updateEmptyState switches
 * between the list and the empty view. Adding and editing happen in child activities under request
 * codes 12 and 13, and onActivityResult reloads from the server when they return RESULT_OK.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.Appliance;
import com.evnelio.common.models.AppliancesResponse;
import com.evnelio.common.models.siteApplianceRequest;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ApplianceAdapter;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import retrofit2.Call;
import retrofit2.Response;

import core.AppContextHolder;
import compat.ContextColors;
import res.R;

public class CarsActivity extends HomeAutomationBaseActivity {

    private RecyclerView recyclerView = null;
    private ApplianceAdapter adapter = null;
    /**
     * Starts as an empty list and is handed to the adapter in initViews. loadAppliances replaces
     * it with the server list or with null, which means no cars. Positions reported by the adapter
     * are used as indexes into this list, so the adapter's order must match it.
     */
    private List<Appliance> appliances = new ArrayList<>();
    private Context context = this;
    /**
     * When true, the bottom bar is hidden and the delete and click callbacks do nothing. It comes
     * from the VIEW_ONLY_MODE extra or from saved state.
     */
    private boolean viewOnly = false;
    /**
     * Sent with every API call and to the child activities. It is 0 when neither the intent nor
     * saved state carries one.
     */
    private Long siteId;
    private String title, siteCountry;
    /**
     * Set from the is_from_ev_charger_connection extra. It picks the title, puts the adapter in
     * editing mode and is the only case in which pendingAppliance and selreRoId are read.
     */
    private boolean fromSelreRoConnection = false;
    private Dialog dialog;
    /**
     * Stays null unless the screen was opened from a charger connection.
     */
    private Long selreRoId = null;
    /**
     * Passed to the adapter as its selected car when the adapter is built.
     */
    private Appliance pendingAppliance = null;
    private TextView addCarLabel, noCarsLabel;
    private ImageButton addCarButton, emptyAddButton;
    private ProgressBar progressBar;
    private LinearLayout bottomBar;
    private FirebaseAnalytics analytics;
    private View carsContainer;
    /**
     * Taken from AnalyticsProvider when the activity is constructed. It is used only when
     * connecting a car fails.
     */
    private Tracker tracker = AnalyticsProvider.getInstance().getTracker();


    /**
     * Links the car to the charger in selreRoId, which is 0 if the intent had no id. The
     * progress bar is hidden on every outcome. A failure is shown to the user and sent to both
     * analytics trackers, with the site id as value and label.
     */
    private void connectAppliance(Appliance appliance) {
        progressBar.setVisibility(View.VISIBLE);

        // The body carries the car's alias, id and site-appliance UUID with the fixed type
        // VEHICLE. deleteGlobalAppliance builds the same body.
        siteApplianceRequest siteAppliance = new siteApplianceRequest(appliance.getAlias(),appliance.getId(), "VEHICLE", null, appliance.getSiteApplianceUUID(), "");

        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().connectAppliance(selreRoId, siteAppliance, this.siteId), new retrofit2.Callback<AppliancesResponse>() {
            @Override
            public void onResponse(Call<AppliancesResponse> call, Response<AppliancesResponse> response) {
                progressBar.setVisibility(View.GONE);
                // A successful link only writes a debug log and leaves the list and adapter as
                // they are.
                if (response.isSuccessful()) {
                    FileLogger.logDebug("carListAfterDelete" + appliances);
                }
            }

            @Override
            public void onFailure(Call<AppliancesResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                FileLogger.showLongToast(CarsActivity.this, TranslationManager.getInstance().getString("API_Error_Something_Went_Wrong"));
                tracker.send(new HitBuilders.EventBuilder("Error"/* category */, "Error_Connect_Car" /* action */)
                        .setLabel(t.getMessage() /* label */)
                        .setValue(siteId)
                        .build());

                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
                // String concatenation turns the Long site id into text, so site 42 is logged as
                // "42" and a null id as "null".
                params.putString("label", "" + siteId);
                analytics.logEvent("Error_Connect_Car", params);

            }
        });
    }


    /**
     * Fetches the site's cars and chooses between the list and the empty view. A missing or empty
     * list becomes null. A list holding just one car whose manufacturer is "Default" also counts
     * as no cars. Otherwise the list goes through filterAndSetAppliances before the view is
     * updated. An unsuccessful response changes nothing, and a failure only shows a toast.
     */
    private void loadAppliances() {

        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getSiteAppliances(this.siteId), new retrofit2.Callback<AppliancesResponse>() {
            @Override
            public void onResponse(Call<AppliancesResponse> call, Response<AppliancesResponse> response) {
                if (response.isSuccessful()) {
                    AppliancesResponse appliancesResponse = response.body();
                    appliances = appliancesResponse.getAppliances() != null && !appliancesResponse.getAppliances().isEmpty() ? appliancesResponse.getAppliances() : null;
                    if (appliances != null) {
                        // Example: [Default] becomes null and shows the empty view, while
                        // [Default, X] is filtered to [X] and shown as a list.
                        if (appliances.size() == 1 && appliances.get(0).getManufacturer().equals("Default")) {
                            appliances = null;
                        } else {
                            filterAndSetAppliances(appliances);
                        }
                    }

                    if (appliances == null || appliances.isEmpty()) {
                        updateEmptyState(true);
                    } else {
                        updateEmptyState(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppliancesResponse> call, Throwable t) {
                FileLogger.showLongToast(CarsActivity.this, TranslationManager.getInstance().getString("API_SelreRo_Car_Details_Loading_Error"));
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
            }
        });
    }


    /**
     * Picks the toolbar by the running app's package name. The homeowner package gets the owner
     * toolbar, a white title and the homeowner status-bar color. Any other package gets the
     * installer toolbar with the primary foreground title color. The title is read here, so
     * onCreate must set it before initViews runs.
     */
    private void setupToolbar() {
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");

        ViewStub toolbarStub = findViewById(R.id.toolbar_stub_vs);

        if (isHomeOwner) {
            toolbarStub.setLayoutResource(R.layout.home_automation_toolbar_owner);
            Window window = this.getWindow();
            window.setStatusBarColor(ContextColors.getColor(this, R.color.homeowner));
        } else {
            toolbarStub.setLayoutResource(R.layout.home_automation_toolbar_installer);
        }

        // The toolbar is looked up only after the stub has been replaced by the chosen layout.
        toolbarStub.inflate();
        
        final Toolbar toolbar = (Toolbar) findViewById(R.id.home_automation_main_toolbar);
        toolbar.setTitleTextColor(this.getResources().getColor(isHomeOwner ? R.color.colorWhite : R.color.colorForegroundPrimary));

        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(title);

    }



    /**
     * Sets the content view and toolbar, then builds the adapter over whatever the appliances list
     * holds now. It looks up the views and wires both add buttons. It must run after onCreate has
     * set siteId, siteCountry, viewOnly, title and pendingAppliance, because these are read here
     * or in loadAppliances, which may be started from here.
     */
    private void initViews() {

        setContentView(R.layout.cars_activity);

        setupToolbar();

        adapter = new ApplianceAdapter(appliances, applianceListener);
        adapter.setSelectedAppliance(pendingAppliance);

        recyclerView = (RecyclerView) findViewById(R.id.cars_rv);
        carsContainer = findViewById(R.id.cars_rv_ll);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        addCarLabel = (TextView) findViewById(R.id.appliance_desc);
        addCarButton = (ImageButton) findViewById(R.id.add_appliance_bt);
        addCarButton.setVisibility(viewOnly ? View.GONE : View.VISIBLE);
        addCarButton.setVisibility(View.VISIBLE);


        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        // View-only mode hides the bottom bar.
        bottomBar.setVisibility(viewOnly ? View.GONE : View.VISIBLE);


        noCarsLabel = (TextView) findViewById(R.id.no_appliances_display);
        emptyAddButton = (ImageButton) findViewById(R.id.add_appliance_bt_empty);
        addCarButton = (ImageButton) findViewById(R.id.add_appliance_bt);
        progressBar = (ProgressBar) findViewById(R.id.cars_progress_bar);




        addCarLabel.setText(TranslationManager.getInstance().getString("API_Cars_Add_Car__MAX_20"));
        noCarsLabel.setText(TranslationManager.getInstance().getString("API_Cars_Add_No_Car__MAX_40"));



        LayoutInflater inflater = LayoutInflater.from(this);

        // Both add buttons start SelectCarActivity with the site and country under request code
        // 12. onActivityResult answers that code with a reload.
        addCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent connectIntent = new Intent(CarsActivity.this, com.evnelio.homeautomation.activities.SelectCarActivity.class);
                connectIntent.putExtra("site_id", siteId);
                connectIntent.putExtra("site_country" /* name */, siteCountry);
                startActivityForResult(connectIntent /* intent */, 12 /* requestCode */);
            }
        });

        emptyAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent connectIntent = new Intent(CarsActivity.this, com.evnelio.homeautomation.activities.SelectCarActivity.class);
                connectIntent.putExtra("site_id", siteId);
                connectIntent.putExtra("site_country" /* name */, siteCountry);
                startActivityForResult(connectIntent /* intent */, 12 /* requestCode */);
            }
        });

        // A non-empty list restored from saved state is shown without a network fetch.
        if (appliances == null || appliances.isEmpty()) {
            loadAppliances();
        } else {
            updateEmptyState(false);
        }

        // filterAndSetAppliances sets this same flag again after each load.
        if (fromSelreRoConnection) {
            adapter.setEditing(true);
        } else {
            adapter.setEditing(false);
        }

    }


    /**
     * Removes a car of GLOBAL origin through the site-appliance delete call, using the same body
     * as connectAppliance. On success the car at position is dropped from the local list, the
     * adapter is told, and the empty view is re-checked. Position must still point at the same car
     * when the response arrives. A failure hides the progress bar and shows the loading-error
     * toast.
     */
    private void deleteGlobalAppliance(Appliance appliance, final int position) {
        progressBar.setVisibility(View.VISIBLE);
        siteApplianceRequest siteAppliance = new siteApplianceRequest(appliance.getAlias(),appliance.getId(), "VEHICLE", null, appliance.getSiteApplianceUUID(), "");
        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().deleteSiteAppliance(siteAppliance, this.siteId), new retrofit2.Callback<AppliancesResponse>() {
            @Override
            public void onResponse(Call<AppliancesResponse> call, Response<AppliancesResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {

                    appliances.remove(position);
                    adapter.notifyDataSetChanged();
                    adapter.notifyItemRemoved(position);

                    // Example: deleting the only car leaves an empty list, so the empty view and
                    // its own add button appear.
                    updateEmptyState(appliances.isEmpty());
                }
            }

            @Override
            public void onFailure(Call<AppliancesResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                FileLogger.showLongToast(CarsActivity.this, TranslationManager.getInstance().getString("API_SelreRo_Car_Details_Loading_Error"));
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
            }
        });
    }


    /**
     * Same flow as deleteGlobalAppliance, but the call takes only the site id and the appliance
     * id. It is used for every origin other than GLOBAL.
     */
    private void deleteLocalAppliance(Appliance appliance, final int position) {
        progressBar.setVisibility(View.VISIBLE);
        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().deleteAppliance(this.siteId, appliance.getId()), new retrofit2.Callback<AppliancesResponse>() {
            @Override
            public void onResponse(Call<AppliancesResponse> call, Response<AppliancesResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {

                    appliances.remove(position);
                    adapter.notifyDataSetChanged();
                    adapter.notifyItemRemoved(position);

                    updateEmptyState(appliances.isEmpty());
                }
            }

            @Override
            public void onFailure(Call<AppliancesResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                FileLogger.showLongToast(CarsActivity.this, TranslationManager.getInstance().getString("API_SelreRo_Car_Details_Loading_Error"));
                Bundle params = new Bundle();
                params.putString("info", t.getMessage());
            }
        });
    }


    /**
     * Shows either the list with its header label and add button, or the no-cars label with the
     * empty-state add button. The two sets are always set to opposite visibility. When the list is
     * shown, appliances is read, so it must be non-null whenever this is called with false.
     */
    private void updateEmptyState(boolean empty) {

        if (empty) {
            carsContainer.setVisibility(View.GONE);
            addCarLabel.setVisibility(View.GONE);
            addCarButton.setVisibility(View.GONE);
            emptyAddButton.setVisibility(View.VISIBLE);
            noCarsLabel.setVisibility(View.VISIBLE);
        } else {
            carsContainer.setVisibility(View.VISIBLE);
            addCarLabel.setVisibility(View.VISIBLE);
            addCarButton.setVisibility(View.VISIBLE);
            emptyAddButton.setVisibility(View.GONE);
            noCarsLabel.setVisibility(View.GONE);

            // At exactly 10 cars the header shows the maximum text with "10" filled in, a
            // different icon and a button that can't be clicked. At 9, or after a delete from 10,
            // the normal add text, icon and click are restored.
            if (appliances.size() == 10) {
                addCarLabel.setText(TranslationManager.getInstance().getFormattedString("API_Cars_Maximum__MAX_60", "10"));
                addCarButton.setImageResource(R.drawable.add_car_squere);
                addCarButton.setClickable(false);
            } else {
                addCarLabel.setText(TranslationManager.getInstance().getString("API_Cars_Add_Car__MAX_20"));
                addCarButton.setImageResource(R.drawable.ha_add_car);
                addCarButton.setClickable(true);
            }
        }

    }



    /**
     * Adapter callbacks. Delete and click do nothing in view-only mode, but check always connects
     * the car. Each uses the adapter position as an index into appliances.
     */
    private ApplianceAdapter.ApplianceListener applianceListener = new ApplianceAdapter.ApplianceListener() {
        @Override
        public void onApplianceDeleted(final Appliance appliance, final int position) {

            if (!viewOnly) {
                // A new dialog replaces the one held in the field each time. The cancel and delete
                // buttons dismiss whichever dialog the field holds when they are clicked.
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.delete_appliance_dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation /* resourceId */;

                TextView deleteApplianceTitle = (TextView) dialog.findViewById(R.id.delete_appliance_title);
                TextView deleteApplianceDescription = (TextView) dialog.findViewById(R.id.delete_appliance_description);

                deleteApplianceTitle.setText(TranslationManager.getInstance().getString("API_Delete_Appliance__MAX_10"));
                deleteApplianceDescription.setText(TranslationManager.getInstance().getString("API_Delete_Appliance_Are_You_Sure__MAX_60"));

                Button deleteApplianceCancelBtn = (Button) dialog.findViewById(R.id.delete_appliance_cancel_btn);
                Button deleteApplianceDeleteBtn = (Button) dialog.findViewById(R.id.delete_appliance_delete_btn);

                deleteApplianceCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                deleteApplianceDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The origin picks the endpoint. The dialog closes at once, while the
                        // request runs with the progress bar shown.
                        if (appliance.getOrigin().equals("GLOBAL")) {
                            deleteGlobalAppliance(appliance, position);
                        } else {
                            deleteLocalAppliance(appliance, position);
                        }
                        dialog.dismiss();
                    }
                });

                if (!dialog.isShowing()) {
                    dialog.show();
                }

            }
        }

        @Override
        public void onApplianceChecked(Appliance appliance, int position) {
            // Connects the car taken from the activity's list at that position, not the appliance
            // object the adapter passed in.
            connectAppliance(appliances.get(position));
        }

        // Closes any open swipes, then opens the car in edit mode. GLOBAL cars go to
        // SelectCarActivity and all others to SelectOtherCarActivity. Both get the car, its
        // position and the edit flag under request code 13.
        @Override
        public void onApplianceClicked(Appliance appliance, int position) {

            if (!viewOnly) {
                adapter.closeAllSwipes();
                if (appliance.getOrigin().equals("GLOBAL")) {

                    Intent connectIntent = new Intent(CarsActivity.this, SelectCarActivity.class);
                    connectIntent.putExtra("site_id", siteId);
                    connectIntent.putExtra("site_country" /* name */, siteCountry);
                    connectIntent.putExtra("SITE_APPLIANCE" /* name */, (Parcelable) appliances.get(position));
                    connectIntent.putExtra("APPLIANCE_POSITION" /* name */, position);
                    connectIntent.putExtra("is_from_edit_appliance" /* name */, true);
                    startActivityForResult(connectIntent /* intent */, 13 /* requestCode */);
                } else { // Other car
                    Intent intent = new Intent(CarsActivity.this, SelectOtherCarActivity.class);
                    intent.putExtra("site_id", siteId);
                    intent.putExtra("site_country" /* name */, siteCountry);
                    intent.putExtra("SITE_APPLIANCE" /* name */, (Parcelable) appliances.get(position));
                    intent.putExtra("APPLIANCE_POSITION" /* name */, position);
                    intent.putExtra("is_from_edit_appliance" /* name */, true);
                    startActivityForResult(intent /* intent */, 13 /* requestCode */);
                }
            }
        }
    };

    /**
     * Removes the cars whose manufacturer is "Default" from the given list in place. It then gives
     * that list to the adapter, refreshes it and reapplies editing mode from
     * fromSelreRoConnection. loadAppliances calls it with the activity's own list.
     */
    public void filterAndSetAppliances(List<Appliance> appliances) {

        for (int i = 0 /* initialization */; i < appliances.size() /* condition */; i++ /* step */) {
            if (appliances.get(i).getManufacturer().equals("Default")) {
                appliances.remove(appliances.get(i));
            }
        }

        if (adapter != null) {
            adapter.setAppliances(appliances);
            adapter.notifyDataSetChanged();
        }

        adapter.setEditing(fromSelreRoConnection);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A child that returns 100 or 101 passes that code on to this activity's caller and closes
        // this screen, whatever the request code was.
        if (resultCode == 100 || resultCode == 101) {
            setResult(resultCode);
            finish();
            return;
        }

        // Only RESULT_OK reloads. Request 12 (add) refreshes the adapter first, while 1 and 13
        // (edit) just reload.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1 :
                    loadAppliances();
                    break;
                case 12 :
                    adapter.notifyDataSetChanged();
                    loadAppliances();
                    break;
                case 13:
                    loadAppliances();
            }
        }

    }


    /**
     * On API 21 and later this finishes with the reversed scene transition; older versions simply
     * finish.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLargeTablet = UiUtils.isTablet(AppContextHolder.getInstance().getContext());

        // In the homeowner app, tablets keep a free orientation and phones are locked to portrait.
        // Other packages leave the orientation as it is.
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isLargeTablet ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        analytics = FirebaseAnalytics.getInstance(this /* context */);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }
        // The charger-connection extras and the title always come from the intent, even after
        // recreation.
        this.fromSelreRoConnection = getIntent().getBooleanExtra("is_from_ev_charger_connection" /* name */, false);
        if (fromSelreRoConnection) {

            this.pendingAppliance = getIntent().getParcelableExtra("appliance_to_connect");
            this.selreRoId = getIntent().getLongExtra("selrero_id", 0l);
            this.title = TranslationManager.getInstance().getString("API_Title_Connected_Car__Max_20");

        } else {
            this.title = TranslationManager.getInstance().getString("API_Title_Cars__Max_20");
        }


        // After recreation the list, site, view-only flag and country come from saved state. The
        // intent fills them only on a first start.
        if (savedInstanceState != null) {
            this.appliances = savedInstanceState.getParcelableArrayList("SITE_APPLIANCE");
            this.siteId = savedInstanceState.getLong("site_id", 0l);
            this.viewOnly = savedInstanceState.getBoolean("VIEW_ONLY_MODE", false);
            this.siteCountry = savedInstanceState.getString("site_country");

        } else if (getIntent() != null) {
            this.viewOnly = getIntent().getBooleanExtra("VIEW_ONLY_MODE", false);
            this.siteId = getIntent().getLongExtra("site_id", 0l);
            this.siteCountry = getIntent().getStringExtra("site_country");
        }

        // Runs last because it reads every value set above.
        initViews();

        dialog = new Dialog(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home :
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the four values that onCreate reads back, under the same keys. The cast needs
        // appliances to be an ArrayList, which the initial list is.
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("SITE_APPLIANCE", (ArrayList<? extends Parcelable>) appliances);
        outState.putLong("site_id" /* key */, this.siteId);
        outState.putString("site_country" /* key */, this.siteCountry);
        outState.putBoolean("VIEW_ONLY_MODE" /* key */, viewOnly);
    }

}
