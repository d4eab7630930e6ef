/*
 * Renders a site's live power-flow diagram (PV, storage, load, grid and an optional EV charger)
 * from a SiteCurrentPowerFlow snapshot and the site's Storage devices. Callers first hand in data
 * through setPowerFlowData, then call attachTo, which either inflates the layout through
 * createView or refreshes the existing views in place; both paths end in updateElements, which
 * redraws every element from the stored snapshot. updateElements first hides and resets all flow
 * arrows, then sets each element's visibility, icon and power text, and finally shows only the
 * arrows listed in the snapshot's connections. Storage battery state is worked out from the
 * Storage device lists and kept in fields between updates, and taps on storage, load and charger
 * broadcast a tab-switch request.
 */
package app.powerflow;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.evnelio.common.models.Battery;
import com.evnelio.common.models.Inverter;
import com.evnelio.common.models.PowerFlowConnection;
import com.evnelio.common.models.PowerFlowElement;
import com.evnelio.common.models.SiteCurrentPowerFlow;
import com.evnelio.common.models.Storage;
import com.evnelio.common.models.selreRo.PowerFlowCharger;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import compat.ContextColors;
import app.selrero.HomeAutomationFragment;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.LocaleProvider;

public class PowerFlowView {
    private View rootView;
    private View pvContainer;
    private ImageView pvIcon;
    private TextView pvPower;

    private View storageContainer;
    private ImageView storageIcon;
    private ImageView storageChargingIcon;
    private TextView storagePower;
    private TextView storageStatus;
    private View storageSeparator;
    private TextView storageTimeRemaining;

    private View loadContainer;
    private ImageView loadIcon;
    private TextView loadPower;
    private View loadBackupContainer;
    private TextView loadBackupLabel;

    private TextView evChargingLabel;
    private TextView evChargingValue;
    private ImageView selreRoIcon;
    private View chargerWrapper;

    private View gridContainer;
    private ImageView gridIcon;
    private TextView gridPower;


    /**
     * Arrow views are named source-then-target: storagePvConnection points from storage to PV,
     * pvStorageConnection from PV to storage, and so on for each of the eight flow directions.
     */
    private ImageView storagePvConnection;
    private ImageView pvStorageConnection;
    private ImageView loadPvConnection;
    private ImageView pvLoadConnection;
    private ImageView loadStorageConnection;
    private ImageView storageLoadConnection;
    private ImageView gridLoadConnection;
    private ImageView loadGridConnection;

    private Storage storage;
    private SiteCurrentPowerFlow powerFlow;
    private Long timestamp;
    private boolean useLightIcons;
    /**
     * Charge level of the storage element in percent, copied from the snapshot before
     * updateStorageState runs so the battery icon can be chosen from it.
     */
    private float chargeLevel;
    private List<Battery> batteries = new ArrayList<>();
    private List<Inverter> inverters = new ArrayList<>();
    private Battery battery;
    private Inverter inverter;
    private int batteryCount = 0;
    /**
     * True when the Storage device list says no battery is communicating; it is only recomputed
     * when at least one battery is listed, so with zero batteries the previous value stays in
     * force.
     */
    private boolean batteriesOffline = false;

