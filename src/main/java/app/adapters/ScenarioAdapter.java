/*
 * A RecyclerView adapter that shows one header row followed by a row per device, where each device
 * is a LoadControlElement or a SelreRo, and lets the user tick devices into a scenario and choose
 * off, on, or on for a set time. The constructor matches the incoming operations to elements by
 * device id and stores them in operationsByElement. That map is the only selection state:
 * checkboxes add or remove entries, and the state button and the duration bottom sheet edit the
 * stored operations in place. Every edit rebinds all rows with notifyDataSetChanged. Only checkbox
 * toggles also call the change listener, and getSelectedOperations reads the final result out of
 * the map.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.ScenarioOperation;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.UiUtils;

import api.HomeAutomationApiClient;
import app.R;
import app.dashboard.charts3.TranslationManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View type 0 is the header at adapter position 0 and type 1 is a device row, so device row n
 * shows elements.get(n - 1).
 */
public class ScenarioAdapter extends RecyclerView.Adapter<ScenarioAdapter.BaseViewHolder> {

    /**
     * Entries of any other class still get a device row and bindStatus, but no name, icon or
     * checkbox listener is set for them.
     */
    private final List<Object> elements;
    private List<ScenarioOperation> operations;
    private Context context;

    private final OnOperationChangeListener changeListener;
    /**
     * An element counts as selected only if it is a key here; the value is the operation that
     * getSelectedOperations returns. If two operations share a device id, the later one in the
     * constructor's list replaces the earlier one for the same element.
     */
    private Map<Object, ScenarioOperation> operationsByElement = new HashMap<>();

    /**
     * Called after a checkbox adds or removes a device, but not after the level or duration of a
     * selected device changes.
     */
    public interface OnOperationChangeListener {
        void onOperationsChanged();
    }

    /**
     * The description text is set once when the holder is created, since bindHeader sets nothing.
     */
    class HeaderViewHolder extends BaseViewHolder {

        HeaderViewHolder(View itemView) {
            super(itemView);
            TextView headerText = itemView.findViewById(R.id.tv_text);
            headerText.setText(TranslationManager.getInstance().translate("API_Scenarios_Actions_Description__MAX_100"));

        }
    }

    /**
     * Holds the views of a device row; the bind methods set the name, the icon, the dimming, the
     * state button and the checkbox listener.
     */
    class DeviceViewHolder extends BaseViewHolder {

