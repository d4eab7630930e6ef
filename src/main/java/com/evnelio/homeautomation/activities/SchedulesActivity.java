/*
 * Shows the charging schedules (triggers) of one charger device at a site, loads them from the
 * server and writes the whole list back after every change. onCreate reads the site id, view-only
 * flag and device from saved state or the intent, builds the views, then calls reloadSchedules,
 * whose loadCallback may swap in a fresh copy of the device and rebinds the adapter. Toggle,
 * delete, and add or edit (through CarPreferredTimesActivity with request codes 12 and 13) each
 * change the shared triggers list and send it in full with updateEvTriggers. Failed toggle and
 * delete requests undo their local change, and each request shows the progress bar while it runs.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.evnelio.common.models.EVTriggersRequest;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import app.adapters.TriggerAdapter;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;
import compat.ContextColors;

import res.ColorRes;
import resources.DialogConstants;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class SchedulesActivity extends HomeAutomationBaseActivity {

    /**
     * Working list that the adapter displays. Each load replaces this reference with the device's
     * own list, so setupAdapter must run again whenever it changes.
     */
    private List<LoadDeviceTrigger> triggers = new ArrayList<>();
    /**
     * Charger device whose schedules are shown. Its serial number picks the fresh copy out of a
     * load response, and it travels with every save together with its reporter id.
     */
    private SelreRo selreRo;

    private TextView addText;
    private TextView emptyText;
    private ImageButton addButton;
    private ImageButton emptyAddButton;
    private RecyclerView recyclerView;
    private LoadDeviceResponse loadResponse;
    private TriggerAdapter adapter;
    /**
     * Schedule returned by the editor screen. It is held here until the fresh load in
     * applyModifiedTrigger completes and the schedule can be inserted into that list.
     */
    private LoadDeviceTrigger modifiedTrigger;
    private FirebaseAnalytics analytics;
    private Long siteId;
    private Context context = this;
    private TextView titleView;
    private Button headerButton;
    private ImageButton backButton;
    private Dialog dialog;
    private Tracker tracker = AnalyticsProvider.getInstance().getTracker();
    /**
     * When true, item clicks and deletes are ignored, and updateViewState keeps the small add
     * button hidden.
     */
    private boolean viewOnlyMode;
    private boolean fromSelreRoConnection = false;
    private LinearLayout emptyLayout;
    /**
     * Most recent load request; both reloadSchedules and applyModifiedTrigger overwrite it.
     */
    private Call<LoadDeviceResponse> loadCall;
    private ProgressBar progressBar;
    private View listContainer;
    /**
     * Trigger whose enable flag was flipped before an update request. Only
     * updateCallback.onFailure uses it, to flip the flag back.
     */
    private LoadDeviceTrigger toggledTrigger;
    /**
     * Together with deletedPosition, lets deleteCallback.onFailure put the removed trigger back at
     * its old index.
     */
    private LoadDeviceTrigger deletedTrigger;
    private int deletedPosition;
    /**
     * Row callbacks from TriggerAdapter. Each acts on the triggers entry at the given position,
     * not on the trigger object passed in.
     */
    private TriggerAdapter.TriggerActionListener listener = new TriggerAdapter.TriggerActionListener() {

        @Override
        public void onToggle(LoadDeviceTrigger trigger, int position) {

            // The entry is recorded before the flip so that a failed request can undo it. The flip
            // changes the shared list in place, so the adapter already holds the new state.
            toggledTrigger = triggers.get(position);
            triggers.get(position).setEnable(!triggers.get(position).getEnable());
            // The whole list is sent, not only the toggled entry.
            updateTriggers(triggers);
        }

        @Override
        public void onItemClick(LoadDeviceTrigger trigger, int position) {
            if (!viewOnlyMode) {
                adapter.closeAllSwipes();
                Intent intent = new Intent(SchedulesActivity.this, CarPreferredTimesActivity.class);
                intent.putExtra("site_id", siteId);
                intent.putExtra("reporterId", selreRo.getReporterId() != null ? selreRo.getReporterId() : 0L);

                intent.putExtra("arg_ev_charger", selreRo);
                // The editor returns this index with its result, and onActivityResult reads it
                // back under request code 13 to replace that slot.
                intent.putExtra("POSITION", position);
                startActivityForResult(intent, 13);
            }
        }

        @Override
        public void onDelete(LoadDeviceTrigger trigger, int position) {
            if (!viewOnlyMode) {
                // A new dialog replaces the field each time. The yes and no handlers dismiss it
                // through the field, which by then points to this dialog.
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(LayoutRes.delete_dialog);
                dialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialog_animation;
                TextView title = (TextView) dialog.findViewById(IdRes.dialog_title);
                TextView body = (TextView) dialog.findViewById(IdRes.dialog_body);
                title.setText(TranslationManager.getInstance().translate("API_Delete_Appliance__MAX_10"));
                body.setText(TranslationManager.getInstance().translate("API_Delete_Appliance_Are_You_Sure__MAX_60"));
                Button buttonNo = (Button) dialog.findViewById(IdRes.button_no);
                Button buttonYes = (Button) dialog.findViewById(IdRes.button_yes);
                buttonNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                buttonYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The entry and its index are saved before removal so that deleteCallback
                        // can restore them on failure.
                        deletedTrigger = triggers.get(position);
                        deletedPosition = position;
                        // Removal is by object, so List.remove drops the first element equal to
                        // the entry at this position.
                        triggers.remove(triggers.get(position));
                        deleteTriggers(triggers);
                        dialog.dismiss();
                    }
                });
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    };
    /**
     * Handles every reload. On success it may replace selreRo, takes that device's trigger list,
     * rebuilds the adapter and switches between the empty view and the list view.
     */
    private Callback<LoadDeviceResponse> loadCallback = new Callback<LoadDeviceResponse>() {
        @Override
        public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
            if (response.isSuccessful()) {
                loadResponse = response.body();
                // The device is looked up again by serial number only when the response is flagged
                // as updated. Otherwise the current selreRo's own trigger list is used.
                if (loadResponse.getIsUpdated()) {
                    selreRo = loadResponse.getDevicesByType().getSelreRoBySerial(selreRo.getSerialNumber());
                }
                triggers = selreRo.getDeviceTriggers();
                setupAdapter();
                updateEmptyState();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
        }
    };
    /**
     * Used by add and edit saves. It logs a Google Analytics event and a Firebase event, then
     * reloads when the server status equals "PASSED" (case ignored); any other status only hides
     * the progress bar.
     */
    private Callback<HAValidationResult> saveCallback = new Callback<HAValidationResult>() {
        @Override
        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
            if (response.isSuccessful()) {
                tracker.send(new HitBuilders.EventBuilder("EV Charger", "Save Schedule").build());
                Bundle eventBundleFirebase = new Bundle();
                analytics.logEvent("EV_Save_Schedule", eventBundleFirebase);
                if (response.body().getStatus().equalsIgnoreCase("PASSED")) {
                    reloadSchedules();
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Call<HAValidationResult> call, Throwable t) {
            progressBar.setVisibility(View.GONE);
        }
    };
    /**
     * Same success handling as saveCallback, but for toggles; a failed request reverses the
     * toggle.
     */
    private Callback<HAValidationResult> updateCallback = new Callback<HAValidationResult>() {
        @Override
        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
            if (response.isSuccessful()) {
                tracker.send(new HitBuilders.EventBuilder("EV Charger", "Save Schedule").build());
                Bundle eventBundleFirebase = new Bundle();
                analytics.logEvent("EV_Save_Schedule", eventBundleFirebase);
                if (response.body().getStatus().equalsIgnoreCase("PASSED")) {
                    reloadSchedules();
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(Call<HAValidationResult> call, Throwable t) {
            if (toggledTrigger != null) {
                // Flips back the flag changed in onToggle and clears the record, so a later
                // failure cannot flip it a second time.
                toggledTrigger.setEnable(!toggledTrigger.getEnable());
                toggledTrigger = null;
            }
            if (adapter != null) {
                // Redraws the rows so the switch shows the restored state.
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Used by deletes. On a successful HTTP response it logs the events and reloads one second
     * later, without checking the status field.
     */
    private Callback<HAValidationResult> deleteCallback = new Callback<HAValidationResult>() {
        @Override
        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
            if (response.isSuccessful()) {
                tracker.send(new HitBuilders.EventBuilder("EV Charger", "Save Schedule").build());
                Bundle eventBundleFirebase = new Bundle();
                analytics.logEvent("EV_Save_Schedule", eventBundleFirebase);
                // The Handler is created on the callback's thread and runs the reload after 1000
                // ms.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadSchedules();
                    }
                }, 1000);
            }
        }

        @Override
        public void onFailure(Call<HAValidationResult> call, Throwable t) {
            if (deletedTrigger != null) {
                // Puts the removed trigger back at its former index. For example, deleting
                // position 2 of five and then failing restores it as the third of five.
                triggers.add(deletedPosition, deletedTrigger);
                deletedTrigger = null;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateEmptyState();
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Sends the full list and the device to updateEvTriggers. Used after adding or editing a
     * schedule.
     */
    private void saveTriggers(List<LoadDeviceTrigger> triggers) {
        progressBar.setVisibility(View.VISIBLE);
        CallEnqueuer.enqueue(
                HomeAutomationApiClient.getInstance3().getApiService().updateEvTriggers(siteId, selreRo.getReporterId(), new EVTriggersRequest(triggers, selreRo)),
                saveCallback);
    }

    /**
     * Sends the list only when the field list is non-empty; otherwise it shows the empty view and
     * sends nothing. From onToggle, the argument and the field are the same list.
     */
    private void updateTriggers(List<LoadDeviceTrigger> triggers) {
        progressBar.setVisibility(View.VISIBLE);
        if (this.triggers.size() != 0 && this.triggers != null) {
            CallEnqueuer.enqueue(
                    HomeAutomationApiClient.getInstance3().getApiService().updateEvTriggers(siteId, selreRo.getReporterId(), new EVTriggersRequest(triggers, selreRo)),
                    updateCallback);
            return;
        }
        updateViewState(true);
    }

    /**
     * Fetches every load device for the site (second argument null), and loadCallback handles the
     * reply.
     */
    private void reloadSchedules() {
        progressBar.setVisibility(View.VISIBLE);
        loadCall = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, null);
        CallEnqueuer.enqueue(loadCall, loadCallback);
    }

    /**
     * Loads the latest list from the server before applying a change. With add it appends
     * modifiedTrigger, otherwise it replaces the entry at position; it then saves and shows the
     * list view. This method does not rebuild the adapter; the reload that follows a successful
     * save does.
     */
    private void applyModifiedTrigger(boolean add, int position) {
        progressBar.setVisibility(View.VISIBLE);
        loadCall = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, null);
        CallEnqueuer.enqueue(loadCall, new Callback<LoadDeviceResponse>() {
            @Override
            public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
                if (response.isSuccessful()) {
                    loadResponse = response.body();
                    if (loadResponse.getIsUpdated()) {
                        selreRo = loadResponse.getDevicesByType().getSelreRoBySerial(selreRo.getSerialNumber());
                    }
                    // From here on, triggers refers to the freshly loaded device's list, which the
                    // adapter is not yet bound to.
                    triggers = selreRo.getDeviceTriggers();
                    if (add) {
                        triggers.add(modifiedTrigger);
                        saveTriggers(triggers);
                        updateViewState(false);
                    } else {
                        // The position comes from the editor result. An index beyond the end of
                        // the fresh list makes List.set throw IndexOutOfBoundsException.
                        triggers.set(position, modifiedTrigger);
                        saveTriggers(triggers);
                        updateViewState(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
                // Without a fresh list, the change is applied to the local copy and saved.
                if (add) {
                    triggers.add(modifiedTrigger);
                } else {
                    triggers.set(position, modifiedTrigger);
                }
                saveTriggers(triggers);
                updateViewState(false);
            }
        });
    }

    /**
     * Creates a new adapter on the current triggers reference, because loads replace that
     * reference. The rows use a vertical linear layout.
     */
    private void setupAdapter() {
        adapter = new TriggerAdapter(triggers, listener);
        new LinearLayoutManager(getApplicationContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Chooses the toolbar layout by the app's package name. Only the owner app sets a status bar
     * color, and the title color is chosen the same way.
     */
    private void setupToolbar() {
        boolean isOwnerApp = true;
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            isOwnerApp = true;
        } else {
            isOwnerApp = false;
        }
        ViewStub toolbar = (ViewStub) findViewById(IdRes.toolbar_stub);
        if (isOwnerApp) {
            toolbar.setLayoutResource(LayoutRes.toolbar_owner);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.status_bar));
        } else {
            toolbar.setLayoutResource(LayoutRes.toolbar_default);
        }
        // Inflating replaces the stub, so the toolbar ids below can be found only after this call.
        toolbar.inflate();

        Toolbar myToolbar = (Toolbar) findViewById(IdRes.toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(isOwnerApp ? ColorRes.title_owner : ColorRes.title_default));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_SelreRo_Schedule"));

        titleView = (TextView) findViewById(IdRes.toolbar_title);
        titleView.setText(TranslationManager.getInstance().translate("API_Schedules_Title__MAX_30"));
        headerButton = (Button) findViewById(IdRes.toolbar_button);
        backButton = (ImageButton) findViewById(IdRes.toolbar_back);
        // INVISIBLE hides the header button but keeps its space in the layout.
        headerButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Inflates the layout and wires both add buttons to open the editor with request code 12, then
     * shows the initial empty or list state. It runs before reloadSchedules, so the views exist
     * when the callbacks touch them.
     */
    private void setupViews() {
        setContentView(LayoutRes.activity_schedules);
        recyclerView = (RecyclerView) findViewById(IdRes.schedules_list);
        listContainer = findViewById(IdRes.schedules_container);
        addText = (TextView) findViewById(IdRes.add_schedule_text);
        addButton = (ImageButton) findViewById(IdRes.add_schedule_button);
        addButton.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        emptyLayout = (LinearLayout) findViewById(IdRes.empty_layout);
        emptyLayout.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
        emptyText = (TextView) findViewById(IdRes.empty_text);
        emptyAddButton = (ImageButton) findViewById(IdRes.empty_add_button);
        progressBar = (ProgressBar) findViewById(IdRes.progress_bar);
        setupToolbar();
        addText.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Add_Schedule"));
        emptyText.setText(TranslationManager.getInstance().translate("API_Schedules_Add_No_Schedule__MAX_150"));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SchedulesActivity.this, CarPreferredTimesActivity.class);
                intent.putExtra("site_id", siteId);
                intent.putExtra("reporterId", selreRo.getReporterId() != null ? selreRo.getReporterId() : 0L);
                intent.putExtra("arg_ev_charger", selreRo);
                startActivityForResult(intent, 12);
            }
        });
        emptyAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SchedulesActivity.this, CarPreferredTimesActivity.class);
                intent.putExtra("site_id", siteId);
                intent.putExtra("reporterId", selreRo.getReporterId() != null ? selreRo.getReporterId() : 0L);
                intent.putExtra("arg_ev_charger", selreRo);
                startActivityForResult(intent, 12);
            }
        });
        // At this point triggers is still the initial empty list, so the empty view shows until
        // the first load returns.
        if (this.triggers == null || this.triggers.isEmpty() || this.triggers.size() == 0) {
            updateViewState(true);
        } else {
            updateViewState(false);
        }
    }

    private void updateEmptyState() {
        if (this.triggers == null || this.triggers.isEmpty() || this.triggers.size() == 0) {
            updateViewState(true);
        } else {
            updateViewState(false);
        }
    }

    private void deleteTriggers(List<LoadDeviceTrigger> triggers) {
        progressBar.setVisibility(View.VISIBLE);
        if (this.triggers.size() == 0 || this.triggers == null) {
            updateViewState(true);
        }
        CallEnqueuer.enqueue(
                HomeAutomationApiClient.getInstance3().getApiService().updateEvTriggers(siteId, selreRo.getReporterId(), new EVTriggersRequest(triggers, selreRo)),
                deleteCallback);
    }

    /**
     * With empty set to true, only the large add button and the empty text show. Otherwise the
     * list and the small add button show, and the small button stays hidden in view-only mode.
     */
    private void updateViewState(boolean empty) {
        if (empty) {
            listContainer.setVisibility(View.GONE);
            addText.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            emptyAddButton.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            listContainer.setVisibility(View.VISIBLE);

            addText.setVisibility(View.VISIBLE);
            emptyAddButton.setVisibility(View.GONE);
            addButton.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            // The check is for exactly four entries. At four, the button shows the disabled image,
            // stops taking clicks, and the text shows the maximum message with "4"; three entries
            // keep it enabled.
            if (triggers.size() == 4) {
                addText.setText(TranslationManager.getInstance().format("API_Schedules_Maximum__MAX_40", "4"));
                addButton.setImageResource(DrawableRes.add_disabled);
                addButton.setClickable(false);
            } else {
                addText.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Add_Schedule"));
                addButton.setImageResource(DrawableRes.add_enabled);
                addButton.setClickable(true);
            }
        }
    }

    /**
     * Result codes 100 and 101 are passed up to this screen's caller, and the screen finishes.
     * RESULT_OK results are then handled by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Integer.parseInt("100")) || (resultCode == Integer.parseInt("101"))) {
            setResult(resultCode);
            finish();
        }
        if (resultCode == Activity.RESULT_OK) {
            // 12: a new schedule was added, 13: an existing schedule was edited
            switch (requestCode) {
                case 12:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // CANCEL defaults to true, so a result without that extra changes nothing.
                    Boolean cancel = data.getBooleanExtra("CANCEL", true);
                    if (!cancel) {
                        modifiedTrigger = (LoadDeviceTrigger) data.getSerializableExtra("schedule_modify");
                        // The position argument is ignored when adding.
                        applyModifiedTrigger(true, 0);
                    }
                    break;
                case 13:
                    Boolean cancel1 = data.getBooleanExtra("CANCEL", true);
                    if (!cancel1) {
                        modifiedTrigger = (LoadDeviceTrigger) data.getSerializableExtra("schedule_modify");
                        // If the editor omits POSITION, index 0 is replaced.
                        int position = data.getIntExtra("POSITION", 0);
                        applyModifiedTrigger(false, position);

                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From API 21 on, the screen closes through its exit transition.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * Orientation is locked to portrait only in the owner app and only on devices that are not
     * large tablets. Saved state takes priority over intent extras when the activity is restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isOwnerApp = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isOwnerApp) {
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        analytics = FirebaseAnalytics.getInstance(this);
        if (Build.VERSION.SDK_INT >= 21) {
            postponeEnterTransition();
        }

        this.fromSelreRoConnection = getIntent().getBooleanExtra("is_from_ev_charger_connection", false);
        if (this.fromSelreRoConnection) {
            Appliance appliance = getIntent().getParcelableExtra("appliance_to_connect");
            Long selreRoId = getIntent().getLongExtra("selrero_id", 0L);
            TranslationManager.getInstance().translate("API_Title_Connected_Car__Max_20");
        } else {
            TranslationManager.getInstance().translate("API_SelreRo_Schedule");
        }

        if (savedInstanceState != null) {
            // The site id defaults to 0 when the key is absent.
            siteId = savedInstanceState.getLong("site_id", 0);
            viewOnlyMode = savedInstanceState.getBoolean("VIEW_ONLY_MODE", false);
            selreRo = savedInstanceState.getParcelable("arg_ev_charger");
            Long reporterId = savedInstanceState.getLong("reporterId", 0);
        } else {
            if (getIntent() != null) {
                viewOnlyMode = getIntent().getBooleanExtra("VIEW_ONLY_MODE", false);
                siteId = getIntent().getLongExtra("site_id", 0L);
                selreRo = getIntent().getParcelableExtra("arg_ev_charger");
                Long reporterId = getIntent().getLongExtra("reporterId", 0L);
            }
        }
        // The views must exist before the load starts, because its callback touches progressBar
        // and recyclerView.
        setupViews();
        reloadSchedules();
        dialog = new Dialog(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the same keys that onCreate reads back; a null reporter id is stored as 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("arg_ev_charger", selreRo);
        outState.putLong("site_id", siteId);
        outState.putBoolean("VIEW_ONLY_MODE", viewOnlyMode);
        outState.putLong("reporterId", selreRo.getReporterId() != null ? selreRo.getReporterId() : 0L);
    }
}