    private SiteCurrentPowerFlow.LoadType loadType;
    private Context context;
    private PowerFlowCharger charger;
    /**
     * Held so a running charging animation is not restarted on every refresh and can be stopped
     * once the charger leaves the CHARGING state.
     */
    private AnimationDrawable chargerAnimation;
    private View pvStorageGrid;
    private ConstraintLayout constraintLayout;

    
    /**
     * Repositions the PV/load and storage/load arrows in the ConstraintLayout depending on whether
     * the storage row is shown. The current constraints are cloned first so every other constraint
     * in the layout is kept, and applyTo writes the edited set back.
     */
    private void applyConnectionConstraints(boolean hasStorage) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        // With storage, the PV/load arrows sit between the top of the parent and the bottom of
        // pv_storage_grid, and the storage/load arrows hang below the mid guideline, so both pairs
        // fit beside the storage row.
        if (hasStorage) {
            // PV to Load Connection
            constraintSet.connect(R.id.pv_load_connection, 
                ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSet.connect(R.id.pv_load_connection,
                ConstraintSet.BOTTOM, R.id.pv_storage_grid, ConstraintSet.BOTTOM, 0);
            
            // Load to PV Connection
            constraintSet.connect(R.id.load_pv_connection,
                ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            constraintSet.connect(R.id.load_pv_connection,
                ConstraintSet.BOTTOM, R.id.pv_storage_grid, ConstraintSet.BOTTOM, 0);
            
            // Storage to Load Connection
            constraintSet.connect(R.id.storage_load_connection,
                ConstraintSet.TOP, R.id.mid_horizontal_guideline, ConstraintSet.BOTTOM, 0);
            
            // Load to Storage Connection
            constraintSet.connect(R.id.load_storage_connection,
                ConstraintSet.TOP, R.id.mid_horizontal_guideline, ConstraintSet.BOTTOM, 0);
        } else {
            // Without storage there is only one row, so the PV/load arrows are centred on the
            // parent (ConstraintSet.PARENT_ID is 0).
            constraintSet.centerVertically(R.id.pv_load_connection, 0);
            
            constraintSet.centerVertically(R.id.load_pv_connection, 0);
        }

        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Hides every arrow and sets it back to its green image, so that after each refresh only the
     * arrows named in the current connections are visible. Without this reset, arrows from an
     * earlier snapshot, or orange images set for it, would remain on screen.
     */
    private void updateArrowIcons(boolean useDashboardIcons) {
        storageLoadConnection.setVisibility(View.GONE);
        storageLoadConnection.setImageResource(
                useDashboardIcons ? R.drawable.dashboard_arrow_green_right :
                        R.drawable.ic_arrow_green_right);

        loadStorageConnection.setVisibility(View.GONE);
        loadStorageConnection.setImageResource(
                useDashboardIcons ? R.drawable.dashboard_arrow_green_left :
                        R.drawable.ic_arrow_green_left);

        pvLoadConnection.setVisibility(View.GONE);
        pvLoadConnection.setImageResource(
                useDashboardIcons ? R.drawable.dashboard_arrow_green_right :
                        R.drawable.ic_arrow_green_right);

        loadPvConnection.setVisibility(View.GONE);
        loadPvConnection.setImageResource(
                useDashboardIcons ? R.drawable.dashboard_arrow_green_left :
                        R.drawable.ic_arrow_green_left);

        pvStorageConnection.setVisibility(View.GONE);
        pvStorageConnection.setImageResource(
                useDashboardIcons ? R.drawable.dashboard_arrow_green_down :
                        R.drawable.ic_arrow_green_down);

        storagePvConnection.setVisibility(View.GONE);
        storagePvConnection.setImageResource(
                useDashboardIcons ? R.drawable.dashboard_arrow_green_up :
                        R.drawable.ic_arrow_green_up);

        loadGridConnection.setVisibility(View.GONE);
        loadGridConnection.setImageResource(
                !useDashboardIcons ? R.drawable.ic_arrow_green_right :
                        R.drawable.dashboard_arrow_green_right);

        gridLoadConnection.setVisibility(View.GONE);
        gridLoadConnection.setImageResource(
                !useDashboardIcons ? R.drawable.ic_arrow_green_left :
                        R.drawable.dashboard_arrow_green_left);
    }

    /**
     * Returns the snapshot last passed to setPowerFlowData, or null if none has been set.
     */
    public SiteCurrentPowerFlow getPowerFlow() {
        return powerFlow;
    }

    public void setUpdateListener(HomeAutomationFragment pfSpektorFragment) {
    }

    /**
     * Each of the three tap handlers broadcasts a "jump_to_tab" intent whose "selected_tab" extra
     * names the tab to open; they rely on context having been set by createView.
     */
    private View.OnClickListener loadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("jump_to_tab");
            intent.putExtra("selected_tab", "smart_home");
            context.sendBroadcast(intent);
        }
    };

