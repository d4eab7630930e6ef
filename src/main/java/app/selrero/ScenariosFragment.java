/*
 * Shows a site's home automation scenarios in a list and lets the user create, edit, duplicate,
 * trigger and delete them through asynchronous home automation API calls. On create-view and on
 * resume it loads the shared scenario icon map if it is still null, then fetches the scenarios,
 * sorts them by name and builds or updates the list adapter and the empty view. Permission flags
 * read from PermittedActionsCache decide whether the list is read-only and which permission
 * banners appear, and the bundle passed to onCreateView restores them after recreation. The
 * adapter reports user actions through scenarioActions, and editing runs in a separate activity
 * whose result returns to onActivityResult together with the scenario and position remembered when
 * it was opened. Rejected or failed calls log an analytics event, usually show a toast, and on
 * HTTP 403 refetch the permitted actions.
 */
package app.selrero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.HAValidationResultEntry;
import com.evnelio.common.models.LoadDeviceIcon;
import com.evnelio.common.models.Scenario;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.CreateScenarioResponse;
import com.evnelio.common.models.response.ScenariosResponse;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.homeautomation.activities.AddScenarioActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import app.adapters.ScenarioListAdapter;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.TranslationManager;
import app.homeautomation.PermittedActionsCache;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;

import compat.ContextColors;

import homeautomation.R;

public class ScenariosFragment extends Fragment {
    private RecyclerView recyclerView;
    private ScenarioListAdapter adapter;
    private SolarField solarField;
    private long siteId;
    private List<Scenario> scenarios;
    private FirebaseAnalytics analytics;
    private TextView emptyDescription;
    private ImageView emptyImage;
    private View emptyView;
    private View rootView;
    private TextView permissionTitle, permissionBody, noPermissionTitle, noPermissionBody;
    private LinearLayout installerNoPermissionLayout, viewOnlyLayout;
    private String userRole;
    private ProgressBar progressBar;
    private boolean accountControlled; // Account controls home automation and the user may not manage it
    private boolean viewOnlyMode; // Internal permission for the UI
    private boolean canManage, canView; // Permissions

