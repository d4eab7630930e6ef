/*
 * Shows one site's EV charger and opens its sub-screens. onCreate reads the site from the
 * arguments, onCreateView builds the binding and click handlers, and every onResume calls
 * loadCharger, which fetches the site's load devices and passes the first charger to showCharger;
 * onStop cancels a fetch still running. Each open method works only after a charger has arrived
 * and passes it on in the Intent. A saved solar-activation result is sent to the server, and the
 * charger is then loaded again.
 */
package app.selrero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.fragment.app.Fragment;

import com.evnelio.common.models.EVExcessPVRequest;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.activities.BillingSettingsActivity;
import com.evnelio.homeautomation.activities.CarExcessPVActivity;
import com.evnelio.homeautomation.activities.EVChargingHistoryActivity;
import com.evnelio.homeautomation.activities.SchedulesActivity;
import com.solaregde.apps.monitoring.R;

import java.util.List;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import app.dashboard.charts3.TranslationManager;
import app.homeautomation.PermittedActionsCache;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import selrero.databinding.SelreRoDetailBinding;
import selrero.databinding.SelreRoDetailBindingImpl;

/**
 * The EV charger tab of a site: the site's charger (the first of the device list's EV chargers)
 * bound through SelreRoDetailBinding, with its rows opening the charger's schedules, solar
 * activation, billing settings and charging history.
 */
public class SelreRoFragment extends Fragment {

    /**
     * Request code matched in onActivityResult; only the solar-activation screen is started for a
     * result.
     */
    private static final int REQUEST_SOLAR_ACTIVATION = 1;