        private LinearLayout container;
        private CheckBox checkBox;
        private ImageView icon;
        private TextView nameText;
        private TextView detailText;
        private Button stateButton;
        private View rowView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_container);
            checkBox = itemView.findViewById(R.id.cb_item);
            icon = itemView.findViewById(R.id.iv_icon);
            nameText = itemView.findViewById(R.id.tv_device_name);
            detailText = itemView.findViewById(R.id.tv_details);
            stateButton = itemView.findViewById(R.id.tv_state);
            rowView = itemView.findViewById(R.id.ll_check_row);
            // With the checkbox itself not clickable, the row click below is the way to toggle it,
            // which fires whatever listener the last bind installed.
            checkBox.setClickable(false);


            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the checked state only triggers the listener, and the listener
                    // toggles map membership whatever the new checked value is.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

        }
    }

    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Pairs each operation with every LoadControlElement or SelreRo whose reporter id, as a long,
     * equals the operation's device id. A matching element must have a non-null reporter id,
     * because longValue() is called on it. Elements without a match start unselected.
     */
    public ScenarioAdapter(Context context, List<ScenarioOperation> operations, List<Object> elements, OnOperationChangeListener changeListener) {
        this.context = context;
        this.operations = operations;
        this.elements = elements;
        this.changeListener = changeListener;

        for (ScenarioOperation operation : operations) {
            for (Object element : elements) {
                if (element instanceof LoadControlElement && operation.getDeviceId() == ((LoadControlElement) element).getReporterId().longValue()) {
                    operationsByElement.put(element, operation);
                } else if (element instanceof SelreRo && operation.getDeviceId() == ((SelreRo) element).getReporterId().longValue()) {
                    operationsByElement.put(element, operation);
                }
            }
        }
    }

    private boolean isSelected(final Object element) {
        return operationsByElement.containsKey(element);
    }

    /**
     * Sets the name and a fixed charger icon, then wires the checkbox; the position argument is
     * not used.
     */
    private void bindSelreRo(final DeviceViewHolder holder, final SelreRo element, final int position) {
        holder.nameText.setText(element.getName());

        holder.icon.setImageResource(R.drawable.ic_ev_charger_streamlines);

        // The old listener is removed first because a recycled holder still carries the listener
        // for its previous element, and setChecked would otherwise fire it and toggle that
        // element.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelected(element));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The map decides the action, not isChecked: a present entry is removed, and an
                // absent one gets a new operation.
                if (operationsByElement.containsKey(element)) {
                    operationsByElement.remove(element);
                    // The listener call and the full rebind are posted to run after the current
                    // checkbox callback instead of inside it.
                    holder.checkBox.post(new Runnable() {
                        @Override
                        public void run() {
                            if (changeListener != null) {
                                changeListener.onOperationsChanged();
                            }
                            notifyDataSetChanged();
                        }
                    });

                } else {
                    // A newly ticked device starts as a MANUAL operation at level 0 with no
                    // duration, which bindStatus shows as off.
                    ScenarioOperation operation = new ScenarioOperation();
                    operation.setMode("MANUAL");
                    operation.setLevel(0);
                    operation.setDuration(null);
                    operation.setDeviceId(element.getReporterId());

                    operationsByElement.put(element, operation);
                    holder.checkBox.post(new Runnable() {
                        @Override
                        public void run() {
                            if (changeListener != null) {
                                changeListener.onOperationsChanged();
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like bindSelreRo, except that the name comes from getDeviceName and the icon is loaded
     * through loadIcon.
     */
    private void bindLoadControl(final DeviceViewHolder holder, final LoadControlElement element, final int position) {
        holder.nameText.setText(element.getDeviceName());


        loadIcon(holder, element);

        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isSelected(element));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (operationsByElement.containsKey(element)) {
                    operationsByElement.remove(element);
                    holder.checkBox.post(new Runnable() {
                        @Override
                        public void run() {
                            if (changeListener != null) {
                                changeListener.onOperationsChanged();
                            }
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    ScenarioOperation operation = new ScenarioOperation();
                    operation.setMode("MANUAL");
                    operation.setLevel(0);
                    operation.setDuration(null);
                    operation.setDeviceId(element.getReporterId());

                    operationsByElement.put(element, operation);
                    holder.checkBox.post(new Runnable() {
                        @Override
                        public void run() {
                            if (changeListener != null) {
                                changeListener.onOperationsChanged();
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Selected rows are drawn at full opacity with the state button shown, and unselected rows at
     * half opacity with the button INVISIBLE, which still keeps its space. Level 0 is drawn as off
     * and level 100 as on. For any other level the button and detail text are not updated here.
     */
    private void bindStatus(final DeviceViewHolder holder, final Object element, final int position) {
        holder.container.setAlpha(isSelected(element) ? 1f : 0.5f);
        holder.stateButton.setVisibility(isSelected(element) ? View.VISIBLE : View.INVISIBLE);

        if (isSelected(element)) {

            final ScenarioOperation operation = operationsByElement.get(element);
            if (operation.getLevel() == 0) {
                holder.stateButton.setBackgroundResource(R.drawable.orange_button_model);
                holder.stateButton.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_OFF"));
                holder.detailText.setText(TranslationManager.getInstance().translate("API_Scenarios_Turn_Off__MAX_15"));
            } else if (operation.getLevel() == 100) {
                holder.stateButton.setBackgroundResource(R.drawable.green_button_model);
                holder.stateButton.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_ON"));
                String value;
                if (operation.getDuration() != null) {
                    // Durations are in minutes, and a duration of 0 is shown like a missing one,
                    // as a plain turn on.
                    switch (operation.getDuration()) {
                        case 0: {
                            value = TranslationManager.getInstance().translate("API_Scenarios_Turn_On__MAX_15");
                            break;
                        }
                        case 60: {
                            String char1 = "1";
                            String char2 = TranslationManager.getInstance().translate("API_SelreRo_Units_Hr__MAX_10");
                            // Exactly 60 minutes is shown as "1" with the singular hour unit
                            // instead of the "1:00" the default branch would give.
                            value = MessageFormat.format(TranslationManager.getInstance().translate("API_Scenarios_Turn_On_For_X_Time__MAX_30"), char1, char2);
                            break;
                        }
                        default: {

                            // The duration is split into hours and remaining minutes, and the
                            // minutes are padded to two digits. For example, 90 gives hours 1 and
                            // minutes 30, so "1:30" with the plural hours unit. 45 gives hours 0,
                            // so "45" with the minutes unit.
                            int hours = operation.getDuration() / 60;
                            int minutes = operation.getDuration() - hours * 60;
                            String char1 = (hours != 0 ? hours + ":" : "") + String.format("%02d", minutes);
                            String char2 = (hours != 0 ? TranslationManager.getInstance().translate("API_SelreRo_Units_Hrs__MAX_10") : TranslationManager.getInstance().translate("API_SelreRo_Units_Mins__MAX_10"));
                            value = MessageFormat.format(TranslationManager.getInstance().translate("API_Scenarios_Turn_On_For_X_Time__MAX_30"), char1, char2);
                            break;
                        }
                    }
                } else {
                    value = TranslationManager.getInstance().translate("API_Scenarios_Turn_On__MAX_15");
                }
                holder.detailText.setText(value);
            }

            // A tap on an on device turns it off at once and clears its duration. A tap on an off
            // device only opens the picker, and the level stays 0 until Done or the always-on text
            // is used there.
            holder.stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operation.getLevel() == 100) {
                        operation.setLevel(0);
                        operation.setDuration(null);
                    } else {
                        showDurationPicker(operationsByElement.get(element));
                    }
                    // The rebind happens right after the tap, before any choice in the picker. The
                    // picker rebinds again when it changes the operation.
                    notifyDataSetChanged();
                }
            });
        } else {
            // The detail text is cleared so that a recycled holder does not keep the text of a
            // previously selected device.
            holder.detailText.setText("");
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Any view type other than 0 or 1 falls back to a header holder.
        if (type == 0) {
            return createHeaderHolder(viewGroup);
        }
        if (type == 1) {
            return createDeviceHolder(viewGroup);
        }

        return createHeaderHolder(viewGroup);
    }

    private HeaderViewHolder createHeaderHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_item_layout, parent, false);
        return new HeaderViewHolder(view);
    }

    private DeviceViewHolder createDeviceHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selectable_device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, and every other position, including a negative one, is a
        // device row.
        if (position == 0) {
            return 0;
        }
        else if (position > 0) {
            return 1;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        // The header needs no binding work here because its text was set when the holder was
        // created.
        if (getItemViewType(position) == 0) {
            bindHeader((HeaderViewHolder) viewHolder);
        }
        if (getItemViewType(position) == 1) {
            // position 0 is the header, so elements are shifted by one
            Object element = elements.get(position - 1);
            DeviceViewHolder deviceViewHolder = ((DeviceViewHolder) viewHolder);

            // bindStatus runs first and reads the selection as it was before this bind; the
            // type-specific bind then sets the checkbox from the same map.
            bindStatus(deviceViewHolder, element, position);

            if (element instanceof LoadControlElement) {
                bindLoadControl(deviceViewHolder, (LoadControlElement) element, position);
            } else if (element instanceof SelreRo) {
                bindSelreRo(deviceViewHolder, (SelreRo) element, position);
            }
        }
    }

    private void bindHeader(HeaderViewHolder headerViewHolder) {
    }

    /**
     * An icon is fetched only when the element has a non-empty icon name, the static
     * LoadDeviceResponse.icons map exists, and the map has that name. Otherwise the
     * unknown-appliance drawable is shown, and the same drawable is the placeholder while the
     * image loads.
     */
    private void loadIcon(DeviceViewHolder holder, LoadControlElement responseElement) {

        String iconName = responseElement.getIconName();
        if (!TextUtils.isEmpty(iconName) && LoadDeviceResponse.icons != null && LoadDeviceResponse.icons.containsKey(iconName)) {
            // The URL is the API base URL passed through UiUtils.replaceLast with "/" and "",
            // followed by the icon path from the map.
            String url =
                    UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + LoadDeviceResponse.icons.get(iconName);
            MainApiClient.getPicasso().load(url).placeholder(R.drawable.ic_load_responsive_appliance_unknown).fit().centerInside().into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.ic_load_responsive_appliance_unknown);
        }
    }

    /**
     * The count adds the header to the devices, so 3 elements give 4 rows and position 3 binds
     * elements.get(2).
     */
    @Override
    public int getItemCount() {
        // one extra row for the header
        return elements.size() + 1;
    }

    /**
     * Returns a new list of the same operation objects, so later edits made through the adapter
     * still show in them. The order follows the HashMap iteration, not the row order.
     */
    public ArrayList<ScenarioOperation> getSelectedOperations() {
        return new ArrayList<>(operationsByElement.values());
    }

    /**
     * Opens a bottom sheet with a wheel of 26 duration labels, plus an always-on choice, for one
     * operation. Done sets the chosen minutes and level 100, always-on sets level 100 with no
     * duration, and cancel leaves the operation as it was.
     */
    private void showDurationPicker(final ScenarioOperation operation) {

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        // The context passed to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        final View bottomSheetView = ((Activity) context).getLayoutInflater().inflate(R.layout.duration_bottom_picker, null);
        bottomSheetDialog.setContentView(bottomSheetView);
        // The behaviour belongs to the sheet's parent container. The peek height is set in onShow
        // because the content height is known only after layout, and using the full height makes
        // the sheet open fully instead of partly.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                behavior.setPeekHeight(bottomSheetView.getHeight());
            }
        });

        final NumberPicker picker = (NumberPicker) bottomSheetView.findViewById(R.id.np_duration);

        Button done = (Button) bottomSheetView.findViewById(R.id.btn_done);
        Button cancel = (Button) bottomSheetView.findViewById(R.id.btn_cancel);
        TextView alwaysOnText = (TextView) bottomSheetView.findViewById(R.id.tv_always_on);

        List<String> values = new ArrayList<>();
        values.add("15 " + TranslationManager.getInstance().translate("API_SelreRo_Units_Minutes__MAX_15"));
        values.add("30 " + TranslationManager.getInstance().translate("API_SelreRo_Units_Minutes__MAX_15"));
        values.add("45 " + TranslationManager.getInstance().translate("API_SelreRo_Units_Minutes__MAX_15"));
        values.add("1:00 " + TranslationManager.getInstance().translate("API_SelreRo_Units_Hour__MAX_15"));

        // The loop adds labels from 90 to 720 minutes in 30-minute steps, which is 22 entries, so
        // with the first four the indices run from 0 to 25. For example, 90 gives "1:30" and 720
        // gives "12:00".
        int min = 90;
        while (min <= 12 * 60) {
            int hours = min / 60;
            int minutes = min - hours * 60;
            values.add(hours + ":" + String.format("%02d", minutes) +
                    " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Hours__MAX_15"));
            min += 30;
        }

        picker.setMinValue(0);
        // The wheel shows the label list by index, so the picker value is a position in values,
        // not a number of minutes.
        picker.setMaxValue(values.size() - 1);
        picker.setDisplayedValues(values.toArray(new String[values.size()]));
        // keep the keyboard from opening on the picker
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // A device with no duration starts on index 3, the "1:00" entry.
        if (operation.getDuration() == null) {
            picker.setValue(3);
        }

        alwaysOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always on is level 100 with no duration, which bindStatus shows as a plain turn
                // on.
                operation.setDuration(null);
                operation.setLevel(100);
                notifyDataSetChanged();
                bottomSheetDialog.hide();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each index maps back to the minutes of its label. Indices 0 to 3 give 15, 30, 45
                // and 60, and from index 4 the value is 90 + 30 × (index − 4), so index 5 gives
                // 120. Any other value would leave the duration unchanged.
                switch (picker.getValue()) {
                    case 0: {
                        operation.setDuration(15);
                        break;
                    }
                    case 1: {
                        operation.setDuration(30);
                        break;
                    }
                    case 2: {
                        operation.setDuration(45);
                        break;
                    }
                    case 3: {
                        operation.setDuration(60);
                        break;
                    }
                    case 4: {
                        operation.setDuration(90);
                        break;
                    }
                    case 5: {
                        operation.setDuration(120);
                        break;
                    }
                    case 6: {
                        operation.setDuration(150);
                        break;
                    }
                    case 7: {
                        operation.setDuration(180);
                        break;
                    }
                    case 8: {
                        operation.setDuration(210);
                        break;
                    }
                    case 9: {
                        operation.setDuration(240);
                        break;
                    }
                    case 10: {
                        operation.setDuration(270);
                        break;
                    }
                    case 11: {
                        operation.setDuration(300);
                        break;
                    }
                    case 12: {
                        operation.setDuration(330);
                        break;
                    }
                    case 13: {
                        operation.setDuration(360);
                        break;
                    }
                    case 14: {
                        operation.setDuration(390);
                        break;
                    }
                    case 15: {
                        operation.setDuration(420);
                        break;
                    }
                    case 16: {
                        operation.setDuration(450);
                        break;
                    }
                    case 17: {
                        operation.setDuration(480);
                        break;
                    }
                    case 18: {
                        operation.setDuration(510);
                        break;
                    }
                    case 19: {
                        operation.setDuration(540);
                        break;
                    }
                    case 20: {
                        operation.setDuration(570);
                        break;
                    }
                    case 21: {
                        operation.setDuration(600);
                        break;
                    }
                    case 22: {
                        operation.setDuration(630);
                        break;
                    }
                    case 23: {
                        operation.setDuration(660);
                        break;
                    }
                    case 24: {
                        operation.setDuration(690);
                        break;
                    }
                    case 25: {
                        operation.setDuration(720);
                        break;
                    }
                }
                // Done always switches the device on, even if the duration is left as it was; the
                // change listener is not called from the picker.
                operation.setLevel(100);
                notifyDataSetChanged();
                bottomSheetDialog.hide();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the sheet, so the operation keeps level 0 and the row stays
                // off.
                bottomSheetDialog.hide();
            }
        });

        bottomSheetDialog.show();
    }
}