    /**
     * Adapter position of the scenario last opened for editing, set by onSelect and read when the
     * edit screen returns result code 199. It stays -1 until a scenario is selected. Opening the
     * create screen with a null scenario leaves it unchanged.
     */
    private int editPosition = -1;
    /**
     * Scenario last opened for editing, kept with editPosition so a delete issued from the edit
     * screen knows which scenario to remove.
     */
    private Scenario pendingScenario;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with a "solar_field" parcelable argument, because siteId
        // below and every API call depend on it.
        solarField = getArguments().getParcelable("solar_field");
        userRole = LocaleProvider.getInstance().getUserRole(getContext());
        siteId = solarField.getSiteId();
        // AnalyticsProvider init
        AnalyticsProvider.getInstance().init();
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_scenarios, container, false);
        // Permissions are read before bindViews because bindViews calls updatePermissionViews,
        // which uses these flags to decide which banners are visible.
        readPermissions();

        bindViews(rootView);
        // Starts the icon load and, through it, the first scenario fetch. onResume triggers
        // loadIcons again through refreshOnResume when UiUtils.checkNoInternet() returns false.
        loadIcons();
        // The restored flags replace the ones just read from the cache, but only after bindViews
        // has already drawn the banners. They therefore take effect at the next refreshViews or
        // refreshPermissions.
        if (savedInstanceState != null) {
            viewOnlyMode = savedInstanceState.getBoolean("VIEW_ONLY_MODE", false);
            canManage = savedInstanceState.getBoolean("ManageHomeAutomation", false);
            canView = savedInstanceState.getBoolean("ViewHomeAutomation", false);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView, or the restored flags fall back to
        // false.
        outState.putBoolean("VIEW_ONLY_MODE", viewOnlyMode);
        outState.putBoolean("ManageHomeAutomation", canManage);
        outState.putBoolean("ViewHomeAutomation", canView);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    /**
     * Icons, and through them the scenario list, are loaded only when UiUtils.checkNoInternet()
     * returns false.
     */
    private void refreshOnResume() {
        if (!UiUtils.checkNoInternet()) {
            loadIcons();
        }
    }

    // Permissions
    private void readPermissions() {
        // accountControlled is true only when the account-level control action is permitted and
        // the user-level manage action is not. The other three flags come straight from single
        // cache lookups, so viewOnlyMode is always the inverse of canManage at this point.
        accountControlled = PermittedActionsCache.getInstance().isPermitted("AccountHomeAutomationControl") && !PermittedActionsCache.getInstance().isPermitted("UserManageHomeAutomation");
        viewOnlyMode = !PermittedActionsCache.getInstance().isPermitted("ManageHomeAutomation");
        canManage = PermittedActionsCache.getInstance().isPermitted("ManageHomeAutomation");
        canView = PermittedActionsCache.getInstance().isPermitted("ViewHomeAutomation");
    }

    private void updatePermissionViews() {
        // The view-only banner needs both flags. A user who may view but not manage sees it, while
        // a user with neither permission does not.
        viewOnlyLayout.setVisibility(viewOnlyMode && canView ? View.VISIBLE : View.GONE);
        permissionTitle.setText(TranslationManager.getInstance().translate("API_Smart_Home_Installer_View_Only_Permission_Title__max_40"));
        permissionBody.setText(TranslationManager.getInstance().translate("API_Smart_Home_Installer_View_Only_Permission_Body__max_80"));
        // The installer banner shows only when the user can neither view nor manage and the role
        // equals "INSTALLER", ignoring case. For example, canView false, canManage false and role
        // "installer" makes it visible, and the same flags with any other role hide it.
        installerNoPermissionLayout.setVisibility(canView || canManage ? View.GONE : (!userRole.equalsIgnoreCase("INSTALLER") ? View.GONE : View.VISIBLE));
        noPermissionTitle.setText(TranslationManager.getInstance().translate("API_Smart_Home_Installer_No_Permission_Title__max_30"));
        noPermissionBody.setText(TranslationManager.getInstance().translate("API_Smart_Home_Installer_No_Permission_Body__max_400"));

        noPermissionBody.setText(TranslationManager.getInstance().translate("API_Smart_Home_Installer_No_Permission_Body__max_400"));
    }

    /**
     * Re-reads permissions from the cache, rebuilds the list and empty view, and invalidates the
     * options menu so menu items follow the new flags. The activity null check covers calls made
     * while the fragment is detached.
     */
    public void refreshPermissions() {
        readPermissions();
        // Even when the flags just read would allow managing, an account-controlled site is forced
        // into view-only mode until the cache reports that access was granted.
        if (accountControlled && !PermittedActionsCache.getInstance().isAccessGranted()) {
            viewOnlyMode = true;
        }
        refreshViews();
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    // Views

    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.scenarios_list);
        emptyView = rootView.findViewById(R.id.empty_layout);
        progressBar = rootView.findViewById(R.id.scenarios_progress_bar);
        emptyDescription = rootView.findViewById(R.id.empty_desc_textview);
        emptyImage = rootView.findViewById(R.id.empty_image);
        permissionTitle = rootView.findViewById(R.id.permission_title);
        permissionBody = rootView.findViewById(R.id.permission_body);
        noPermissionTitle = rootView.findViewById(R.id.no_permission_title);
        noPermissionBody = rootView.findViewById(R.id.no_permission_body);
        installerNoPermissionLayout = rootView.findViewById(R.id.installer_no_permission_layout);
        viewOnlyLayout = rootView.findViewById(R.id.permission_layout);
        updatePermissionViews();
        refreshEmptyState();
    }

    private void refreshViews() {
        // Network callbacks can arrive after the view is destroyed. Without a view there is
        // nothing to bind, so the call returns without touching the adapter.
        if (getView() == null || getView().getContext() == null) {
            return;
        }
        setupAdapter(getView().getContext());
        updateEmptyView(getView().getContext());
    }

    public void refreshEmptyState() {
        // Runs from bindViews before any fetch has finished, so the adapter is usually still null
        // here and only the text is set.
        emptyDescription.setText(TranslationManager.getInstance().translate("API_Scenarios_Empty_View_Description__MAX_100"));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateEmptyView(Context context) {
        // Scenario place holder. Not a real item
        boolean showEmptyView = adapter == null || adapter.getItemCount() <= 1;
        emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(showEmptyView ? View.GONE : View.VISIBLE);
        if (showEmptyView) {
            // In view-only mode the empty view gets a read-only image and no click listener.
            // Otherwise tapping it calls onSelect with a null scenario and position -1, which
            // opens the editor to create a scenario.
            if (viewOnlyMode) {
                emptyImage.setImageResource(R.drawable.empty_scenarios_read_only);
                emptyView.setOnClickListener(null);
            } else {
                emptyImage.setImageResource(R.drawable.empty_scenarios);
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (scenarioActions != null) {
                            scenarioActions.onSelect(null, -1);
                        }
                    }
                });
            }
        } else {
            emptyView.setOnClickListener(null);
        }
    }

    private void setupAdapter(Context context) {
        // The first call configures the RecyclerView with a vertical layout, a custom divider and
        // nested scrolling turned off. Later calls reuse the same adapter and only pass it the
        // current list and read-only flag.
        if (adapter == null) {
            recyclerView.setNestedScrollingEnabled(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            ((DividerItemDecoration) itemDecoration).setDrawable(ContextColors.getDrawable(context, R.drawable.devices_divider));
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setHasFixedSize(false);
            // The adapter receives the same scenarioActions listener used by the empty view, so
            // taps in the list and on the empty view lead to the same handlers.
            adapter = new ScenarioListAdapter(context, scenarios, solarField, viewOnlyMode, scenarioActions);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setScenarios(scenarios);
            adapter.setReadOnly(viewOnlyMode);
            adapter.notifyDataSetChanged();
        }
    }

    // Actions

    ScenarioListAdapter.ScenarioActionListener scenarioActions = new ScenarioListAdapter.ScenarioActionListener() {

        // Duplicating creates a server copy, refetches the full list, finds the copy by the id the
        // server returned, and opens it in the editor.
        @Override
        public void onDuplicate(final Scenario originalScenario) {
            Bundle bundle = new Bundle();
            analytics.logEvent("Scenarios_Copy_Scenario", bundle);
            final Scenario scenarioCopy = originalScenario.copy();
            // Clearing the id makes the create call treat the copy as a new scenario instead of
            // carrying over the original's identifier.
            scenarioCopy.setScenarioId(null);
            progressBar.setVisibility(View.VISIBLE);
            HomeAutomationApiClient.getInstance3().getApiService().createScenario(siteId, scenarioCopy).enqueue(new Callback<CreateScenarioResponse>() {
                @Override
                public void onResponse(Call<CreateScenarioResponse> call, Response<CreateScenarioResponse> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                        final String newScenarioId = response.body().getId();
                        // The callback runs only after fetchScenarios has replaced the scenarios
                        // field with the fresh, sorted list and refreshed the views, so the search
                        // below sees the new copy.
                        fetchScenarios(false, new OnScenariosLoaded() {
                            @Override
                            public void execute() {
                                int pos = -1;
                                Scenario selectedCopy = null;
                                for (Scenario scenario : scenarios) {
                                    if (newScenarioId.equals(scenario.getScenarioId())) {
                                        selectedCopy = scenario;
                                        // pos is an adapter position: the list index plus one for
                                        // the placeholder row. If the new id is not in the
                                        // refetched list, nothing is opened.
                                        pos = scenarios.indexOf(scenario) + 1;
                                        break;
                                    }
                                }
                                if (selectedCopy != null) {
                                    onSelect(selectedCopy, pos);
                                }
                            }
                        });
                    } else {
                        showResponseError(response, "Error_Post_Scenario");
                        handleForbidden(response);
                    }
                }

                @Override
                public void onFailure(Call<CreateScenarioResponse> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    showRequestFailure(t, "Error_Post_Scenario");
                }
            });
        }

        // Passing a null scenario opens the editor in create mode. A non-null scenario is sent as
        // the "scenario" extra and remembered in editPosition and pendingScenario for the result
        // handler. The site id is always added, and request code 122 is the one onActivityResult
        // checks.
        @Override
        public void onSelect(Scenario _scenario, int position) {
            Intent intent = new Intent(getView().getContext(), AddScenarioActivity.class);
            if (_scenario != null) {
                intent.putExtra("scenario", _scenario);
                editPosition = position;
                pendingScenario = _scenario;
            }
            intent.putExtra("site_id", solarField.getSiteId());
            startActivityForResult(intent, 122);
        }

        // Despite its name, this handler triggers the scenario on the server. On PASSED it shows a
        // toast whose text comes from MessageFormat with the scenario name as argument 0.
        @Override
        public void onMenu(final Scenario scenario) {
            Bundle bundle = new Bundle();
            analytics.logEvent("Scenarios_Trigger_Scenario", bundle);
            progressBar.setVisibility(View.VISIBLE);
            HomeAutomationApiClient.getInstance3().getApiService().triggerScenario(siteId, scenario.getScenarioId()).enqueue(new Callback<HAValidationResult>() {
                @Override
                public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                        String message = MessageFormat.format(TranslationManager.getInstance().translate("API_Scenarios_Scenario_Triggered__MAX_30"), scenario.getScenarioName());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        showResponseError(response, "Error_Trigger_Scenario");
                        handleForbidden(response);
                    }
                }

                @Override
                public void onFailure(Call<HAValidationResult> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    if (!NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext())) {
                        Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = MessageFormat.format(TranslationManager.getInstance().translate("API_Scenarios_Scenario_Not_Triggered__MAX_30"), scenario.getScenarioName());
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("info", t.getMessage());
                    analytics.logEvent("Error_Trigger_Scenario", bundle);
                }
            });
        }

        @Override
        public void onDelete(final Scenario scenario, final int adapterPos) {
            // The delete request is sent only from the positive button. The negative button has no
            // listener, so pressing it just dismisses the dialog.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(TranslationManager.getInstance().translate("API_Scenarios_Delete_Confirmation__MAX_50"))
                    .setPositiveButton(TranslationManager.getInstance().translate("API_Delete"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            deleteScenario(scenario, adapterPos);
                        }
                    })
                    .setNegativeButton(TranslationManager.getInstance().translate("API_Cancel"), null);
            alertDialogBuilder.create().show();
        }
    };

    /**
     * Used for the initial load, reloads after create, and duplication. The optional callback runs
     * only on a PASSED response, after the list is stored and the views are refreshed, and never
     * on an error or failure.
     */
    private void fetchScenarios(boolean animateHint, final OnScenariosLoaded callback) {
        progressBar.setVisibility(View.VISIBLE);
        HomeAutomationApiClient.getInstance3().getApiService().getScenarios(siteId).enqueue(new Callback<ScenariosResponse>() {
            @Override
            public void onResponse(Call<ScenariosResponse> call, Response<ScenariosResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                    scenarios = response.body().getScenarios();
                    // A null scenario list in a passed response is treated as empty, so the sort,
                    // the adapter and the empty-view check never receive null.
                    if (scenarios == null) {
                        scenarios = new ArrayList<>();
                    }
                    // Sorts by lowercased name, ignoring case. For example, "beta", "Alpha" and
                    // "alpha2" become "Alpha", "alpha2", "beta". The list is sorted in place, and
                    // its order sets every adapter position used later for selecting and deleting.
                    Collections.sort(scenarios, new Comparator<Scenario>() {
                        @Override
                        public int compare(Scenario o1, Scenario o2) {
                            return o1.getScenarioName().toLowerCase().compareTo(o2.getScenarioName().toLowerCase());
                        }
                    });
                    refreshViews();
                    // Set to true only by reloadScenarios after a scenario was saved from the
                    // editor, so the adapter plays its hint animation on that refresh.
                    if (animateHint) {
                        adapter.requestHintAnimation();
                    }
                    if (callback != null) {
                        callback.execute();
                    }
                } else {
                    showResponseError(response, "Error_Get_Scenarios");
                    handleForbidden(response);
                }
            }

            @Override
            public void onFailure(Call<ScenariosResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                showRequestFailure(t, "Error_Get_Scenarios");
            }
        });
    }

    /**
     * adapterPos counts the placeholder row, so the list index is one lower. For example,
     * adapterPos 3 removes scenarios index 2. The site id is taken from solarField, which onCreate
     * also used to set siteId.
     */
    private void deleteScenario(final Scenario scenario, final int adapterPos) {
        Bundle bundle = new Bundle();
        analytics.logEvent("Scenarios_Delete_Scenario", bundle);
        progressBar.setVisibility(View.VISIBLE);
        HomeAutomationApiClient.getInstance3().getApiService().deleteScenario(solarField.getSiteId(), scenario.getScenarioId()).enqueue(new Callback<HAValidationResult>() {
            @Override
            public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                    // After removing the last scenario, refreshViews switches to the empty view.
                    // Otherwise the whole list is rebound so later rows get their shifted
                    // positions.
                    adapter.notifyItemRemoved(adapterPos);
                    scenarios.remove(adapterPos - 1);
                    if (scenarios.isEmpty()) {
                        refreshViews();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    showResponseError(response, "Error_Delete_Scenario");
                    handleForbidden(response);
                }
            }

            @Override
            public void onFailure(Call<HAValidationResult> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                showRequestFailure(t, "Error_Delete_Scenario");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 122 matches the launch in onSelect. RESULT_OK carrying a "scenario" extra
        // sends that scenario to the create endpoint and then reloads with the hint animation.
        if (requestCode == 122) {
            if (resultCode == Activity.RESULT_OK) {
                progressBar.setVisibility(View.VISIBLE);
                if (data.hasExtra("scenario")) {
                    final Scenario scenario = data.getParcelableExtra("scenario");
                    HomeAutomationApiClient.getInstance3().getApiService().createScenario(siteId, scenario)
                            .enqueue(new Callback<CreateScenarioResponse>() {
                                @Override
                                public void onResponse(Call<CreateScenarioResponse> call, Response<CreateScenarioResponse> response) {
                                    progressBar.setVisibility(View.GONE);
                                    if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                                        reloadScenarios(true);
                                    } else {
                                        showResponseError(response, "Error_Post_Scenario");
                                        handleForbidden(response);
                                    }
                                }

                                @Override
                                public void onFailure(Call<CreateScenarioResponse> call, Throwable t) {
                                    progressBar.setVisibility(View.GONE);
                                    showRequestFailure(t, "Error_Post_Scenario");
                                }
                            });
                }
            } else if (resultCode == 199) {
                // Scenario deleted from the edit screen
                deleteScenario(pendingScenario, editPosition);
            }
        }
    }

    /**
     * Reloading always goes through fetchScenarios without a callback, so nothing else runs after
     * the list refreshes.
     */
    private void reloadScenarios(boolean animateHint) {
        fetchScenarios(animateHint, null);
    }

    /**
     * Scenario.icons is a static map shared by all scenarios. null means not yet loaded. Whether
     * the icon request succeeds, returns an error or fails, the scenarios are still fetched
     * afterwards, unless the activity is gone or finishing.
     */
    private void loadIcons() {
        // Using the global icons list here
        if (Scenario.icons == null) {
            CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getDeviceIcons("SCENARIOS_IMAGES"), new Callback<List<LoadDeviceIcon>>() {
                @Override
                public void onResponse(Call<List<LoadDeviceIcon>> call, Response<List<LoadDeviceIcon>> response) {
                    // The icon response can arrive after the user has left the screen. Returning
                    // here skips both the map update and the scenario fetch for a finishing
                    // activity.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        // A LinkedHashMap keeps icons in the order the server returned them, keyed
                        // by name with the URL as value. The map is assigned before it is filled,
                        // so other readers may see it while entries are still being added.
                        Scenario.icons = new LinkedHashMap<>();
                        for (LoadDeviceIcon loadDeviceIcon : response.body()) {
                            Scenario.icons.put(loadDeviceIcon.getName(), loadDeviceIcon.getUrl());
                            FileLogger.logDebug(loadDeviceIcon.getName());
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("info", response.message());
                        analytics.logEvent("Error_Get_Scenarios_Icons", bundle);
                        handleForbidden(response);
                    }
                    reloadScenarios(false);
                }

                @Override
                public void onFailure(Call<List<LoadDeviceIcon>> call, Throwable t) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("info", t.getMessage());
                    analytics.logEvent("Error_Get_Scenarios_Icons", bundle);
                    reloadScenarios(false);
                }
            });
        } else {
            reloadScenarios(false);
        }
    }

    /**
     * Only HTTP 403 is handled. The user is told the action is not permitted, the cache listener
     * is cleared, and the permitted actions for this site are fetched again so later permission
     * checks use fresh data.
     */
    private void handleForbidden(Response<?> response) {
        if (response.code() == 403) {
            UiUtils.showActionNotPermittedError();
            PermittedActionsCache.getInstance().setListener(null);
            PermittedActionsCache.getInstance().fetchPermittedActions(siteId);
        }
    }

    /**
     * A toast appears only when the body carries at least one error message. It shows a generic
     * text, or, if the first entry has a message code such as 42, a text formatted with "42". The
     * analytics event with the HTTP status message is always logged, even when no toast appears.
     */
    private void showResponseError(Response<? extends HAValidationResult> response, String eventSuffix) {
        String message;
        String error = response.message();
        if (response.body() != null && response.body().getErrorMessages() != null && !response.body().getErrorMessages().isEmpty()) {
            message = TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong");
            if (((HAValidationResultEntry) response.body().getErrorMessages().get(0)).getMessageCode() != null) {
                message = TranslationManager.getInstance().format("API_Error_Something_Went_Wrong_With_Error_Code__MAX_70", ((HAValidationResultEntry) response.body().getErrorMessages().get(0)).getMessageCode() + "");
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
        Bundle bundle = new Bundle();
        bundle.putString("info", error);
        analytics.logEvent(eventSuffix, bundle);
    }

    /**
     * Logs the throwable's message first, then tells the user whether the device is offline or
     * something else went wrong. The getContext checks skip the toast when the fragment is no
     * longer attached.
     */
    private void showRequestFailure(Throwable t, String eventSuffix) {
        Bundle bundle = new Bundle();
        bundle.putString("info", t.getMessage());
        analytics.logEvent(eventSuffix, bundle);
        if (!NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext())) {
            if (getContext() != null) {
                Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (getContext() != null) {
                Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Run by fetchScenarios only after a successful load, once the scenarios field and the views
     * are up to date. onDuplicate uses it to open the copy it just created.
     */
    public interface OnScenariosLoaded {
        void execute();
    }
}
