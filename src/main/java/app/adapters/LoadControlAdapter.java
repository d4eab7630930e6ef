/*
 * Builds one RecyclerView list from a LoadDeviceResponse: SelreRo charger rows come first, then
 * device rows, each holding a LoadControlExpandingButton whose state getState derives from the
 * device status. Binding shares state with LoadControlFragment through its static expandingButtons
 * and inProgressPositions maps, both keyed by device index. A button choice goes to the
 * OnButtonStateListener and a row tap to the OnLoadControlClickListener. updateData and
 * setNoConnection change what the next bind shows.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.DeviceStatus;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.views.CustomScrollView;
import com.evnelio.homeautomation.models.LoadControlExpandingButton;
import com.solaregde.apps.monitoring.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import api.HomeAutomationApiClient;
import app.dashboard.charts3.TranslationManager;
import app.selrero.LoadControlFragment;

/**
 * The devices page list: the site's EV chargers first, as header rows, then its load devices, each
 * with its ON / AUTO / OFF button. Device rows are reported to the fragment by their index in the
 * load-device list (the fragment keeps its buttons and in-progress flags under that index), not by
 * adapter position.
 */
public class LoadControlAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Which translated template calculateRemainingTimer wraps the hours and minutes in.
     */
    public enum TimerDisplayMode {
        ON_FOR, ON_FOR_LEFT, TIME_LEFT
    }

    public interface OnLoadControlClickListener {
        /**
         * position is the device's index in the load-device list, the same index bindDevice uses,
         * and the two views are the row's icon and name.
         */
        void onDeviceClick(LoadControlElement element, Integer position, ImageView imageView, TextView textView);
    }

    public interface OnButtonStateListener {
        /**
         * Called only for a real choice; NONE is handled inside the adapter and never reaches this
         * listener.
         */
        void onStateSelected(LoadControlExpandingButton.State value, Integer deviceIndex);
    }

    /**
     * Returned by getItemViewType; the charger type covers every position below the charger count.
     */
    private static final int TYPE_EV_CHARGER = 0;
    private static final int TYPE_DEVICE = 1;

    private final SolarField solarField;
    /**
     * Its measured width sizes an open button; while it is null or not yet laid out, the screen
     * width is used.
     */
    private final CustomScrollView scrollView;
    /**
     * May be null; setNoConnection checks for that before toggling it.
     */
    private final TextView noInternetText;
    private final Context context;
    private final TimeZone timeZone;
    private final OnLoadControlClickListener clickListener;
    /**
     * Optional; while it is unset, a state picked on a button is not reported anywhere.
     */
    private OnButtonStateListener buttonStateListener;

    /**
     * May be null or lack lists; getDevices and getChargers then give empty lists, so the adapter
     * shows no rows.
     */
    private LoadDeviceResponse deviceResponse;
    private boolean viewOnlyMode;
    private boolean noConnection;

    public LoadControlAdapter(SolarField solarField, LoadDeviceResponse deviceResponse, CustomScrollView scrollView, TextView noInternetText,
                              boolean viewOnlyMode, Context context, TimeZone timeZone, OnLoadControlClickListener clickListener) {
        this.solarField = solarField;
        this.scrollView = scrollView;
        this.noInternetText = noInternetText;
        this.context = context;
        this.timeZone = timeZone;
        this.clickListener = clickListener;
        // notifyAll is false because no rows are bound yet, but the call still fills the
        // fragment's in-progress flags for the first response.
        updateData(deviceResponse, viewOnlyMode, false);
    }

    public void setOnButtonStateListener(OnButtonStateListener buttonStateListener) {
        this.buttonStateListener = buttonStateListener;
    }

    /**
     * Offline the no-internet line shows and the buttons only display their state.
     */
    public void setNoConnection(boolean noConnection) {
        this.noConnection = noConnection;
        if (noInternetText != null) {
            noInternetText.setVisibility(noConnection ? View.VISIBLE : View.GONE);
        }
        // Rebinds every row, because each device button reads noConnection when it is bound.
        notifyDataSetChanged();
    }

    /**
     * Takes the new response and refreshes the fragment's in-progress flag of every device from
     * its remote operation. notifyAll rebinds every row; otherwise the caller notifies the rows
     * that changed.
     */
    public void updateData(LoadDeviceResponse deviceResponse, boolean viewOnlyMode, boolean notifyAll) {
        this.deviceResponse = deviceResponse;
        this.viewOnlyMode = viewOnlyMode;
        List<LoadControlElement> devices = getDevices();
        // Example: with three devices where only the second reports "IN_PROGRESS" in any letter
        // case, the flags become 0 false, 1 true, 2 false.
        for (int i = 0; i < devices.size(); i++) {
            LoadControlFragment.inProgressPositions.put(i, isInProgress(devices.get(i)));
        }
        if (notifyAll) {
            notifyDataSetChanged();
        }
    }

    public boolean isViewOnlyMode() {
        return viewOnlyMode;
    }

    /**
     * Shows the device's current consumption while it draws power.
     */
    public void updatePowerUsage(TextView powerText, Long activePowerMeter) {
        // bindDevice passes a holder's view, which is null when the row layout has no power view,
        // so that case is ignored.
        if (powerText == null) {
            return;
        }
        if (activePowerMeter != null) {
            powerText.setVisibility(View.VISIBLE);
            // The number is passed as a string into the translated template.
            powerText.setText(TranslationManager.getInstance().format("API_LoadControl_Power_Usage", String.valueOf(activePowerMeter)));
        } else {
            powerText.setVisibility(View.GONE);
        }
    }

    /**
     * A new empty list is returned each time rather than cached, so callers can read its size
     * without a null check.
     */
    private List<LoadControlElement> getDevices() {
        if (deviceResponse == null || deviceResponse.getDevices() == null) {
            return new ArrayList<>();
        }
        return deviceResponse.getDevices();
    }

    private List<SelreRo> getChargers() {
        if (deviceResponse == null || deviceResponse.getDevicesByType() == null || deviceResponse.getDevicesByType().getSelreRoDevices() == null) {
            return new ArrayList<>();
        }
        return deviceResponse.getDevicesByType().getSelreRoDevices();
    }

    private static boolean isInProgress(LoadControlElement device) {
        // A device without remote operation info counts as not in progress.
        return device.getRemoteOpInfo() != null && "in_progress".equalsIgnoreCase(device.getRemoteOpInfo().getStatus());
    }

    /**
     * The button state a device's status stands for: an override keeps its level, a manual
     * activation is ON (with a timer when it has an end time) or OFF, and a schedule is AUTO,
     * SMART or EXCESS_PV, on or off by level.
     */
    private LoadControlExpandingButton.State getState(LoadControlElement device) {
        DeviceStatus status = device.getStatus();
        // A global INACTIVE status makes every device UNKNOWN, whatever its own status says;
        // deviceResponse is not null here, since the device came from it.
        if (status == null || (deviceResponse.getGlobalCommunicationStatus() != null
                && LoadDeviceResponse.GlobalCommunicationStatus.INACTIVE == deviceResponse.getGlobalCommunicationStatus())) {
            return LoadControlExpandingButton.State.UNKNOWN;
        }
        // Any level above zero counts as on; zero or less is off.
        boolean on = status.getLevel() > 0;
        // The active trigger is checked before the schedule type, so an override or a manual
        // activation wins even when a schedule is set.
        if (DeviceStatus.triggerType.OVERRIDE.equalType(status.getActiveTrigger())) {
            return on ? LoadControlExpandingButton.State.OVERRIDE_ON : LoadControlExpandingButton.State.OVERRIDE_OFF;
        }
        if (DeviceStatus.triggerType.MANUAL.equalType(status.getActiveTrigger())) {
            if (on && status.getEndTime() != null) {
                return LoadControlExpandingButton.State.ON_TIMER;
            }
            return on ? LoadControlExpandingButton.State.ON : LoadControlExpandingButton.State.OFF;
        }
        if (DeviceStatus.ScheduleType.SMART.equalType(status.getScheduleType())) {
            return on ? LoadControlExpandingButton.State.SMART_ON : LoadControlExpandingButton.State.SMART_OFF;
        }
        if (DeviceStatus.ScheduleType.EXCESS_PV.equalType(status.getScheduleType())) {
            // An excess-PV schedule that is off has no state of its own and shows as AUTO_OFF.
            return on ? LoadControlExpandingButton.State.EXCESS_PV_ON : LoadControlExpandingButton.State.AUTO_OFF;
        }
        // Any other schedule type, or none, is plain AUTO.
        return on ? LoadControlExpandingButton.State.AUTO_ON : LoadControlExpandingButton.State.AUTO_OFF;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 2 chargers and 3 devices, positions 0 and 1 are chargers and positions 2
        // to 4 are devices.
        return position < getChargers().size() ? TYPE_EV_CHARGER : TYPE_DEVICE;
    }

    @Override
    public int getItemCount() {
        return getChargers().size() + getDevices().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_EV_CHARGER) {
            return new ChargerViewHolder(inflater.inflate(R.layout.load_control_ev_charger_item, parent, false));
        }
        return new DeviceViewHolder(inflater.inflate(R.layout.load_control_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChargerViewHolder) {
            // Chargers come first, so the adapter position is also the charger index.
            bindCharger((ChargerViewHolder) holder, getChargers().get(position));
        } else {
            // Example: with 2 chargers, adapter position 3 becomes device index 1.
            bindDevice((DeviceViewHolder) holder, position - getChargers().size());
        }
    }

    private void bindCharger(ChargerViewHolder holder, SelreRo charger) {
        holder.nameText.setText(charger.getName());
        holder.statusText.setText(charger.getStatusAsString());
    }

    private void bindDevice(final DeviceViewHolder holder, final int deviceIndex) {
        final LoadControlElement device = getDevices().get(deviceIndex);

        holder.nameText.setText(device.getDeviceName());
        loadIcon(holder.iconView, device.getIconName());

        DeviceStatus status = device.getStatus();
        // The power line shows only while the device is on; otherwise a null value hides it.
        updatePowerUsage(holder.powerText, status != null && status.getLevel() > 0 ? status.getActivePowerMeter() : null);

        final LoadControlExpandingButton button = holder.button;
        button.setmPosition(deviceIndex);
        // Offline or in view-only mode the button can only display its state.
        button.setViewMode(viewOnlyMode || noConnection);
        // Stores this button under the device index, replacing whatever was there; the expand
        // listener below walks these entries.
        LoadControlFragment.expandingButtons.put(deviceIndex, button);

        LoadControlExpandingButton.State state = getState(device);
        if (state == LoadControlExpandingButton.State.ON_TIMER) {
            button.setWhenTimerStart(status.getStartTime());
            button.setWhenTimerEnds(status.getEndTime());
            // ON_TIMER is only chosen when the end time is set, so only a missing start time needs
            // a guard. Example: a start at 0 ms and an end at 1,800,000 ms give a total of
            // 1,800,000 ms (30 minutes); no start time gives 0.
            button.setTotalTimer(status.getStartTime() != null ? status.getEndTime() - status.getStartTime() : 0);
        }
        // Gets viewOnlyMode alone; noConnection reaches the button only through setViewMode above.
        button.setSelectedButton(state, viewOnlyMode);
        if (isInProgress(device)) {
            // A pending remote operation takes over the header, whatever state was just selected.
            button.collapse(LoadControlExpandingButton.State.IN_PROGRESS);
        } else if (!button.isExpanded() && button.getHeadContainer().getVisibility() != View.VISIBLE) {
            // A change picked from the open button has come back from the server: the button is
            // closed again, so its header shows the new state.
            button.collapse(LoadControlExpandingButton.State.NONE);
        }

        button.setOnExpandListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One open button at a time.
                for (LoadControlExpandingButton other : LoadControlFragment.expandingButtons.values()) {
                    if (other != button && other.isExpanded()) {
                        other.collapse(LoadControlExpandingButton.State.NONE);
                    }
                }
                // The button opens to the scroll view's width once that view is measured, and to
                // the screen width before then.
                button.expand(scrollView != null && scrollView.getWidth() > 0 ? scrollView.getWidth() : UiUtils.getScreenWidth(context));
            }
        });
        button.setOnStateChanged(new LoadControlExpandingButton.OnStateChangedListener() {
            @Override
            public void OnStateChanged(LoadControlExpandingButton.State newState) {
                // NONE closes the button without a choice; any other state goes to the listener
                // with this row's device index.
                if (newState == LoadControlExpandingButton.State.NONE) {
                    button.collapse(LoadControlExpandingButton.State.NONE);
                } else if (buttonStateListener != null) {
                    buttonStateListener.onStateSelected(newState, deviceIndex);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // Reports the device and index captured when the row was bound.
                    clickListener.onDeviceClick(device, deviceIndex, holder.iconView, holder.nameText);
                }
            }
        });
    }

    /**
     * Device icons come from the home-automation server's icon list; unknown names show the
     * default device image.
     */
    private void loadIcon(ImageView iconView, String iconName) {
        // The name must be a key in the shared icons map; any other name gets the default image
        // straight away.
        if (!TextUtils.isEmpty(iconName) && LoadDeviceResponse.icons != null && LoadDeviceResponse.icons.containsKey(iconName)) {
            String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + LoadDeviceResponse.icons.get(iconName);
            // The default image shows while the remote icon loads; fit and centerInside scale the
            // icon to the view's bounds.
            MainApiClient.getPicasso().load(url).placeholder(R.drawable.ha_device).fit().centerInside().into(iconView);
        } else {
            iconView.setImageResource(R.drawable.ha_device);
        }
    }

    /**
     * Charger rows only show a name and a status text and have no button.
     */
    static class ChargerViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView statusText;

        ChargerViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.load_control_charger_name);
            statusText = itemView.findViewById(R.id.load_control_charger_status);
        }
    }

    /**
     * Views are looked up once per holder and reused on every bind of that holder.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameText;
        final TextView powerText;
        final LoadControlExpandingButton button;

        DeviceViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.load_control_item_icon);
            nameText = itemView.findViewById(R.id.load_control_item_name);
            powerText = itemView.findViewById(R.id.load_control_item_power);
            button = itemView.findViewById(R.id.load_control_item_button);
        }
    }
}
