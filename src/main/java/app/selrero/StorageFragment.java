/*
 * Shows a site's battery storage screen: it fetches the current power flow, then storage data from
 * a repository, turns them into charge percent, power, status flags and labels, and binds these
 * into the inflated layout. onCreateView loads permissions and calls fetchPowerFlow. The power
 * flow callback always continues to loadStorage, whose success path runs aggregateBatteries or
 * setSingleBattery and then bindViews, which reads every field those steps filled. Weather guard
 * dialogs come either from the toggles or from a notification message passed in the arguments, and
 * results from the backup reserve screen reload storage. Nearly all state is kept in fields shared
 * across these steps, so the order of calls matters.
 */
package app.selrero;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.Battery;
import com.evnelio.common.models.CurrentPowerFlowResponse;
import com.evnelio.common.models.DurationLimit;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.Inverter;
import com.evnelio.common.models.Storage;
import com.evnelio.common.models.StorageInfo;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.homeautomation.activities.BackupReserveActivity;
import com.evnelio.homeautomation.activities.BatteryActivity;
import com.evnelio.homeautomation.activities.EditBatteryNameActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.adapters.BatteryAdapter;
import app.adapters.InverterAdapter;
import core.AppContextHolder;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.homeautomation.PermittedActionsCache;
import res.ColorRes;
import resources.DialogConstants;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import app.site.StorageRepository;
import app.ui.FcmNotifications;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import api.HomeAutomationClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StorageFragment extends Fragment {
    /**
     * Status labels translated once, when the class loads. loadStorage assigns them to
     * powerStatus, and updateBatteryImage and bindViews compare the status text against the same
     * Charging key.
     */
    private static final String powerSavingModeLabel = TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve_Power_Saving_Mode__MAX_50");
    private static final String dischargingLabel = TranslationManager.getInstance().translate("API_StorEdge_DisCharging__MAX_20");
    private static final String chargingLabel = TranslationManager.getInstance().translate("API_StorEdge_Charging__MAX_20");

    static {
        // Requests the Idle translation when the class loads; the returned string is not kept, and
        // bindViews translates the same key again when it compares the status text.
        TranslationManager.getInstance().translate("API_StorEdge_Idle__MAX_10");
    }

    /**
     * Sent as the "Duration time" extra from both backup reserve rows; it is always 0.
     */
    public static final Integer durationTime = 0;

    private AnimationDrawable backupModeIcon;
    private StorageInfo storageInfo;
    /**
     * Built from the application context held by AppContextHolder, so it does not need the
     * fragment to be attached; the weather guard and backup reserve click events are logged
     * through it.
     */
    private FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
    /**
     * Filled by loadPermissions from the permitted-actions cache. loadStorage combines each one
     * with the matching flag from the storage info.
     */
    private boolean canManageBackupReserve, canViewBackupReserve, canManageUpToX;

    private RecyclerView batteryList;
    private InverterAdapter batteryAdapter;
    private ImageView rightIcon, statusIcon, leftIcon, batteryImage;
    private LinearLayout batteryNameRow, backupReserveSection, resetSection,
            batteryDetailsSection, inverterDetailsSection, partialDataSection, weatherGuardSection, weatherGuardSectionSecondary,
            weatherGuardRow, weatherGuardRowSecondary, secondarySection, backupSection, backupReserveRow, backupReserveRowSecondary;
    private TextView batteryNameText, percentText, percentLabel, percentValueText, serialNumberText, manufacturerText,
            modelText, capacityText, portiaSnText, nameLabel, serialNumberLabel, manufacturerLabel, modelLabel, capacityLabel,
            connectedInverterLabel, backupReserveLabel, backupReserveSettingLabel,powerText,powerStatusText, weatherGuardStatusText,
            partialDataText,estimatedTimeText,backupSettingsTitle,weatherGuardTitle,weatherGuardTitleSecondary,weatherGuardBody,
            weatherGuardBodySecondary,backupSettingsLabel,batteriesDetailsLabel,batteryDetailsLabel,resetSettingText,resetSettingTextSecondary;
    private View rootView;
    private View weatherGuardContainer;
    private View batteryBackupContainer;
    /**
     * Set only by setSingleBattery. bindBatteryDetails, the name row click and result code 11 read
     * it, so those paths rely on the single-battery case having run.
     */
    private Battery selectedBattery;
    private ToggleButton weatherGuardToggle,weatherGuardToggleSecondary;

    /**
     * Status flags filled by loadStorage, aggregateBatteries and setSingleBattery and read by
     * bindViews. loadStorage does not reset partialData, noCommunication or powerSavingMode, so a
     * flag keeps its earlier value unless the current path assigns it.
     */
    private boolean powerSavingMode = false, houseBackup = false, backupReserveVisible = false, weatherGuardAvailable = false,
            weatherGuardEnabled = false, weatherGuardActive = false, canEditBackupReserve = false, canManageUpToLimit = false,
            partialData = false, noCommunication = false, hasTimeLeft = false;
    /**
     * batteryCount is the size of the flat battery list, while totalBatteryCount and
     * activeBatteryCount are counted over the batteries grouped under inverters.
     */
    private int batteryCount = 0, activeBatteryCount = 0, totalBatteryCount = 0,
            batteryLevelImageIndex = 0,chargePercent = 0,backupMinSoe = 0, matchedBatteryCount = 0, batteryBackupReserveLimit = 0,
            timeLeftHours = 0, timeLeftMinutes = 0;
    /**
     * The four energy sums are reset to 0 at the start of each loadStorage and then added to. The
     * battery paths use +=, so without the reset a second load would double them.
     */
    private float backupReserveValue = 0, previousBackupReserve = 0, remainingEnergy = 0, fullPackEnergy = 0, chargeEnergy = 0, dischargeEnergy = 0;
    /**
     * Expiration of the user's reserve command in seconds, which formatTimestamp multiplies by
     * 1000. A value of 0 makes bindViews hide the reset-to-previous details.
     */
    private long reserveExpiration = 0;
    /**
     * powerKilowatts holds a decimal string that bindViews parses with Double.parseDouble.
     * weatherGuardState holds the "ENABLED" or "DISABLED" value that is sent to the server.
     */
    private String powerKilowatts, powerStatus = "", weatherGuardState = "DISABLED";
    /**
     * lastCommunicationTime is in milliseconds, because formatLastCommunication passes it straight
     * to new Date.
     */
    private Long siteId, lastCommunicationTime = 0L;
    /**
     * Read from the "remote_message" argument. When it is non-null, onActivityCreated uses it to
     * pick a weather guard dialog.
     */
    private RemoteMessage remoteMessage;
    private Storage storage;
    private List<Battery> batteries = new ArrayList<>();
    private List<Inverter> inverters = new ArrayList<>();
    /**
     * One dialog slot shared by both toggles. Each branch dismisses a dialog that is showing
     * before it builds a new one, so at most one toggle dialog stays open.
     */
    private Dialog weatherGuardDialog;
    private FrameLayout loadingView, errorView;
    /**
     * Replaced by each fetchPowerFlow, so it only refers to the most recent request.
     */
    private Call<CurrentPowerFlowResponse> powerFlowCall;
    private DurationLimit durationLimit;


    /**
     * Passed to the InverterAdapter. It finds the inverter that the clicked battery is attached to
     * and opens BatteryActivity with that battery's details and the inverter's communication data.
     */
    private BatteryAdapter.OnBatteryClickListener batteryClickListener = new BatteryAdapter.OnBatteryClickListener() {
        @Override
        public void onBatteryClicked(Battery battery, int batteryPosition) {
            Intent intent = new Intent(getActivity(), BatteryActivity.class);
            intent.putExtra("site_id",siteId);
            // A null PortiaSN becomes "", so it can only match an inverter whose serial number is
            // "".
            String portiaSn = battery.getPortiaSN() != null ? battery.getPortiaSN() : "";
            // Starts as an inverter with an empty serial that holds the whole battery list. The
            // loop replaces it with a copy of a matching inverter, and because it does not break,
            // the last match wins.
            Inverter foundInverter = new Inverter("", batteries);
            for(Inverter inverter : inverters){
                if(portiaSn.equals(inverter.getSerialNumber())){
                    foundInverter = new Inverter(inverter);
                }
            }
            // For each battery in the full list whose PortiaSN equals the found inverter's serial,
            // the clicked battery is added, so the list length equals the number of matches.
            List<Battery> foundBatteries = new ArrayList<>();
            for(Battery matchedBattery : batteries){
                if(matchedBattery.getPortiaSN().equals(foundInverter.getSerialNumber())) {
                    foundBatteries.add(battery);
                }
            }
            foundInverter.setBatteries(foundBatteries);
            // batteryPosition must be smaller than the number of matches, or get throws
            // IndexOutOfBoundsException.
            intent.putExtra("battery",foundInverter.getBatteries().get(batteryPosition));
            // The "inverter" extra carries only the inverter's last communication time, not the
            // inverter object.
            intent.putExtra("inverter",foundInverter.getLastCommunicationTime());
            intent.putExtra("communication with inverter",foundInverter.getCommunicationStatus());
            intent.putExtra("communication with battery",battery.getCommunicationStatus());
            startActivity(intent);
        }
    };

    /**
     * Power flow comes first because loadStorage reads houseBackup and the time left from it. Every
     * outcome continues to loadStorage.
     */
    private Callback<CurrentPowerFlowResponse> storageCallback = new Callback<CurrentPowerFlowResponse>() {
        // houseBackup and the time left keep their values from the previous load, because only
        // onResponse sets them.
        @Override
        public void onFailure(Call<CurrentPowerFlowResponse> call, Throwable t) {
            if(!call.isCanceled()) {
                SessionCookieStore.getInstance().hasSessionCookie();
            }
            Log.d("storageFragment", "onFailure - getStorEdge");
            loadStorage();
        }

        @Override
        public void onResponse(Call<CurrentPowerFlowResponse> call, Response<CurrentPowerFlowResponse> response) {
            // An unsuccessful response skips this block entirely, and a successful one with a
            // missing body, power flow or storage element only logs its code. In both cases
            // houseBackup and the time left keep their earlier values.
            if (response.isSuccessful()) {
                if(response.body() != null && response.body().getSiteCurrentPowerFlow() != null && response.body().getSiteCurrentPowerFlow().getStorageElement() != null){
                    houseBackup = response.body().getSiteCurrentPowerFlow().getStorageElement().getHouseBackup();
                    // The time left is split as minutes: 135 gives 2 hours and 15 minutes, which
                    // updateBackupModeView shows as "~2:15 Hr.". A negative value leaves
                    // hasTimeLeft and the earlier numbers unchanged.
                    if(response.body().getSiteCurrentPowerFlow().getStorageElement().getTimeLeft() >= 0){
                        hasTimeLeft = true;
                        timeLeftHours = response.body().getSiteCurrentPowerFlow().getStorageElement().getTimeLeft() / 60;
                        timeLeftMinutes = response.body().getSiteCurrentPowerFlow().getStorageElement().getTimeLeft() % 60;
                    }
                } else {
                    FileLogger.logDebug("unSuccessful: " + response.code());
                }
            }
            Log.d("storageFragment", "onResponse - getStorEdge");
            loadStorage();
        }
    };

    /**
     * Starts the chain power flow, then storage, then binding. It is called on create, on resume
     * and after a successful weather guard request; the second argument is passed as null.
     */
    private void fetchPowerFlow(){
        powerFlowCall = MainApiClient.getInstance().getSiteJsonDataService().getCurrentPowerFlow(siteId,null);
        CallEnqueuer.enqueue(powerFlowCall,storageCallback);
    }

    /**
     * Called only when canManageUpToLimit is true, after bindViews. The limit it stores is read
     * only when a backup reserve row is clicked, where it is sent as "BatteryBackupReserveLimit".
     */
    private void fetchDurationLimit() {
        loadingView.setVisibility(View.VISIBLE);
        Call<DurationLimit> jsonObject = HomeAutomationApiClient.getInstance3().getApiService().getDurationLimit();
        CallEnqueuer.enqueue(jsonObject,
                new Callback<DurationLimit>() {
                    @Override
                    public void onResponse(Call<DurationLimit> call, Response<DurationLimit> response) {
                        // Either outcome hides the loading view. On failure the limit keeps its
                        // previous value, 0 at first.
                        loadingView.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            durationLimit = response.body();
                            // An unsuccessful response leaves the limit at its previous value.
                            batteryBackupReserveLimit = durationLimit.getBackupReserveControlUpToLimit();

                        }
                    }

                    @Override
                    public void onFailure(Call<DurationLimit> call, Throwable t) {
                        FileLogger.logDebug(t.getMessage());
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Formats an expiration given in seconds. The pattern has the full weekday, short month, day,
     * time and year, and uses 24-hour or 12-hour time with AM/PM to match the device setting, in
     * the locale from LocaleProvider.
     */
    private String formatTimestamp(long timestamp) {
        String pattern;
        // The timestamp is in seconds, and multiplying the long by 1000 gives the milliseconds
        // that Date expects.
        Date date = new Date(timestamp * 1000);
        Locale locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        boolean is24HourFormat = DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());
        if (is24HourFormat) {
            pattern = "EEEE, MMM dd, HH:mm, yyyy";
        } else {
            pattern = "EEEE, MMM dd, hh:mm a, yyyy";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern,locale);
        return dateFormat.format(date);
    }

    /**
     * Loads storage from the repository and turns it into the fields that bindViews reads. The
     * sums and the matched count are cleared first because the battery paths add onto them, and
     * loadStorage runs again after the power flow callback and after result code 12.
     */
    private void loadStorage() {
        remainingEnergy = 0;
        chargeEnergy = 0;
        fullPackEnergy = 0;
        dischargeEnergy = 0;
        matchedBatteryCount = 0;
        // Hidden again on success with storage info or on failure; it stays visible when the info
        // is missing but batteries from an earlier load exist.
        loadingView.setVisibility(View.VISIBLE);
        StorageRepository.getInstance().fetchStorage(new StorageRepository.StorageCallback() {
            @Override
            public void onSuccess() {
                storage = StorageRepository.getInstance().getStorage();
                if(storage.getStorageInfo() != null){
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    storageInfo = storage.getStorageInfo();
                    // A missing minimum SOE counts as 0. The reserve is the user's value raised to
                    // at least the minimum: user 10 and minimum 20 gives 20, user 35 gives 35, and
                    // no user value gives 20.
                    backupMinSoe = storageInfo.getBackupMinSOE() != null ? storageInfo.getBackupMinSOE(): 0;
                    backupReserveValue = storageInfo.getUserBackupReserveValue() != null ? Math.max(storageInfo.getUserBackupReserveValue(), backupMinSoe): backupMinSoe;
                    // This field and the ones below are only overwritten when the server sends
                    // them; a null keeps the value from the previous load.
                    if(storageInfo.getUserBackupReserveCommandExpiration() != null){
                        reserveExpiration = storageInfo.getUserBackupReserveCommandExpiration();
                    }
                    if(storageInfo.getPreviousBackupReserve() != null){
                        previousBackupReserve = storageInfo.getPreviousBackupReserve();
                    }
                    if(storageInfo.getWeatherGuardServiceStatus() != null){
                        // True only for "AVAILABLE". bindViews can still force it to false for the
                        // package name or a restricted locale.
                        weatherGuardAvailable = storageInfo.getWeatherGuardServiceStatus().equals("AVAILABLE");
                    }
                    if(storageInfo.getWeatherGuardServiceConfiguration() != null){
                        // Any configuration other than "DISABLED" counts as enabled, and this sets
                        // the starting state of both toggles.
                        weatherGuardEnabled = !storageInfo.getWeatherGuardServiceConfiguration().equals("DISABLED");
                    }
                    if(storageInfo.getChargingInitiator() != null){
                        // Weather guard counts as active when charging was started by anything
                        // other than "MOBILE". This drives the status icon, the reset wording and
                        // the confirmation when turning the toggle off.
                        weatherGuardActive = !storageInfo.getChargingInitiator().equals("MOBILE");
                    }
                    batteries = StorageRepository.getInstance().getBatteries();
                    inverters = StorageRepository.getInstance().getInvertersWithBatteries();
                    batteryCount = batteries.size();
                    // Each flag needs both the server's view or edit flag and the user's
                    // permission. canManageUpToX is cleared when full manage is allowed, so
                    // canEditBackupReserve and canManageUpToLimit are never both true.
                    backupReserveVisible = storageInfo.getBackupReserveView() != null && storageInfo.getBackupReserveView() && canViewBackupReserve;
                    canEditBackupReserve = storageInfo.getBackupReserveEdit() != null && storageInfo.getBackupReserveEdit() && canManageBackupReserve;
                    canManageUpToLimit = storageInfo.getBackupReserveEdit() != null && storageInfo.getBackupReserveEdit() && canManageUpToX;
                    // Starts from the first battery's time; aggregateBatteries may replace it with
                    // a later time from a battery that is not communicating.
                    lastCommunicationTime = batteries.size() > 0? batteries.get(0).getLastCommunicationTime(): lastCommunicationTime;
                    FirebaseAnalytics.getInstance(getContext()).setUserProperty("Has_Backup_Reserve", backupReserveVisible ? "True" : "False");

                    // Exactly one battery takes the single path, which reads the first battery.
                    if (batteryCount != 1) {
                        aggregateBatteries();
                    } else {
                        setSingleBattery();
                    }

                    // Site-level totals replace the summed battery energies only when both are
                    // present and the house is not on backup. In backup mode the sums from the
                    // battery paths are used.
                    if (storageInfo.getStorageFullPackEnergy() != null && storageInfo.getStorageRemainingEnergy() != null && !houseBackup) {
                        remainingEnergy = storageInfo.getStorageRemainingEnergy();
                        fullPackEnergy = storageInfo.getStorageFullPackEnergy();
                    }

                    // Picks the image step by rounding the fill down to tens and adding one step:
                    // 7.3 of 10 gives 73, then 7, then 70 + 10 = 80. A full pack gives 110, which
                    // the cap turns into 100. With both values 0 the ratio is NaN, which casts to
                    // 0, so the index becomes 10.
                    batteryLevelImageIndex = Math.min(((int) ((((double)remainingEnergy/ (double)fullPackEnergy)* 100) / 10)) * 10 + 10, 100);
                    // 7.3 of 10 rounds to 73. When both values are 0, Math.round of NaN gives 0.
                    chargePercent = (int)Math.round((double)remainingEnergy / (double)fullPackEnergy * 100);
                    // Power saving mode wins. Otherwise the sign of charge plus discharge chooses
                    // the label: +1500 gives Charging, -2500 Discharging and 0 an empty status.
                    powerStatus = powerSavingMode ? powerSavingModeLabel : ((chargeEnergy+dischargeEnergy) == 0 ? "" : ((chargeEnergy+dischargeEnergy) > 0) ? chargingLabel : dischargingLabel);
                    // For example, 1500 + -4000 gives -2.5 kW, and abs makes the string "2.5".
                    powerKilowatts = String.valueOf(Math.abs((chargeEnergy + dischargeEnergy)/1000.0));
                    // When the storage reports its own power, it replaces both the kW value and
                    // the status, including the power saving label: -3200 gives "3.2" and
                    // Discharging, and 0 gives an empty status.
                    if(storageInfo.getStoragePower() != null) {
                        powerKilowatts = String.valueOf(Math.abs(storageInfo.getStoragePower().floatValue()/1000.0));
                        if(storageInfo.getStoragePower() > 0) {
                            powerStatus = chargingLabel;
                        } else if(storageInfo.getStoragePower() < 0) {
                            powerStatus = dischargingLabel;
                        }
                        else {
                            powerStatus = "";
                        }
                    }

                    // Runs after all derived fields are set, because bindViews reads them. Each
                    // load looks up the views again and attaches new listeners.
                    bindViews(rootView);

                    if(canManageUpToLimit) {
                        fetchDurationLimit();
                    }
                } else {
                    // The battery list here is the one from an earlier load, because it is only
                    // refreshed when the info is present. With no batteries an error is shown;
                    // otherwise the loading view covers the screen from before.
                    if(batteries.size() == 0) {
                        errorView.setVisibility(View.VISIBLE);
                        ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), 1,false);
                    } else {
                        errorView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onFailure() {
                // Only the loading view is hidden; the error view and the earlier content stay as
                // they were.
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The category key is removed from the returned data map before a dialog is chosen. Categories
     * other than the two listed show nothing.
     */
    private void handleNotificationCategory() {
        String category = remoteMessage.getData().get("category");
        if (category != null) {
            remoteMessage.getData().remove("category");
            switch (category) {
                case "302e86db-7605-4c0f-a2d4-6dcca8531aaf":
                    showWeatherGuardAlertDialog();
                    break;
                case "ad18f8c0-660d-4ac2-b4c2-c9e82fa44f20":
                    showWeatherGuardActivationDialog();
                    break;
            }
        }
    }

    /**
     * Tells the user weather guard has been activated and offers to cancel it. All four message
     * keys must be present, or no dialog appears. The local siteId is the message's string and
     * hides the field.
     */
    private void showWeatherGuardActivationDialog() {
        final String siteId = remoteMessage.getData().get("siteId");
        final String alertId = remoteMessage.getData().get("alertId");
        final String alertSource = remoteMessage.getData().get("alertSource");
        final String alertDescription = remoteMessage.getData().get("alertDescription");

        if (siteId == null || alertId == null || alertSource == null || alertDescription == null) {
            return;
        }

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.dialogWeatherGuardAlert);
        dialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;

        ImageView icon = (ImageView) dialog.findViewById(IdRes.dialogIcon);
        TextView title = (TextView) dialog.findViewById(IdRes.dialogTitle);
        TextView alertMessage = (TextView) dialog.findViewById(IdRes.dialogMessage);
        Button positiveButton = (Button) dialog.findViewById(IdRes.dialogPositiveButton);
        Button negativeButton = (Button) dialog.findViewById(IdRes.dialogNegativeButton);

        title.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Activation_Title__MAX_100"));
        // The alert description from the message is inserted into the translated body.
        alertMessage.setText(TranslationManager.getInstance().format("API_StorEdge_Weather_Guard_Dialog_Activation_Body__MAX_200", alertDescription));
        icon.setImageResource(DrawableRes.weatherGuardDialogIcon);
        positiveButton.setText(TranslationManager.getInstance().translate("API_OK"));
        negativeButton.setText("Cancel Activation");


        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // siteId is parsed with Long.valueOf, which throws NumberFormatException when the
                // message value is not a whole number. The call is enqueued directly rather than
                // through CallEnqueuer.
                final Call<HAValidationResult> call = HomeAutomationClient.getInstance2().getWeatherGuardApi().cancelWeatherGuardActivation(
                        Long.valueOf(siteId),
                        alertId,
                        alertSource);
                call.enqueue(new Callback<HAValidationResult>() {
                    @Override
                    public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Cancel_Activation_Success_Message__MAX_100"), Toast.LENGTH_SHORT).show();
                            // A successful cancel reloads the power flow, which then reloads
                            // storage and rebinds the screen.
                            fetchPowerFlow();
                            Log.d("getBackupMode", "handleWeatherGuardActivatedNotification");
                        } else {
                            Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Cancel_Activation_Error_Message__MAX_100"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<HAValidationResult> call, Throwable t) {
                        Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Cancel_Activation_Error_Message__MAX_100"), Toast.LENGTH_SHORT).show();
                    }
                });
                // The dialog closes and the event is logged right after the request is queued,
                // without waiting for the response.
                dialog.dismiss();
                Bundle params = new Bundle();
                params.putString("action","Dialog");
                analytics.logEvent("Weather_Guard_Cancel_Activation",params);
            }
        });

        dialog.show();
    }

    /**
     * Asks the user whether to activate weather guard for an alert, using the title and body that
     * the message carries. Only the site, alert id and source are required; missing title or body
     * keys are passed to localizeWithParams as they are.
     */
    private void showWeatherGuardAlertDialog() {
        final String siteId = remoteMessage.getData().get("siteId");
        final String alertId = remoteMessage.getData().get("alertId");
        final String alertSource = remoteMessage.getData().get("alertSource");
        final String title = remoteMessage.getData().get("title");
        final String body = remoteMessage.getData().get("body");
        final String titleParams = remoteMessage.getData().get("titleParams");
        final String bodyParams = remoteMessage.getData().get("bodyParams");

        // Both texts are built before the null check, so they are computed even when no dialog
        // ends up showing.
        final String alertTitle = FcmNotifications.localizeWithParams(title, titleParams);
        final String alertBody = FcmNotifications.localizeWithParams(body, bodyParams);

        if (siteId == null || alertId == null || alertSource == null) {
            return;
        }

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.dialogWeatherGuardAlert);
        dialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;

        ImageView icon = (ImageView) dialog.findViewById(IdRes.dialogIcon);
        TextView dialogTitle = (TextView) dialog.findViewById(IdRes.dialogTitle);
        TextView alertMessage = (TextView) dialog.findViewById(IdRes.dialogMessage);
        Button positiveButton = (Button) dialog.findViewById(IdRes.dialogPositiveButton);
        Button negativeButton = (Button) dialog.findViewById(IdRes.dialogNegativeButton);

        dialogTitle.setText(alertTitle);
        alertMessage.setText(alertBody);
        icon.setImageResource(DrawableRes.weatherGuardDialogIcon);
        positiveButton.setText("Activate");
        negativeButton.setText("Don't activate");

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activation uses the same site, alert id and source as the cancel call, and a
                // success reloads the screen through fetchPowerFlow.
                final Call<HAValidationResult> call = HomeAutomationClient.getInstance2().getWeatherGuardApi().activateWeatherGuard(
                        Long.valueOf(siteId),
                        alertId,
                        alertSource);
                call.enqueue(new Callback<HAValidationResult>() {
                    @Override
                    public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(getContext(), "Weather guard was activated", Toast.LENGTH_SHORT).show();
                            fetchPowerFlow();
                            Log.d("getBackupMode", "handleWeatherGuardSelectActionNotification");
                        } else {
                            Toast.makeText(getContext(), "Error while trying to activate weather guard", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<HAValidationResult> call, Throwable t) {
                        Toast.makeText(getContext(), "Error while trying to activate weather guard", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining sends a cancel request, and both its response and its failure are
                // ignored, so the user sees no feedback.
                final Call<HAValidationResult> call = HomeAutomationClient.getInstance2().getWeatherGuardApi().cancelWeatherGuardActivation(
                        Long.valueOf(siteId),
                        alertId,
                        alertSource);
                call.enqueue(new Callback<HAValidationResult>() {
                    @Override
                    public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                    }

                    @Override
                    public void onFailure(Call<HAValidationResult> call, Throwable t) {
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Looks up the views from v, sets visibility and text from the fields that loadStorage filled,
     * then applies the state overrides in a fixed order. Backup mode, idle, power saving, no
     * communication, partial data and weather guard each overwrite the status text, icon or image
     * set before them, so moving a step changes what is shown. It also attaches the row and toggle
     * listeners.
     */
    private void bindViews(View v) {
        // A new adapter is created on every bind. setInverters then hands it the same list again
        // and notifies it.
        batteryAdapter = new InverterAdapter(inverters, batteryClickListener);
        setInverters(inverters);
        batteryList = v.findViewById(IdRes.batteryList);
        batteryList.setAdapter(batteryAdapter);
        percentText = v.findViewById(IdRes.percentText);
        powerStatusText = v.findViewById(IdRes.powerStatusText);
        powerText = v.findViewById(IdRes.powerText);
        weatherGuardStatusText = v.findViewById(IdRes.weatherGuardStatusText);
        batteryImage = v.findViewById(IdRes.batteryImage);
        statusIcon = v.findViewById(IdRes.statusIcon);
        rightIcon = v.findViewById(IdRes.rightIcon);
        leftIcon = v.findViewById(IdRes.leftIcon);
        weatherGuardContainer = v.findViewById(IdRes.weatherGuardContainer);
        batteryList.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        batteryNameRow = v.findViewById(IdRes.batteryNameRow);
        batteryNameText = v.findViewById(IdRes.batteryNameText);
        nameLabel = v.findViewById(IdRes.nameLabel);
        serialNumberLabel = v.findViewById(IdRes.serialNumberLabel);
        manufacturerLabel = v.findViewById(IdRes.manufacturerLabel);
        modelLabel = v.findViewById(IdRes.modelLabel);
        capacityLabel = v.findViewById(IdRes.capacityLabel);
        connectedInverterLabel = v.findViewById(IdRes.connectedInverterLabel);
        backupReserveSection = v.findViewById(IdRes.backupReserveSection);
        backupReserveRow = v.findViewById(IdRes.backupReserveRow);
        backupReserveRowSecondary = v.findViewById(IdRes.backupReserveRow1);
        percentLabel = v.findViewById(IdRes.percentLabel);
        percentValueText = v.findViewById(IdRes.percentValueText);
        backupReserveLabel = v.findViewById(IdRes.backupReserveLabel);
        backupReserveSettingLabel = v.findViewById(IdRes.backupReserveSettingLabel);
        serialNumberText = v.findViewById(IdRes.serialNumberText);
        manufacturerText = v.findViewById(IdRes.manufacturerText);
        modelText = v.findViewById(IdRes.modelText);
        capacityText = v.findViewById(IdRes.capacityText);
        portiaSnText = v.findViewById(IdRes.portiaSnText);

        secondarySection = v.findViewById(IdRes.secondarySection);
        backupSection = v.findViewById(IdRes.backupSection);
        batteryDetailsSection = v.findViewById(IdRes.batteryDetailsSection);

        resetSettingText = v.findViewById(IdRes.resetSettingText);
        resetSection = v.findViewById(IdRes.resetSection);

        backupSettingsLabel = v.findViewById(IdRes.backupSettingsLabel);
        backupSettingsTitle = v.findViewById(IdRes.backupSettingsTitle);
        batteryDetailsLabel = v.findViewById(IdRes.batteryDetailsLabel);
        batteriesDetailsLabel = v.findViewById(IdRes.batteriesDetailsLabel);

        weatherGuardSection = v.findViewById(IdRes.weatherGuardSection);
        weatherGuardSectionSecondary = v.findViewById(IdRes.weatherGuardSection1);
        weatherGuardRow = v.findViewById(IdRes.weatherGuardRow);
        weatherGuardRowSecondary = v.findViewById(IdRes.weatherGuardRow1);
        weatherGuardToggle = v.findViewById(IdRes.weatherGuardToggle);
        weatherGuardToggleSecondary = v.findViewById(IdRes.weatherGuardToggle1);
        resetSettingTextSecondary = v.findViewById(IdRes.resetSettingText1);

        batteryBackupContainer = v.findViewById(IdRes.batteryBackupContainer);
        partialDataSection = v.findViewById(IdRes.partialDataSection);
        partialDataText = v.findViewById(IdRes.partialDataText);
        // lockIcon is declared further down in the class; updateBatteryLayout hides it for a
        // single battery.
        lockIcon = v.findViewById(IdRes.lockIcon);

        estimatedTimeText = v.findViewById(IdRes.estimatedTimeText);

        weatherGuardTitle = v.findViewById(IdRes.weatherGuardTitle);
        weatherGuardTitleSecondary = v.findViewById(IdRes.weatherGuardTitle1);
        weatherGuardBody = v.findViewById(IdRes.weatherGuardBody);
        weatherGuardBodySecondary = v.findViewById(IdRes.weatherGuardBody1);

        // Weather guard is hidden unless the app's package name equals the one given here and the
        // locale is not restricted. Forcing the flag false here also skips attaching the toggle
        // listeners below.
        if (!AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner") || LocaleProvider.getInstance().isRestrictedLocale(getContext())) {
            weatherGuardAvailable = false;
        }
        backupSection.setVisibility(backupReserveVisible ? View.VISIBLE : View.GONE);
        partialDataSection.setVisibility(partialData ? View.VISIBLE : View.GONE);
        backupReserveSection.setVisibility(backupReserveVisible ? View.VISIBLE : View.GONE);
        weatherGuardRow.setVisibility(weatherGuardAvailable ? View.VISIBLE : View.GONE);
        weatherGuardRowSecondary.setVisibility(weatherGuardAvailable ? View.VISIBLE : View.GONE);
        // The section also holds the backup reserve row, so it shows when either feature is
        // available.
        weatherGuardSection.setVisibility(backupReserveVisible || weatherGuardAvailable ? View.VISIBLE : View.GONE);
        weatherGuardSectionSecondary.setVisibility(backupReserveVisible || weatherGuardAvailable ? View.VISIBLE : View.GONE);

        nameLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Name__MAX_10"));
        serialNumberLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Serial_Number__MAX_30"));
        manufacturerLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Manufacturer__MAX_20"));
        modelLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Model__MAX_10"));
        capacityLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Nameplate_Capacity__MAX_50"));
        connectedInverterLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Connected_Inverter__MAX_50"));
        // chargePercent was rounded in loadStorage, for example 73 gives "73%".
        percentText.setText(chargePercent + "%");
        powerStatusText.setText(powerStatus);
        backupReserveLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve__MAX_20"));
        backupReserveSettingLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve__MAX_20"));
        weatherGuardTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Toggle_Title__MAX_30"));
        weatherGuardTitleSecondary.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Toggle_Title__MAX_30"));
        weatherGuardBody.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Toggle_Body__MAX_200"));
        weatherGuardBodySecondary.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Toggle_Body__MAX_200"));
        backupSettingsLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Settings__MAX_30"));
        backupSettingsTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Settings__MAX_30"));
        batteryDetailsLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Battery_Details__MAX_30"));
        batteriesDetailsLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Batteries_Details__MAX_30"));
        batteryDetailsLabel.setVisibility(weatherGuardAvailable || backupReserveVisible ? View.VISIBLE : View.GONE);
        batteriesDetailsLabel.setVisibility(weatherGuardAvailable || backupReserveVisible ? View.VISIBLE : View.GONE);

        // The kW text comes from powerKilowatts, set in loadStorage; for example, "2.5" gives
        // "2.5 kW".
        double kilowatts = Double.parseDouble(powerKilowatts);
        // "##.##" keeps at most two decimals and drops trailing zeros, so 2.50 gives "2.5" and
        // 3.456 gives "3.46".
        DecimalFormat df = new DecimalFormat("##.##");
        String kw = df.format(Math.abs(kilowatts));
        powerText.setText(kw + " kW");

        // An Idle or empty status hides both texts with INVISIBLE, which keeps their space. The
        // power saving and no communication steps below make them visible again.
        if(powerStatusText.getText().equals(TranslationManager.getInstance().translate("API_StorEdge_Idle__MAX_10")) || powerStatusText.getText().equals("")) {
            powerText.setVisibility(View.INVISIBLE);
            powerStatusText.setVisibility(View.INVISIBLE);
        }

        // One battery binds the single-battery details, which need selectedBattery from
        // setSingleBattery. Zero, or three or more, keep the default status icon.
        if(batteryCount == 1) {
            bindBatteryDetails();
        } else if (batteryCount == 2) {
            // Both status texts above are already set, so updateBatteryImage inside
            // updateBatteryLayout reads the charging status before the later overrides change it.
            statusIcon.setImageResource(DrawableRes.twoBatteriesStatusIcon);
        }

        // Rounded for display, for example 20.6 gives "21%".
        int reserve = Math.round(backupReserveValue);
        int previousReserve = Math.round(previousBackupReserve);
        percentValueText.setText(reserve + "%");

        // A zero expiration means no temporary reserve command. The single-battery layout then
        // hides its details section, and the multi-battery layout hides its reset section; a
        // non-zero expiration shows them.
        if(reserveExpiration == 0){
            if(batteryCount == 1){
                batteryDetailsSection.setVisibility(View.GONE);
                backupSection.setPadding(0,0,0,30);
            } else {
                resetSection.setVisibility(View.GONE);
                backupReserveSection.setPadding(0,0,0,60);
            }
        } else {
            if(batteryCount == 1){
                batteryDetailsSection.setVisibility(View.VISIBLE);
                backupSection.setVisibility(View.VISIBLE);
            } else {
                resetSection.setVisibility(View.VISIBLE);
                backupReserveSection.setVisibility(View.VISIBLE);
            }
        }

        // The reset text names the previous reserve and the expiry time. When weather guard is
        // active it is replaced by a version without a time, and showWeatherGuardOn writes that
        // same text again.
        resetSettingText.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting__MAX_150", previousReserve + "%", formatTimestamp(reserveExpiration)));
        resetSettingTextSecondary.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting__MAX_150", previousReserve + "%", formatTimestamp(reserveExpiration)));

        if (weatherGuardActive){
            resetSettingText.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting_Weather_Guard__MAX_250", previousReserve + "%"));
            resetSettingTextSecondary.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting_Weather_Guard__MAX_250", previousReserve + "%"));
        }

        // Looked up before updateBatteryLayout, which sets its visibility.
        inverterDetailsSection = v.findViewById(IdRes.inverterDetailsSection);

        // Runs while powerStatusText still holds powerStatus, so the charging animation is chosen
        // from the computed status rather than from the override texts applied below.
        updateBatteryLayout(batteryCount, v);

        // House backup replaces the status text with the backup mode label and sets the backup
        // icon.
        if(houseBackup){
            updateBackupModeView();
        }

        // With no status, communication working and no backup, the status line is removed and the
        // image is moved down 80 px to fill the gap.
        if(powerStatus.equals("") && !noCommunication && !houseBackup) {
            powerStatusText.setVisibility(View.GONE);
            batteryImage.setPadding(0, 80, 0, 0);
        }

        if(powerSavingMode){
            showPowerSavingMode();
        }

        // showNoCommunication hides the charge and weather guard views, and the locked reserve
        // layout is applied whatever the permissions are.
        if (noCommunication) {
            showNoCommunication();
            applyBackupReserveLayout(batteryCount);
        }

        // Partial data swaps the battery image for the bat_1 variant that matches the battery
        // count.
        if (partialData){
            showPartialData(v);
        }

        // Opens the name editor with request code 11. onActivityResult applies the returned name
        // to selectedBattery, so this relies on setSingleBattery having run.
        batteryNameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditBatteryNameActivity.class);
                intent.putExtra("battery page name",batteryNameText.getText());
                intent.putExtra("site_id",siteId);
                intent.putExtra("battery",selectedBattery);
                startActivityForResult(intent, 11);
            }
        });

        // Opens the reserve editor with request code 12 and the current reserve values,
        // permissions and weather guard state. The result reloads storage.
        backupReserveRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backupReserveIntent = new Intent(getActivity(), BackupReserveActivity.class);
                backupReserveIntent.putExtra("Duration time",durationTime);
                backupReserveIntent.putExtra("previous backup reserve",previousBackupReserve);
                backupReserveIntent.putExtra("backupMinSOE", backupMinSoe);
                backupReserveIntent.putExtra("backupReserve",backupReserveValue);
                backupReserveIntent.putExtra("site_id",siteId);
                backupReserveIntent.putExtra("ManageBatteryBackupReserveUpToX", canManageUpToLimit);
                backupReserveIntent.putExtra("BatteryBackupReserveLimit", batteryBackupReserveLimit);
                backupReserveIntent.putExtra("WeatherGuard", weatherGuardActive);
                Bundle params = new Bundle();
                analytics.logEvent("Backup_Reserve_Clicked", params);
                startActivityForResult(backupReserveIntent, 12);
            }
        });

        // Carries the same extras as the primary row except "WeatherGuard".
        backupReserveRowSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent backupReserveIntent = new Intent(getActivity(), BackupReserveActivity.class);
                backupReserveIntent.putExtra("Duration time",durationTime);
                backupReserveIntent.putExtra("previous backup reserve",previousBackupReserve);
                backupReserveIntent.putExtra("backupMinSOE", backupMinSoe);
                backupReserveIntent.putExtra("backupReserve",backupReserveValue);
                backupReserveIntent.putExtra("site_id",siteId);
                backupReserveIntent.putExtra("ManageBatteryBackupReserveUpToX", canManageUpToLimit);
                backupReserveIntent.putExtra("BatteryBackupReserveLimit", batteryBackupReserveLimit);
                Bundle params = new Bundle();
                analytics.logEvent("Backup_Reserve_Clicked", params);
                startActivityForResult(backupReserveIntent, 12);
            }
        });

        // Runs after the overrides above, so the status text may by now be a backup mode or power
        // saving label. The icon stays visible only while it reads Charging or the house is on
        // backup.
        if(!powerStatusText.getText().equals(TranslationManager.getInstance().translate("API_StorEdge_Charging__MAX_20")) && !houseBackup) {
            statusIcon.setVisibility(View.INVISIBLE);
        }

        // An active weather guard shows its status and icon again, overriding the hiding just
        // above, unless communication is lost.
        if(weatherGuardActive && !noCommunication){
           showWeatherGuardOn();
        } else {
            weatherGuardStatusText.setVisibility(View.GONE);
        }

        if(weatherGuardAvailable){
            // Placeholder listeners so that setting the initial state below triggers nothing
            weatherGuardToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            weatherGuardToggleSecondary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            // Both toggles start from the server configuration, with checked and selected kept
            // equal.
            weatherGuardToggle.setChecked(weatherGuardEnabled);
            weatherGuardToggle.setSelected(weatherGuardEnabled);

            weatherGuardToggleSecondary.setChecked(weatherGuardEnabled);
            weatherGuardToggleSecondary.setSelected(weatherGuardEnabled);

            // Turning the primary toggle on sends ENABLED at once and then shows an information
            // dialog with only OK. Turning it off while weather guard is active asks first;
            // otherwise DISABLED is sent at once. setChecked with the value it already has does
            // not call this listener again.
            weatherGuardToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                            weatherGuardDialog.dismiss();

                        weatherGuardToggle.setChecked(true);
                        weatherGuardToggle.setSelected(true);
                        weatherGuardState = "ENABLED";
                        updateWeatherGuardState(weatherGuardState);

                        weatherGuardDialog = new Dialog(getContext());
                        weatherGuardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        weatherGuardDialog.setContentView(LayoutRes.dialogWeatherGuardToggle);
                        weatherGuardDialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;
                        weatherGuardDialog.setCancelable(false);

                        TextView weatherDialogTitle = weatherGuardDialog.findViewById(IdRes.toggleDialogTitle);
                        TextView weatherDialogBody = weatherGuardDialog.findViewById(IdRes.toggleDialogBody);
                        TextView weatherDialogCancel = weatherGuardDialog.findViewById(IdRes.toggleDialogCancel);
                        TextView weatherDialogYes = weatherGuardDialog.findViewById(IdRes.toggleDialogConfirm);
                        weatherDialogCancel.setAllCaps(false);
                        weatherDialogYes.setAllCaps(false);

                        weatherDialogTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_On_Title__MAX_50"));
                        weatherDialogBody.setText(UiUtils.toSpannedHtml(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_On_body__MAX_500")));
                        weatherDialogBody.setMovementMethod(LinkMovementMethod.getInstance());
                        weatherDialogBody.setLinkTextColor(getContext().getResources().getColor(ColorRes.linkColor));
                        stripLinkUnderlines(weatherDialogBody);
                        weatherDialogYes.setText(TranslationManager.getInstance().translate("API_OK"));
                        weatherDialogCancel.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Button_Enable__MAX_20"));
                        weatherDialogCancel.setVisibility(View.GONE);

                        weatherDialogYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("setWeatherToggle", weatherGuardState);
                                weatherGuardDialog.dismiss();
                            }
                        });

                        if (!weatherGuardDialog.isShowing())
                            weatherGuardDialog.show();
                        Bundle params = new Bundle();
                        params.putString("action","Toggle");
                        analytics.logEvent("Weather_Guard_Turned_On", params);
                    }
                    else {
                        // Weather guard is charging right now, so turning it off needs
                        // confirmation in a dialog that cannot be cancelled by tapping outside it.
                        if (weatherGuardActive) {

                            if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                                weatherGuardDialog.dismiss();

                            weatherGuardDialog = new Dialog(getContext());
                            weatherGuardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            weatherGuardDialog.setContentView(LayoutRes.dialogWeatherGuardToggle);
                            weatherGuardDialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;
                            weatherGuardDialog.setCancelable(false);

                            TextView weatherDialogTitle = weatherGuardDialog.findViewById(IdRes.toggleDialogTitle);
                            TextView weatherDialogBody = weatherGuardDialog.findViewById(IdRes.toggleDialogBody);
                            TextView weatherDialogCancel = weatherGuardDialog.findViewById(IdRes.toggleDialogCancel);
                            TextView weatherDialogYes = weatherGuardDialog.findViewById(IdRes.toggleDialogConfirm);
                            weatherDialogCancel.setAllCaps(false);
                            weatherDialogYes.setAllCaps(false);

                            weatherDialogTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_Off_Title__MAX_50"));
                            weatherDialogBody.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_Off_Body__MAX_200"));
                            weatherDialogCancel.setText(TranslationManager.getInstance().translate("API_Cancel"));
                            weatherDialogYes.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_Off_Button_Yes__MAX_50"));


                            weatherDialogCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    weatherGuardState = "ENABLED";
                                    // The toggle is unchecked at this point, so setChecked(true)
                                    // runs this listener again with isChecked true before the
                                    // lines below continue.
                                    weatherGuardToggle.setChecked(true);
                                    weatherGuardToggle.setSelected(true);
                                    updateWeatherGuardState(weatherGuardState);
                                    weatherGuardDialog.dismiss();
                                    Bundle params = new Bundle();
                                    params.putString("action","Cancel");
                                    analytics.logEvent("Weather_Guard_Turn_Off_While_Activated",params);
                                }
                            });

                            weatherDialogYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The user already unchecked the toggle, so this
                                    // setChecked(false) does not call the listener again.
                                    weatherGuardToggle.setChecked(false);
                                    weatherGuardToggle.setSelected(false);
                                    weatherGuardState = "DISABLED";
                                    updateWeatherGuardState(weatherGuardState);
                                    if ((weatherGuardDialog != null) && weatherGuardDialog.isShowing()) {
                                        weatherGuardDialog.dismiss();
                                    }
                                    Bundle params = new Bundle();
                                    params.putString("action","Yes");
                                    analytics.logEvent("Weather_Guard_Turn_Off_While_Activated",params);
                                }
                            });

                            if (!weatherGuardDialog.isShowing()) {
                                weatherGuardDialog.show();
                            }
                        } else {
                            // Nothing is charging for weather guard, so it is turned off at once
                            // and any open dialog is closed.
                            weatherGuardToggle.setChecked(false);
                            weatherGuardToggle.setSelected(false);
                            weatherGuardState = "DISABLED";
                            updateWeatherGuardState(weatherGuardState);
                            if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                                weatherGuardDialog.dismiss();
                            Bundle params = new Bundle();
                            analytics.logEvent("Weather_Guard_Turned_Off", params);
                        }
                    }
                }
            });

            // The secondary toggle differs from the primary one when switched on: ENABLED is sent
            // and the toggle confirmed only when OK is pressed, not at the moment of the switch.
            // The off path matches the primary toggle.
            weatherGuardToggleSecondary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                            weatherGuardDialog.dismiss();

                        weatherGuardDialog = new Dialog(getContext());
                        weatherGuardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        weatherGuardDialog.setContentView(LayoutRes.dialogWeatherGuardToggle);
                        weatherGuardDialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;
                        weatherGuardDialog.setCancelable(false);

                        TextView weatherDialogTitle = weatherGuardDialog.findViewById(IdRes.toggleDialogTitle);
                        TextView weatherDialogBody = weatherGuardDialog.findViewById(IdRes.toggleDialogBody);
                        TextView weatherDialogCancel = weatherGuardDialog.findViewById(IdRes.toggleDialogCancel);
                        TextView weatherDialogYes = weatherGuardDialog.findViewById(IdRes.toggleDialogConfirm);
                        weatherDialogCancel.setAllCaps(false);
                        weatherDialogYes.setAllCaps(false);

                        weatherDialogTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_On_Title__MAX_50"));
                        weatherDialogBody.setText(UiUtils.toSpannedHtml(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_On_body__MAX_500")));
                        weatherDialogBody.setMovementMethod(LinkMovementMethod.getInstance());
                        weatherDialogBody.setLinkTextColor(getContext().getResources().getColor(ColorRes.linkColor));
                        stripLinkUnderlines(weatherDialogBody);
                        weatherDialogYes.setText(TranslationManager.getInstance().translate("API_OK"));
                        weatherDialogCancel.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Button_Enable__MAX_20"));
                        weatherDialogCancel.setVisibility(View.GONE);

                        weatherDialogYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                weatherGuardToggleSecondary.setChecked(true);
                                weatherGuardToggleSecondary.setSelected(true);
                                weatherGuardState = "ENABLED";
                                updateWeatherGuardState(weatherGuardState);
                                Log.d("setWeatherToggle", weatherGuardState);
                                weatherGuardDialog.dismiss();
                            }
                        });

                        if (!weatherGuardDialog.isShowing())
                            weatherGuardDialog.show();
                        Bundle params = new Bundle();
                        params.putString("action","Toggle");
                        analytics.logEvent("Weather_Guard_Turned_On", params);
                    }
                    else {
                        if (weatherGuardActive) {

                            if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                                weatherGuardDialog.dismiss();

                            weatherGuardDialog = new Dialog(getContext());
                            weatherGuardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            weatherGuardDialog.setContentView(LayoutRes.dialogWeatherGuardToggle);
                            weatherGuardDialog.getWindow().getAttributes().windowAnimations = DialogConstants.dialogAnimation;
                            weatherGuardDialog.setCancelable(false);

                            TextView weatherDialogTitle = weatherGuardDialog.findViewById(IdRes.toggleDialogTitle);
                            TextView weatherDialogBody = weatherGuardDialog.findViewById(IdRes.toggleDialogBody);
                            TextView weatherDialogCancel = weatherGuardDialog.findViewById(IdRes.toggleDialogCancel);
                            TextView weatherDialogYes = weatherGuardDialog.findViewById(IdRes.toggleDialogConfirm);
                            weatherDialogCancel.setAllCaps(false);
                            weatherDialogYes.setAllCaps(false);

                            weatherDialogTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_Off_Title__MAX_50"));
                            weatherDialogBody.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_Off_Body__MAX_200"));
                            weatherDialogCancel.setText(TranslationManager.getInstance().translate("API_Cancel"));
                            weatherDialogYes.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Dialog_Turn_Off_Button_Yes__MAX_50"));

                            weatherDialogCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    weatherGuardState = "ENABLED";
                                    // As in the primary listener, the toggle is unchecked here, so
                                    // setChecked(true) calls this listener again with isChecked
                                    // true.
                                    weatherGuardToggleSecondary.setChecked(true);
                                    weatherGuardToggleSecondary.setSelected(true);
                                    updateWeatherGuardState(weatherGuardState);
                                    weatherGuardDialog.dismiss();
                                    Bundle params = new Bundle();
                                    params.putString("action","Cancel");
                                    analytics.logEvent("Weather_Guard_Turn_Off_While_Activated",params);
                                }
                            });

                            weatherDialogYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    weatherGuardToggleSecondary.setChecked(false);
                                    weatherGuardToggleSecondary.setSelected(false);
                                    weatherGuardState = "DISABLED";
                                    updateWeatherGuardState(weatherGuardState);
                                    if ((weatherGuardDialog != null) && weatherGuardDialog.isShowing())
                                        weatherGuardDialog.dismiss();
                                    Bundle params = new Bundle();
                                    params.putString("action","Yes");
                                    analytics.logEvent("Weather_Guard_Turn_Off_While_Activated",params);
                                }
                            });

                            if (!weatherGuardDialog.isShowing())
                                weatherGuardDialog.show();
                        } else {
                            weatherGuardToggleSecondary.setChecked(false);
                            weatherGuardToggleSecondary.setSelected(false);
                            weatherGuardState = "DISABLED";
                            updateWeatherGuardState(weatherGuardState);
                            if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                                weatherGuardDialog.dismiss();
                            Bundle params = new Bundle();
                            analytics.logEvent("Weather_Guard_Turned_Off", params);
                        }
                    }
                }
            });
        }
    }

    /**
     * Set in bindViews and hidden for a single battery in updateBatteryLayout.
     */
    private ImageView lockIcon;

    /**
     * Reloads only when the device is online and the view exists. On first display this runs after
     * onCreateView has already called fetchPowerFlow, so two power flow requests start.
     */
    private void refreshOnResume() {
        if (!UiUtils.checkNoInternet()) {
            if (getView() != null) {
                loadingView.setVisibility(View.VISIBLE);
                fetchPowerFlow();
            }
        }
    }

    /**
     * Shows backup mode. With partial data it shows the empty image for the battery count and only
     * the label. Otherwise it adds the time estimate when known and puts powerStatus on a second
     * line.
     */
    private void updateBackupModeView() {
        if(partialData){
            // The name prefix is "" for one battery, "two_" for two and "three_" for any other
            // count, so two batteries give "drawable/two_bat_0".
            String batteryImageName = "drawable/" + (batteryCount == 1 ? "" : (batteryCount == 2 ? "two_" : "three_")) + "bat_0";
            int resId = getResources().getIdentifier(batteryImageName, null, AppContextHolder.getInstance().getContext().getPackageName());
            batteryImage.setImageResource(resId);
            powerStatusText.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve_Backup_Mode__MAX_50"));
        } else {
            if(hasTimeLeft){
                estimatedTimeText.setVisibility(View.VISIBLE);
                // "%02d" pads the minutes, so 2 hours and 5 minutes gives "~2:05 Hr.".
                String text = String.format("~%d:%02d Hr.", timeLeftHours, timeLeftMinutes);
                estimatedTimeText.setText(text);
            }
            powerStatusText.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve_Backup_Mode__MAX_50") + "\n" + powerStatus);
        }
        statusIcon.setImageResource(DrawableRes.backupModeStatusIcon);
        statusIcon.setPadding(0, 3, 0,  9);
    }

    /**
     * Called only when batteryCount is 1 and reads selectedBattery from setSingleBattery. The
     * reserve is rounded the same way as in bindViews.
     */
    private void bindBatteryDetails() {
        int reserve = Math.round(backupReserveValue);
        batteryNameText.setText(selectedBattery.getName());
        percentLabel.setText(reserve + "%");
        serialNumberText.setText(selectedBattery.getSerialNumber());
        manufacturerText.setText(selectedBattery.getManufacturer());
        modelText.setText(selectedBattery.getModel());
        // Nameplate energy divided by 1000, for example 9700 gives "9.7".
        capacityText.setText(String.valueOf(selectedBattery.getNamePlateEnergy().floatValue()/1000));
        portiaSnText.setText(selectedBattery.getPortiaSN());
    }

    /**
     * Builds the image name from the battery count prefix and the level. Two batteries at level 80
     * while charging give "two_charging_bat_animation_80", which is cast to AnimationDrawable and
     * started; otherwise the result is "two_bat_80". Partial data forces level 0 and no
     * communication forces level 1, with no communication winning because it is applied second.
     */
    private void updateBatteryImage(View v) {
        String batteryImageName = "drawable/" + (batteryCount == 1 ? "" : (batteryCount == 2 ? "two_" : "three_"));
        batteryLevelImageIndex = partialData ? 0 : batteryLevelImageIndex;
        batteryLevelImageIndex = noCommunication ? 1 : batteryLevelImageIndex;
        // Animation is used only from level 50 up and only when the status text currently reads
        // Charging.
        if(batteryLevelImageIndex>=50 && powerStatusText.getText().equals(TranslationManager.getInstance().translate("API_StorEdge_Charging__MAX_20"))) {
            String resName = batteryImageName + "charging_bat_animation_" + batteryLevelImageIndex;
            int resId = v.getResources().getIdentifier(resName, null, AppContextHolder.getInstance().getContext().getPackageName());
            batteryImage.setImageResource(resId);
            backupModeIcon = (AnimationDrawable) batteryImage.getDrawable();
            backupModeIcon.start();
        } else {
            String resName = batteryImageName + "bat_" + batteryLevelImageIndex;
            int resId = v.getResources().getIdentifier(resName, null, AppContextHolder.getInstance().getContext().getPackageName());
            batteryImage.setImageResource(resId);
        }
    }

    /**
     * Sums energies across the batteries grouped under each inverter, counts those reporting
     * ACTIVE, and keeps the latest last-communication time among the rest. From these counts it
     * sets the partial data, no communication and power saving flags.
     */
    private void aggregateBatteries(){
        activeBatteryCount = 0;
        totalBatteryCount = 0;
        for(Inverter inverter : inverters) {
            // Counts grouped batteries, which can differ from batteryCount, the size of the flat
            // list.
            totalBatteryCount += inverter.getBatteries().size();
            if(inverter.getBatteries().size() != 0 ) {
                for (Battery battery : inverter.getBatteries()) {
                    dischargeEnergy += battery.getDischargeEnergy();
                    chargeEnergy += battery.getChargeEnergy();
                    remainingEnergy += battery.getRemainingEnergy();
                    fullPackEnergy += battery.getFullPackEnergy();
                }

                for (Battery battery : inverter.getBatteries()) {

                    if (battery.getCommunicationStatus() != null && "ACTIVE".equals(battery.getCommunicationStatus())) {
                        activeBatteryCount += 1;
                    } else {
                        // Only batteries that are not active can raise the time, so the text shown
                        // next to "Since" is the latest contact of a silent battery.
                        if (battery.getLastCommunicationTime() != null && battery.getLastCommunicationTime() > lastCommunicationTime) {
                            lastCommunicationTime = battery.getLastCommunicationTime();
                        }
                    }
                }
            }
        }

        // matchedBatteryCount is reset to 0 in loadStorage. This path runs with no battery or more
        // than one, so the test holds exactly when the battery or inverter list is empty.
        if(matchedBatteryCount == (batteries.size() * inverters.size())){
            powerSavingMode = true;
        }

        // 2 active of 3 gives partial data; 0 active gives no communication, including when there
        // are no batteries at all; 3 of 3 clears both. The no communication branch leaves
        // partialData as it was.
        if(activeBatteryCount < totalBatteryCount && activeBatteryCount != 0){
            partialData = true;
            noCommunication = false;
        } else if(activeBatteryCount == 0){
            noCommunication = true;
        } else {
            partialData = false;
            noCommunication = false;
        }
    }

    /**
     * Reuses the power text for "Since" followed by the last communication time, or an empty
     * string when that time is null, and forces both texts visible after the idle check hid them.
     */
    private void showPowerSavingMode(){
        powerText.setVisibility(View.VISIBLE);
        powerStatusText.setVisibility(View.VISIBLE);
        powerStatusText.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve_Power_Saving_Mode__MAX_50"));
        String lastCommunication = formatLastCommunication(lastCommunicationTime);
        powerText.setText(!lastCommunication.equals("") ? (TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10") + " " + lastCommunication) : "");
    }
    /**
     * Takes the first battery from the repository. Only an ACTIVE battery adds its energies, so an
     * inactive one leaves the sums at 0 unless the site-level totals replace them. The battery's
     * power saving flag wins, with house backup as the fallback.
     */
    private void setSingleBattery() {
        Inverter inverter = inverters.isEmpty() ? new Inverter("") : inverters.get(0);
        totalBatteryCount = 1;
        selectedBattery = StorageRepository.getInstance().getBatteries().get(0);
        lastCommunicationTime = selectedBattery.getLastCommunicationTime();
        if (!"ACTIVE".equals(selectedBattery.getCommunicationStatus())) {
            noCommunication = true;
        } else {
            noCommunication = false;
            remainingEnergy += selectedBattery.getRemainingEnergy();
            fullPackEnergy += selectedBattery.getFullPackEnergy();
            dischargeEnergy += selectedBattery.getDischargeEnergy();
            chargeEnergy += selectedBattery.getChargeEnergy();
        }
        powerSavingMode = selectedBattery.getPowerSavingMode() != null ? selectedBattery.getPowerSavingMode() : houseBackup;
    }

    /**
     * Reads the three permissions. The limited "up to X" right is kept only when full management
     * is not allowed, so later checks see at most one of the two.
     */
    private void loadPermissions() {
        canManageBackupReserve = PermittedActionsCache.getInstance().isPermitted("ManageBatteryBackupReserve");
        canViewBackupReserve = PermittedActionsCache.getInstance().isPermitted("ViewBatteryBackupReserve");
        canManageUpToX = PermittedActionsCache.getInstance().isPermitted("ManageBatteryBackupReserveUpToX");
        canManageUpToX = canManageUpToX && !canManageBackupReserve;
    }

    /**
     * Shows the weather guard status and icon, 15 dp below the top, and writes the reset text that
     * has no expiry time.
     */
    private void showWeatherGuardOn(){
        weatherGuardStatusText.setVisibility(View.VISIBLE);
        weatherGuardStatusText.setText(TranslationManager.getInstance().translate("API_StorEdge_Weather_Guard_Status_On__MAX_50"));
        statusIcon.setImageResource(DrawableRes.weatherGuardOnIcon);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setPadding(0,(int) UiUtils.dpToPx(15, getContext()),0,0);
        resetSettingText.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting_Weather_Guard__MAX_250", Math.round(previousBackupReserve) + "%"));
        resetSettingTextSecondary.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting_Weather_Guard__MAX_250", Math.round(previousBackupReserve) + "%"));
    }

    /**
     * Sends the toggle state to the server. Neither callback changes the screen, so the toggles
     * keep whatever state was set before the call.
     */
    private void updateWeatherGuardState(String state){
        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().setWeatherGuardConfiguration(siteId, state), new Callback<Storage>() {
                    @Override
                    public void onResponse(Call<Storage> call, Response<Storage> response) {
                        response.isSuccessful();
                    }
                    @Override
                    public void onFailure(Call<Storage> call, Throwable t) {
                    }
                });
    }

    /**
     * Copies the text into a SpannableString and replaces each URLSpan with a NoUnderlineUrlSpan
     * over the same range, keeping the links clickable but not underlined. It must run after the
     * HTML body is set, because it reads the spans from the current text.
     */
    private void stripLinkUnderlines(TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
        textView.setText(spannable);
    }

    /**
     * Sets the image first, then the layout for one battery or for several. The reserve row is
     * locked when the user can neither edit nor manage up to a limit.
     */
    private void updateBatteryLayout(int batteryCount, View v) {
        updateBatteryImage(v);
        if(batteryCount == 1) {
            if(!canEditBackupReserve && !canManageUpToLimit) {
                applyBackupReserveLayout(1);
            }
            backupSection.setVisibility(backupReserveVisible ? View.VISIBLE : View.GONE);
            batteryBackupContainer.setVisibility(backupReserveVisible ? View.VISIBLE : View.GONE);
            inverterDetailsSection.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
            batteryNameRow.setEnabled(false);
        } else {
            if(!canEditBackupReserve && !canManageUpToLimit) {
                applyBackupReserveLayout(2);
            }
            batteryList.setAdapter(batteryAdapter);
            secondarySection.setVisibility(View.GONE);
            inverterDetailsSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats a time in milliseconds in the default locale, with 24-hour or 12-hour time to match
     * the device. A null input gives "", which callers use to leave out the "Since" text.
     */
    public String formatLastCommunication(Long lastCommunicationTime) {
        String pattern = "HH:mm, MMM dd, yyyy";
        boolean is24HourFormat = DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());
        if (!is24HourFormat) {
            pattern = "hh:mm a, MMM dd, yyyy";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        if (lastCommunicationTime != null) {
            Date date = new Date(lastCommunicationTime);
            return dateFormat.format(date);
        } else {
            return "";
        }
    }

    /**
     * Locks the reserve row for one battery, or the secondary row for any other count. When
     * communication works it also hides the details or reset section and adds bottom padding.
     */
    public void applyBackupReserveLayout(int batteryCount) {
        if(batteryCount == 1) {
            rightIcon.setVisibility(View.GONE);
            percentLabel.setPadding(0,0, (int)UiUtils.dpToPx(8, AppContextHolder.getInstance().getContext()), 0);
            if (!noCommunication) {
                batteryDetailsSection.setVisibility(View.GONE);
                backupSection.setPadding(0, 0, 0, 30);
            }
            backupReserveRow.setEnabled(false);
        }
        else{
            leftIcon.setVisibility(View.INVISIBLE);
            if (!noCommunication) {
                resetSection.setVisibility(View.GONE);
                backupReserveSection.setPadding(0, 0, 0, 60);
            }
            backupReserveRowSecondary.setEnabled(false);
        }
    }

    /**
     * Does nothing before an adapter exists.
     */
    public void setInverters(List<Inverter> inverters) {
        if(batteryAdapter != null) {
            batteryAdapter.setInverters(inverters);
            batteryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the count of batteries not communicating: 3 grouped with 1 active gives "(2/3 …)",
     * followed by the translated suffix, and uses the bat_1 image for the battery count.
     */
    public void showPartialData(View v){
        statusIcon.setVisibility(View.GONE);
        partialDataSection.setVisibility(View.VISIBLE);
        partialDataText.setText(TranslationManager.getInstance().translate("API_StorEdge_Batteries_Partial_Data__MAX_30") +
                " (" +
                (totalBatteryCount - activeBatteryCount) +
                "/" +
                totalBatteryCount +
                " " +
                TranslationManager.getInstance().translate("API_StorEdge_Batteries_Not_Communicating__MAX_50") +
                ")");
        String batteryImageName = "drawable/" + (batteryCount == 1 ? "" : (batteryCount == 2 ? "two_" : "three_")) + "bat_1";
        int resId = v.getResources().getIdentifier(batteryImageName, null,  AppContextHolder.getInstance().getContext().getPackageName());
        batteryImage.setImageResource(resId);
    }

    /**
     * Hides the charge, status icon and weather guard views, and shows the no communication label
     * with the last contact time.
     */
    public void showNoCommunication(){
        statusIcon.setVisibility(View.GONE);
        weatherGuardStatusText.setVisibility(View.GONE);
        percentText.setVisibility(View.GONE);
        weatherGuardContainer.setVisibility(View.GONE);
        powerText.setVisibility(View.VISIBLE);
        powerStatusText.setVisibility(View.VISIBLE);
        powerStatusText.setText(TranslationManager.getInstance().translate("API_SelreRo_Subtitle_No_Communication__MAX_50"));
        String lastCommunication = formatLastCommunication(lastCommunicationTime);
        powerText.setText(!lastCommunication.equals("") ? (TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10") + " " + lastCommunication) : "");
    }


    /**
     * Keeps URLSpan's click handling and link colour and only turns the underline off.
     */
    private class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setUnderlineText(false);
        }
    }

    /**
     * Notification dialogs are opened here, once the activity exists and the dialogs have a
     * context to use.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(remoteMessage != null) {
            handleNotificationCategory();
        }
    }

    /**
     * Results count only when data is returned. Code 11 renames the battery on screen without
     * reloading; code 12 reloads storage but not the power flow, so houseBackup keeps its previous
     * value.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch(requestCode) {
                case 11:
                    // change of battery name - change ui
                    String name = data.getStringExtra("new name");
                    selectedBattery.setName(name);
                    batteryNameText.setText(selectedBattery.getName());
                    break;

                case 12:
                    // change in backup settings - reload
                    loadingView.setVisibility(View.VISIBLE);
                    loadStorage();

                    break;
            }
        }
    }

    /**
     * Finds the loading and error views before any fetch starts, because the callbacks use them.
     * The site id comes from the arguments, where the notification message is also read, or else
     * from the saved state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragmentStorage,container,false);
        loadingView = rootView.findViewById(IdRes.loadingView);
        errorView = rootView.findViewById(IdRes.errorView);
        if (this.getArguments().containsKey("site_id")) {
            siteId = getArguments().getLong("site_id");
            remoteMessage = getArguments().getParcelable("remote_message");
        } else if (savedInstanceState.containsKey("site_id")) {
            siteId = savedInstanceState.getLong("site_id");
        }
        setHasOptionsMenu(true);
        loadPermissions();
        fetchPowerFlow();
        return  rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the site id for the saved-state path in onCreateView; siteId is unboxed here, so
        // it must already be set.
        outState.putLong("site_id", this.siteId);
        super.onSaveInstanceState(outState);
    }
}