    private View.OnClickListener chargerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("jump_to_tab");
            intent.putExtra("selected_tab", "devices");
            context.sendBroadcast(intent);
        }
    };

    private View.OnClickListener storageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("jump_to_tab");
            intent.putExtra("selected_tab", "storage");
            context.sendBroadcast(intent);
        }
    };

    /**
     * Picks a battery image by rounding the percentage up to the next 10% step: 35 falls in the 30
     * to 40 range and gets the 40 image, values up to 1 get the empty image, and anything above
     * 100 gets the full one. The boolean flag chooses between the two drawable families.
     */
    public void setBatteryIcon(boolean rsprTheme, float batteryPercentage, boolean isCommunicationActive) {

        if (batteryPercentage <= 1) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_0 : R.drawable.ico_bat_0);
        } else if (batteryPercentage <= 10) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_10 : R.drawable.ico_bat_10);
        } else if (batteryPercentage <= 20) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_20 : R.drawable.ico_bat_20);
        } else if (batteryPercentage <= 30) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_30 : R.drawable.ico_bat_30);
        } else if (batteryPercentage <= 40) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_40 : R.drawable.ico_bat_40);
        } else if (batteryPercentage <= 50) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_50 : R.drawable.ico_bat_50);
        } else if (batteryPercentage <= 60) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_60 : R.drawable.ico_bat_60);
        } else if (batteryPercentage <= 70) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_70 : R.drawable.ico_bat_70);
        } else if (batteryPercentage <= 80) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_70 : R.drawable.ico_bat_80);
        } else if (batteryPercentage <= 90) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_90 : R.drawable.ico_bat_90);
        } else if (batteryPercentage <= 100) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_100 : R.drawable.ico_bat_100);
        } else {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_100 : R.drawable.ico_bat_100);
        }

        // When the last flag is true, the inactive battery image replaces whatever level image was
        // just set, so the level never shows in that case.
        if (isCommunicationActive) {
            storageIcon.setImageResource(rsprTheme ? R.drawable.bat_inactive : R.drawable.ico_bat_inactive);
        }
    }

    /**
     * Refreshes battery state from the Storage devices and redraws the battery icon; it does
     * nothing when storage or its info is missing, leaving the icon as it was. Several batteries
     * are checked collectively, a single battery through selectDevices, and when all are offline
     * the inactive image is shown instead of the level.
     */
    private void updateStorageState() {
        if (this.storage != null && storage.getStorageInfo() != null) {
            batteries = storage.getDevicesByType().getBatteries();

            inverters = storage.getDevicesByType().getInverters();
            
            batteryCount = batteries.size();

            if(batteryCount > 1){
                checkBatteryStates();
            }else if(batteryCount == 1){
                selectDevices();
            }

            if(batteriesOffline){
                setBatteryIcon(false, 0, true);
            }else{
                setBatteryIcon(useLightIcons, chargeLevel, false);
            }
        }
    }

    /**
     * Turns the time-remaining and charge-status texts red, used when the storage element reports
     * a critical state.
     */
    private void setWarningColors(){
        storageTimeRemaining.setTextColor(ContextColors.getColor(MonitorApplication.getInstance(), R.color.highlight_red));
        storageStatus.setTextColor(ContextColors.getColor(MonitorApplication.getInstance(), R.color.highlight_red));
    }

    /**
     * Marks batteries offline only when every listed battery has a status other than "ACTIVE". For
     * example with three batteries of which two are not active, the counter ends at 2, which
     * differs from 3, so batteriesOffline becomes false.
     */
    private void checkBatteryStates(){
        int communicationStatusNotActiveCounter = 0;
        for (Battery battery : batteries) {
            if(!battery.getCommunicationStatus().equals("ACTIVE")){
                communicationStatusNotActiveCounter++;
            }
        }

        if(communicationStatusNotActiveCounter == batteryCount){
            this.batteriesOffline = true;
        }else{
            this.batteriesOffline = false;
        }
    }

    /**
     * Writes a power value followed by the snapshot's unit, formatted for the app locale with at
     * most two fraction digits, so 3.456 becomes "3.46" in an English locale and "3,46" in a
     * German one. Null clears the text, a negative value shows "----", and zero is drawn in hint
     * gray while other values use the normal text colour.
     */
    private void setPowerText(TextView powerTextView, Float power) {
        if (power ==  null) {
            powerTextView.setText("");
        } else {
            NumberFormat nf = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()));
            nf.setMaximumFractionDigits(2);
            if(power >= 0){
                powerTextView.setText(String.format(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()), "%s %s", nf.format(power), powerFlow.getUnit()));
            }else{
                powerTextView.setText("----");
            }
            powerTextView.setTextColor(ContextColors.getColor(MonitorApplication.getInstance(), power == 0f ? R.color.hint_text_gray : R.color.text_selector));
        }
    }

    /**
     * Used for the single-battery case: picks the last inverter that has connected devices and a
     * non-null communication status (keeping an empty placeholder when none qualifies), attaches
     * the battery list to it, and takes the offline state from the first battery alone.
     */
    private void selectDevices(){
        this.inverter = new Inverter("");
        for(int x = 0; x < inverters.size(); x++){
            if(inverters.get(x).getConnectedDevices().size() != 0 && inverters.get(x).getCommunicationStatus() != null){
                this.inverter = inverters.get(x);
            }
        }

        this.battery = new Battery("");
        battery = batteries.get(0);

        inverter.setBatteries(batteries);

        if(!battery.getCommunicationStatus().equals("ACTIVE")){
            this.batteriesOffline = true;
        }else{
            this.batteriesOffline = false;
        }
    }

    /**
     * Redraws the whole diagram from powerFlow, which must be non-null. The order matters: arrows
     * are reset first, then the charger, PV, storage, load and grid elements are drawn, and the
     * connection list is applied last so it decides which arrows end up visible.
     */
    private void updateElements(boolean useLiteAnimations) {
        // Images with the dashboard prefix are used only on API levels below 21 (Lollipop); newer
        // devices get the ic/ico drawables.
        boolean useDashboardIcons = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            
        updateArrowIcons(useDashboardIcons);

        charger = powerFlow.getPowerFlowCharger();
        // The charger block is shown only when the snapshot carries a charger with a status;
        // otherwise all four charger views are hidden.
        if (charger != null && charger.getStatus() != null) {
            chargerWrapper.setVisibility(View.VISIBLE);
            selreRoIcon.setVisibility(View.VISIBLE);
            evChargingLabel.setVisibility(View.VISIBLE);
            evChargingValue.setVisibility(View.VISIBLE);

            if(charger.getStatus().equalsIgnoreCase("CHARGING")) {
                if (!useLiteAnimations) {
                    // The animation is started only if none is held or the held one has stopped,
                    // so repeated refreshes while charging keep the running animation instead of
                    // restarting it. The cast assumes the chosen drawable is an animation list.
                    if (chargerAnimation == null || !chargerAnimation.isRunning()) {
                        selreRoIcon.setAlpha(1f);
                        selreRoIcon.setImageResource(android.R.color.transparent);
                        selreRoIcon.setImageResource(useDashboardIcons ? R.drawable.dashboard_ev_charger_animation_images : R.drawable.dashboard_ev_charger_animation);
                        chargerAnimation = (AnimationDrawable) selreRoIcon.getDrawable();
                        chargerAnimation.start();
                    }
                } else {
                    selreRoIcon.setAlpha(1f);
                    selreRoIcon.setImageResource(android.R.color.transparent);
                    selreRoIcon.setImageResource(useDashboardIcons ? R.drawable.dashboard_charging_4 : R.drawable.ic_charging_4);
                }
            }else{
                // Any held animation is stopped and dropped, so the next CHARGING state starts a
                // new one.
                if(chargerAnimation != null){
                    chargerAnimation.stop();
                    chargerAnimation = null;
                }

                selreRoIcon.setBackground(null);
                selreRoIcon.setImageResource(useDashboardIcons ? R.drawable.dashboard_charging_off : R.drawable.ic_charging_off);
                // A disconnected or unknown charger is drawn half transparent; every other
                // non-charging status is fully opaque.
                selreRoIcon.setAlpha(charger.getStatus().equalsIgnoreCase("DISCONNECTED")
                || charger.getStatus().equalsIgnoreCase("UNKNOWN") ? 0.5f : 1f);
            }

            evChargingLabel.setText(charger.getLabel());

            // Without a fault label, the current power is shown; the dark-gray colour set after
            // setPowerText overrides the gray or normal colour that setPowerText chose. With a
            // fault label, the label replaces the power in smaller, dark-red text.
            if(TextUtils.isEmpty(charger.getFaultLabel())) {
                setPowerText(evChargingValue, charger.getCurrentPower());
                evChargingValue.setTextColor(context.getResources().getColor(R.color.ev_charger_dark_gray));
                evChargingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                evChargingValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                evChargingValue.setText(charger.getFaultLabel());
                evChargingValue.setTextColor(context.getResources().getColor(R.color.ev_charger_dark_red));
            }
        } else {

            chargerWrapper.setVisibility(View.GONE);
            selreRoIcon.setVisibility(View.GONE);
            evChargingLabel.setVisibility(View.GONE);
            evChargingValue.setVisibility(View.GONE);
        }

        // PV icon: disabled, active, or the inactive image for any other status.
        if (powerFlow.getPvElement() == null) {
            pvContainer.setVisibility(View.GONE);
        } else {
            pvContainer.setVisibility(View.VISIBLE);

            if (PowerFlowElement.PowerWidgetStatus.STATUS_DISABLED.equalsStatus(powerFlow.getPvElement().getStatus())) {
                pvIcon.setImageResource(useDashboardIcons ? R.drawable.pv_disabled : R.drawable.ico_pv_disabled);
            } else if (PowerFlowElement.PowerWidgetStatus.STATUS_ACTIVE.equalsStatus(powerFlow.getPvElement().getStatus())) {
                pvIcon.setImageResource(useDashboardIcons ? R.drawable.pv_active : R.drawable.ico_pv_active);
            } else {
                pvIcon.setImageResource(useDashboardIcons ? R.drawable.pv_inactive : R.drawable.ico_pv_inactive);
            }
            setPowerText(pvPower, powerFlow.getPvElement().getCurrentPower());
        }

        // Without a storage element, the storage row, its time and separator, and pv_storage_grid
        // are hidden, and the arrows are re-anchored for the single-row layout.
        if (powerFlow.getStorageElement() == null) {
            storageContainer.setVisibility(View.GONE);
            storageTimeRemaining.setVisibility(View.GONE);
            storageSeparator.setVisibility(View.GONE);
            pvStorageGrid.setVisibility(View.GONE);
            applyConnectionConstraints(false);

        } else {
            storageContainer.setVisibility(View.VISIBLE);
            // The charging badge is hidden here and only shown again below by the charging,
            // critical or backup cases, so a badge from an earlier snapshot does not linger.
            storageChargingIcon.setVisibility(View.GONE);
            applyConnectionConstraints(true);
            pvStorageGrid.setVisibility(View.VISIBLE);

            // chargeLevel must be set before updateStorageState, which draws the level icon from
            // it.
            chargeLevel = powerFlow.getStorageElement().getChargeLevel();

            updateStorageState();

            // The percentage text is only written when storage is neither inactive nor disabled;
            // otherwise the previous text stays. String.format rounds to a whole number, so 57.6
            // becomes "58% ".
            if(!PowerFlowElement.PowerWidgetStatus.STATUS_INACTIVE.equalsStatus((powerFlow).getStorageElement().getStatus()) &&
                    !PowerFlowElement.PowerWidgetStatus.STATUS_DISABLED.equalsStatus((powerFlow).getStorageElement().getStatus())){
                this.storageStatus.setText(String.format("%.0f", chargeLevel) + "% ");
            }


            // An inactive status overrides the level icon drawn by updateStorageState; a charging
            // status instead adds the charging badge next to it.
            if (PowerFlowElement.PowerWidgetStatus.STATUS_INACTIVE.equalsStatus((powerFlow).getStorageElement().getStatus())) {
                storageIcon.setImageResource(useDashboardIcons ? R.drawable.bat_inactive : R.drawable.ico_bat_inactive);
            }
            else if (PowerFlowElement.PowerWidgetStatus.STATUS_STORAGE_CHARGING.equalsStatus((powerFlow).getStorageElement().getStatus())){
                storageChargingIcon.setImageResource(useDashboardIcons ? R.drawable.bat_charging : R.drawable.ico_bat_charging);
                storageChargingIcon.setVisibility(View.VISIBLE);
            }

            // Time left is counted in minutes and split into hours and minutes; 125 gives hours 2
            // and minutes 5, shown as "~2:5h" because the minutes are not zero-padded. A negative
            // value hides the time and its separator.
            if (powerFlow.getStorageElement().getTimeLeft() >= 0) {
                storageTimeRemaining.setVisibility(View.VISIBLE);
                int hours = powerFlow.getStorageElement().getTimeLeft() / 60;
                int minutes = powerFlow.getStorageElement().getTimeLeft() % 60;
                storageTimeRemaining.setText(String.format("~%d:%dh", hours, minutes));
                storageSeparator.setVisibility(View.VISIBLE);
            } else {
                storageTimeRemaining.setVisibility(View.GONE);
                storageSeparator.setVisibility(View.GONE);

            }

            // Critical comes first and also turns the texts red; house backup uses the same badge
            // view and only applies when storage is not critical, and both replace any charging
            // badge set above.
            if (powerFlow.getStorageElement().getCritical()) {
                storageChargingIcon.setVisibility(View.VISIBLE);
                setWarningColors();
                storageChargingIcon.setImageResource(useDashboardIcons ? R.drawable.bat_low : R.drawable.ico_bat_low);
            }
            else if(powerFlow.getStorageElement().getHouseBackup()){
                this.storageChargingIcon.setVisibility(View.VISIBLE);
                storageChargingIcon.setImageResource(useDashboardIcons ? R.drawable.bat_backup : R.drawable.ico_bat_backup);
            }
            storagePower.setVisibility(View.VISIBLE);
            setPowerText(storagePower, powerFlow.getStorageElement().getCurrentPower());
        }

        if (powerFlow.getLoadElement() == null) {
            loadContainer.setVisibility(View.GONE);
        } else {
            loadContainer.setVisibility(View.VISIBLE);

            // Residential sites use the house images; any other load type, including null, gets
            // the commercial images. Within each family the status picks disabled, active or
            // inactive.
            if (PowerFlowElement.PowerWidgetStatus.STATUS_DISABLED.equalsStatus(powerFlow.getLoadElement().getStatus())) {
                loadIcon.setImageResource(loadType == SiteCurrentPowerFlow.LoadType.Residential ?
                        (useDashboardIcons ? R.drawable.load_disabled : R.drawable.ic_load_disabled) :
                        (useDashboardIcons ? R.drawable.commercial_disabled : R.drawable.ic_commercial_disabled));
            }
            else if (PowerFlowElement.PowerWidgetStatus.STATUS_ACTIVE.equalsStatus(powerFlow.getLoadElement().getStatus())) {
                loadIcon.setImageResource(loadType == SiteCurrentPowerFlow.LoadType.Residential ?
                        (useDashboardIcons ? R.drawable.load_active : R.drawable.ic_load_active) :
                        (useDashboardIcons ? R.drawable.commercial_active : R.drawable.ic_commercial_active));
            }
            else {
                loadIcon.setImageResource(loadType == SiteCurrentPowerFlow.LoadType.Residential ?
                        (useDashboardIcons ? R.drawable.load_inactive : R.drawable.ic_load_inactive) :
                        (useDashboardIcons ? R.drawable.commercial_inactive : R.drawable.ic_commercial_inactive));
            }
            setPowerText(loadPower, powerFlow.getLoadElement().getCurrentPower());

            // Backup mode shows a translated label under the load; otherwise the backup row is
            // hidden.
            if (powerFlow.getLoadElement().getHouseBackup()) {
                loadBackupContainer.setVisibility(View.VISIBLE);
                loadBackupLabel.setText(TranslationManager.getInstance().getString("API_Dashboard_Power_Flow_Backup_Mode__MAX_15"));
            } else {
                loadBackupContainer.setVisibility(View.GONE);
            }
        }

        if (powerFlow.getGridElement() == null) {
            gridContainer.setVisibility(View.GONE);
        } else {
            gridContainer.setVisibility(View.VISIBLE);
            // A disabled grid is shown with the grid-failure image; other statuses map to active
            // or inactive.
            if (PowerFlowElement.PowerWidgetStatus.STATUS_DISABLED.equalsStatus(powerFlow.getGridElement().getStatus())) {
                gridIcon.setImageResource(useDashboardIcons ? R.drawable.grid_failure : R.drawable.ico_grid_failure);
            }
            else if (PowerFlowElement.PowerWidgetStatus.STATUS_ACTIVE.equalsStatus(powerFlow.getGridElement().getStatus())) {
                gridIcon.setImageResource(useDashboardIcons ? R.drawable.grid_active : R.drawable.ico_grid_active);
            }
            else {
                gridIcon.setImageResource(useDashboardIcons ? R.drawable.grid_inactive : R.drawable.ico_grid_inactive);
            }
            setPowerText(gridPower, powerFlow.getGridElement().getCurrentPower());
        }

        // Each connection's endpoints are trimmed and compared ignoring case, and only the pairs
        // matched here show an arrow; unknown pairs are ignored. Flows from load towards PV or
        // storage and from grid to load are switched to orange images, while the others keep the
        // green images set by updateArrowIcons.
        if (powerFlow.getConnections() != null) {
            for (PowerFlowConnection connection : powerFlow.getConnections()) {
                if (connection.getFrom().trim().equalsIgnoreCase("PV")) {
                    if (connection.getTo().trim().equalsIgnoreCase("STORAGE")) {
                        pvStorageConnection.setVisibility(View.VISIBLE);
                    } else if (connection.getTo().trim().equalsIgnoreCase("LOAD")) {
                        pvLoadConnection.setVisibility(View.VISIBLE);
                    }
                } else if (connection.getFrom().trim().equalsIgnoreCase("STORAGE")) {
                    if (connection.getTo().trim().equalsIgnoreCase("PV")) {
                        storagePvConnection.setVisibility(View.VISIBLE);
                    } else if (connection.getTo().trim().equalsIgnoreCase("LOAD")) {
                        storageLoadConnection.setVisibility(View.VISIBLE);
                    }
                } else if (connection.getFrom().trim().equalsIgnoreCase("LOAD")) {
                    if (connection.getTo().trim().equalsIgnoreCase("PV")) {
                        loadPvConnection.setVisibility(View.VISIBLE);
                        loadPvConnection.setImageResource(useDashboardIcons
                            ? R.drawable.dashboard_arrow_orange_left
                            : R.drawable.ic_arrow_orange_left);
                    } else if (connection.getTo().trim().equalsIgnoreCase("STORAGE")) {
                        loadStorageConnection.setVisibility(View.VISIBLE);

                        loadStorageConnection.setImageResource(useDashboardIcons
                            ? R.drawable.dashboard_arrow_orange_left
                            : R.drawable.ic_arrow_orange_left);
                    } else if (connection.getTo().trim().equalsIgnoreCase("GRID")) {
                        loadGridConnection.setVisibility(View.VISIBLE);
                    }
                } else if (connection.getFrom().trim().equalsIgnoreCase("GRID")) {
                    if (connection.getTo().trim().equalsIgnoreCase("LOAD")) {
                        gridLoadConnection.setVisibility(View.VISIBLE);
                        gridLoadConnection.setImageResource(useDashboardIcons
                            ? R.drawable.dashboard_arrow_orange_left
                            : R.drawable.ic_arrow_orange_left);
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout, binds every view reference, wires the tap handlers and draws the
     * current snapshot, so powerFlow must already be set when it is called. The returned view has
     * no parent; attachTo adds it to a container.
     */
    public View createView(Context context, boolean liteAnimations, long timestamp) {
        this.context = context;
        this.timestamp = timestamp;

        // Inflating with a null parent means the layout root gets no LayoutParams from a
        // container, which is why attachTo passes MATCH_PARENT params when adding the view.
        rootView = LayoutInflater.from(context).inflate(R.layout.pf_all_elements, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A LayoutTransition on pf_wrapper animates the visibility changes that updateElements
            // makes to its children.
            LayoutTransition pfTransition = new LayoutTransition();
            ViewGroup parentView = (ViewGroup) rootView.findViewById(R.id.pf_wrapper);
            parentView.setLayoutTransition(pfTransition);
        }

        pvContainer = rootView.findViewById(R.id.pv_container);
        pvIcon = (ImageView) rootView.findViewById(R.id.pv_icon);
        pvPower = (TextView) rootView.findViewById(R.id.pv_power);
        storageContainer = rootView.findViewById(R.id.storage_container);
        storageIcon = (ImageView) rootView.findViewById(R.id.storage_icon);
        storageChargingIcon = (ImageView) rootView.findViewById(R.id.storage_charging_battery_icon);
        storagePower = (TextView) rootView.findViewById(R.id.storage_power);
        storageStatus = (TextView) rootView.findViewById(R.id.storage_status);
        storageSeparator = rootView.findViewById(R.id.storage_separator);
        storageTimeRemaining = (TextView) rootView.findViewById(R.id.storage_time_remaining);
        loadContainer = rootView.findViewById(R.id.load_container);
        loadIcon = (ImageView) rootView.findViewById(R.id.load_icon);
        loadPower = (TextView) rootView.findViewById(R.id.load_power);
        loadBackupContainer = rootView.findViewById(R.id.load_backup_container);
        loadBackupLabel = (TextView) rootView.findViewById(R.id.load_backup_label);
        evChargingLabel = (TextView) rootView.findViewById(R.id.ev_charging_label);
        evChargingValue = rootView.findViewById(R.id.ev_charging_value);
        selreRoIcon = (ImageView) rootView.findViewById(R.id.ev_charger_icon);
        chargerWrapper = rootView.findViewById(R.id.charger_wrapper);
        gridContainer = rootView.findViewById(R.id.grid_container);
        gridIcon = (ImageView) rootView.findViewById(R.id.grid_icon);
        gridPower = (TextView) rootView.findViewById(R.id.grid_power);
        storagePvConnection = (ImageView) rootView.findViewById(R.id.storage_pv_connection);
        pvStorageConnection = (ImageView) rootView.findViewById(R.id.pv_storage_connection);
        loadPvConnection = (ImageView) rootView.findViewById(R.id.load_pv_connection);
        pvLoadConnection = (ImageView) rootView.findViewById(R.id.pv_load_connection);
        loadStorageConnection = (ImageView) rootView.findViewById(R.id.load_storage_connection);
        storageLoadConnection = (ImageView) rootView.findViewById(R.id.storage_load_connection);
        gridLoadConnection = (ImageView) rootView.findViewById(R.id.grid_load_connection);
        loadGridConnection = (ImageView) rootView.findViewById(R.id.load_grid_connection);
        pvStorageGrid = rootView.findViewById(R.id.pv_storage_grid);
        constraintLayout = rootView.findViewById(R.id.constraint_layout);

        storageIcon.setOnClickListener(storageClickListener);
        loadIcon.setOnClickListener(loadClickListener);
        chargerWrapper.setOnClickListener(chargerClickListener);

        updateElements(liteAnimations);
        return rootView;
    }

    /**
     * Does nothing until data has been set. A view that was never created, or has since been
     * removed from its parent, is inflated again and added to the given group; otherwise the
     * existing views are redrawn in place with full animations.
     */
    public void attachTo(ViewGroup viewGroup) {
        if (powerFlow == null) {
            return;
        }

        if (rootView == null || rootView.getParent() == null) {
            viewGroup.addView(createView(viewGroup.getContext(), false, timestamp),new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            updateElements(false);
        }
    }

    /**
     * Only stores the data; nothing is redrawn until attachTo or createView runs.
     */
    public void setPowerFlowData(SiteCurrentPowerFlow powerFlow, Storage storage, SiteCurrentPowerFlow.LoadType loadType) {
        this.powerFlow = powerFlow;
        this.loadType = loadType;
        this.storage = storage;

    }

    /**
     * Stored value is what attachTo passes to createView when it has to inflate the view again.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