    private SolarField solarField;
    private long siteId;
    /**
     * Null until the first successful load; the open methods do nothing while it is null.
     */
    private SelreRo selreRo;
    private SelreRoDetailBinding binding;
    /**
     * The fetch in flight, kept so that a newer load or onStop can cancel it.
     */
    private Call<LoadDeviceResponse> chargerCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a "solar_field" parcel; without arguments, or without that
        // entry, this line or the next throws.
        solarField = getArguments().getParcelable("solar_field");
        siteId = solarField.getSiteId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_selre_ro, container, false);
        // The binding is built over the already inflated root, with no DataBindingComponent.
        binding = new SelreRoDetailBindingImpl((DataBindingComponent) null, root);

        binding.historyTitle.setText(TranslationManager.getInstance().translate("API_SelreRo_Charging_History"));

        binding.scheduleContainer.setOnClickListener(v -> openSchedules());
        // Two containers are found through root rather than the binding; all four handlers only
        // open screens.
        root.findViewById(R.id.solarActivationContainer).setOnClickListener(v -> openSolarActivation());
        binding.billingSettingsContainer.setOnClickListener(v -> openBillingSettings());
        root.findViewById(R.id.chargingHistoryContainer).setOnClickListener(v -> openChargingHistory());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the charger after the user returns from any screen
        // this fragment opens.
        loadCharger();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (chargerCall != null) {
            // Cancelling here stops a late reply from reaching a stopped fragment; the callbacks
            // also check isCanceled.
            chargerCall.cancel();
        }
    }

    private boolean isViewOnlyMode() {
        // Checked on each call, so the answer follows the permission cache at the moment of the
        // tap.
        return !PermittedActionsCache.getInstance().isPermitted("ManageHomeAutomation");
    }

    private String getTimeZone() {
        // Null when the site has no location; it is passed as is to the session start time
        // formatting.
        return solarField.getLocation() != null ? solarField.getLocation().getTimeZone() : null;
    }

    private void loadCharger() {
        // Cancelling the previous call leaves at most one fetch running; the cancelled call's
        // callbacks return early on isCanceled.
        if (chargerCall != null) {
            chargerCall.cancel();
        }
        chargerCall = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, null);
        CallEnqueuer.enqueue(chargerCall, new Callback<LoadDeviceResponse>() {
            @Override
            public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
                // A cancelled call or a fragment that is no longer active must not touch the
                // binding.
                if (call.isCanceled() || !UiUtils.isFragmentActive(SelreRoFragment.this)) {
                    return;
                }
                // A successful reply with no body, no device grouping or an empty charger list
                // changes nothing and shows no error; only an unsuccessful status reports one.
                if (response.isSuccessful() && response.body() != null && response.body().getDevicesByType() != null) {
                    List<SelreRo> chargers = response.body().getDevicesByType().getSelreRoDevices();
                    if (chargers != null && !chargers.isEmpty()) {
                        // Only the first charger is shown, even when the site reports several.
                        showCharger(chargers.get(0));
                    }
                } else if (!response.isSuccessful()) {
                    UiUtils.showUnknownErrorIfConnected();
                }
            }

            @Override
            public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
                if (call.isCanceled() || !UiUtils.isFragmentActive(SelreRoFragment.this)) {
                    return;
                }
                UiUtils.showUnknownErrorIfConnected();
            }
        });
    }

    /**
     * The binding fills the session and problem rows; the header, status, start time and schedule
     * texts are written here.
     */
    private void showCharger(SelreRo charger) {
        // Saved first, so the open methods have a charger from here on.
        selreRo = charger;
        binding.setElement(charger);
        // Applies the bound values now rather than at the next frame, before the lines below set
        // their own texts.
        binding.executePendingBindings();

        binding.headerTitle.setText(charger.getName());
        binding.headerSubtitleValue.setText(charger.getStatusAsString());
        binding.sessionStartValue.setText(charger.getSessionStartTimeAsString(getTimeZone()));
        binding.scheduleValue.setText(charger.getScheduleTitleAsString());
        // Without a billing account name, the row keeps whatever text it already had.
        if (charger.getLatestSessionBillingAccountName() != null) {
            binding.billingSettingsValue.setText(charger.getLatestSessionBillingAccountName());
        }
        // Child 1 is displayed only after a charger has been shown; a load that finds no charger
        // leaves the switcher as it was.
        binding.viewSwitcher.setDisplayedChild(1);
    }

    private void openSchedules() {
        // Schedules and billing ignore the tap when checkNoInternet returns true.
        if (selreRo == null || UiUtils.checkNoInternet()) {
            return;
        }
        Intent intent = new Intent(getActivity(), SchedulesActivity.class);
        intent.putExtra("VIEW_ONLY_MODE", isViewOnlyMode());
        intent.putExtra("site_id", siteId);
        intent.putExtra("arg_ev_charger", selreRo);
        intent.putExtra("reporterId", selreRo.getReporterId());
        startActivity(intent);
    }

    private void openSolarActivation() {
        // Solar activation is refused in view-only mode instead of passing the flag on, and it is
        // started for a result so that a saved choice comes back here.
        if (selreRo == null || isViewOnlyMode()) {
            return;
        }
        Intent intent = new Intent(getActivity(), CarExcessPVActivity.class);
        intent.putExtra("arg_ev_charger", selreRo);
        startActivityForResult(intent, REQUEST_SOLAR_ACTIVATION);
    }

    private void openBillingSettings() {
        if (selreRo == null || UiUtils.checkNoInternet()) {
            return;
        }
        Intent intent = new Intent(getActivity(), BillingSettingsActivity.class);
        intent.putExtra("site_id", siteId);
        intent.putExtra("ev_charger", selreRo);
        startActivity(intent);
    }

    private void openChargingHistory() {
        if (selreRo == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), EVChargingHistoryActivity.class);
        intent.putExtra("solar_field", solarField);
        intent.putExtra("selrero_id", selreRo.getReporterId());
        intent.putExtra("IS_24_HOURS", DateFormat.is24HourFormat(getContext()));
        // time_span prefers the history span's start date, falls back to the first session start,
        // and is left out when neither exists.
        if (selreRo.getChargingHistoryTimeSpan() != null && selreRo.getChargingHistoryTimeSpan().getStartDate() != null) {
            intent.putExtra("time_span", selreRo.getChargingHistoryTimeSpan().getStartDate());
        } else if (selreRo.getFirstSessionStartTime() != null) {
            intent.putExtra("time_span", selreRo.getFirstSessionStartTime());
        }
        startActivity(intent);
    }

    /**
     * The solar-activation screen hands the charger back with its excess-PV choice; a changed
     * choice is saved to the charger.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four conditions must hold: this request code, RESULT_OK, a result Intent and
        // shouldSaveChanges set to true; otherwise nothing is sent.
        if (requestCode == REQUEST_SOLAR_ACTIVATION && resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra("shouldSaveChanges", false)) {
            SelreRo charger = data.getParcelableExtra("arg_ev_charger");
            if (charger == null) {
                return;
            }
            // The returned charger, not selreRo, supplies the reporter id and the request body.
            CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().updateEvExcessPv(siteId, charger.getReporterId(), new EVExcessPVRequest(charger)), new Callback<HAValidationResult>() {
                @Override
                public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                    if (!UiUtils.isFragmentActive(SelreRoFragment.this)) {
                        return;
                    }
                    // 403 gets its own not-permitted message; any other failing status gets the
                    // generic error.
                    if (response.code() == 403) {
                        UiUtils.showActionNotPermittedError();
                    } else if (!response.isSuccessful()) {
                        UiUtils.showUnknownErrorIfConnected();
                    }
                    // The charger is reloaded after every response, successful or not, so the
                    // screen shows the server's current state.
                    loadCharger();
                }

                @Override
                public void onFailure(Call<HAValidationResult> call, Throwable t) {
                    UiUtils.showUnknownErrorIfConnected();
                }
            });
        }
    }
}
