/*
 * Drives a RecyclerView whose first row is a header with automatic and custom mode buttons and
 * whose remaining rows are devices ranked for excess-PV use. Two lists back the rows: autoDevices
 * in automatic mode and manualDevices in custom mode. The custom list can be reordered by dragging
 * through ItemMoveCallback, while a battery row only jumps between the two ends. Flipping a
 * device's toggle updates the model at once, sends that device's configuration to the server and
 * offers an undo popup on success. The hosting activity reads the chosen mode and order through
 * buildPriorities or buildPrioritiesRequest, and uses markBusy and markIdle to block input.
 */
package app.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.DevicePriority;
import com.evnelio.common.models.ExcessPvPriorities;
import com.evnelio.common.models.ExcessPvPrioritiesRequest;
import com.evnelio.common.models.LoadDeviceExcessPVConfiguration;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.ValidationResult;
import com.evnelio.common.ui.PopupMessage;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.homeautomation.R;
import com.evnelio.homeautomation.activities.SolarPrioritiesActivity;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.state.ActivationAnalytics;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import touch.ItemMoveCallback;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Adapter position 0 is always the header, and a device at list index i sits at position i + 1.
 * That is why the handlers below subtract 1 from getAdapterPosition() before indexing a list.
 */
public class ExcessPvPrioritiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemMoveCallback.ItemMoveListener {

    /**
     * Package-visible so that RotateArrowTask can post back onto the UI thread through it.
     */
    SolarPrioritiesActivity activity;
    /**
     * Order the user edits in custom mode, and the list saved when manual mode is chosen or
     * pending. In automatic mode it starts as a separate list holding the same entries as
     * autoDevices.
     */
    private ArrayList<DevicePriority> manualDevices;
    /**
     * Rows shown in automatic mode. It is left empty when the adapter starts with a pending manual
     * order, so automatic mode then shows only the header.
     */
    private ArrayList<DevicePriority> autoDevices;
    private ExcessPvPriorities priorities;
    private Long siteId;
    private TextView hintView;
    /**
     * Undo popup from the last successful toggle. Touches on a row, a drag handle or a mode button
     * dismiss it.
     */
    private PopupMessage snackbar;
    private boolean manualMode;
    /**
     * Header height taken from its first non-zero layout. It is the collapsed height for the
     * expand and collapse animations, and 0 means it has not been measured yet.
     */
    private int itemHeight;
    /**
     * Bottom margin handed to the undo popup; the host sets it through setBottomMargin.
     */
    private int bottomMargin;
    /**
     * Supplied through setItemTouchHelper; the drag handle asks it to start a drag on touch down.
     */
    private androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper;
    private PriorityListener listener;
    private final FirebaseAnalytics analytics;
    private com.google.android.gms.analytics.Tracker tracker = AnalyticsProvider.getInstance().getTracker();

    /**
     * While true, the mode buttons, undo and drag handles ignore input. It is set by markBusy and
     * by a battery move, and cleared by markIdle or by RotateArrowRunnable one second after that
     * move.
     */
    boolean busy = false;
    /**
     * True when a manual order exists: the saved mode is MANUAL in the first constructor, or the
     * caller passes the flag. It makes the save methods use manualDevices even while automatic is
     * selected, and it makes automatic mode expand the empty-list text.
     */
    private boolean manualPending = false;
    /**
     * Set by any mode-button click or drag start; the host reads it with isUserChanged and can
     * reset it with setUserChanged.
     */
    private boolean userChanged = false;

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header (type 0). onCreateViewHolder inflates a device row for type 1
        // and the header for anything else.
        if (position == 0) {
            return 0;  // Mode Buttons
        } else {
            return 1;  // Device item
        }
    }

    /**
     * Lets the host show progress around toggle requests. onRequestStarted runs just before each
     * toggle request is queued, and onRequestFinished runs in the callback branches below.
     */
    public interface PriorityListener {
        void onRequestFinished();
        void onRequestStarted();
    }

    /**
     * Derives the mode from the saved priorities, so priorities must be non-null here. A mode of
     * "MANUAL" in any letter case selects custom mode and treats the received devices as a pending
     * manual order; anything else treats them as the automatic ranking.
     */
    public ExcessPvPrioritiesAdapter(ExcessPvPriorities priorities,
                                     TextView hintView,
                                     Long siteId,
                                     SolarPrioritiesActivity activity,
                                     PriorityListener listener) {
        this.priorities = priorities;
        this.siteId = siteId;
        this.manualMode = "MANUAL".equalsIgnoreCase(priorities.getMode());
        this.hintView = hintView;
        this.activity = activity;
        if (this.manualMode) {
            // In manual mode the received list itself becomes manualDevices, and autoDevices
            // starts empty.
            manualDevices = priorities.getDevices();
            autoDevices = new ArrayList<>();
            manualPending=true;
        }
        else{
            autoDevices = priorities.getDevices();
            // The ArrayList copy constructor copies only references: both lists hold the same
            // DevicePriority objects, but their order can change independently.
            manualDevices = new ArrayList<>(autoDevices);
        }

        TranslationManager.getInstance().getString("API_Priority_Unlimited");

        TranslationManager.getInstance().getString(TranslationManager.loadControlShortMinute);
        TranslationManager.getInstance().getString("API_LoadControl_Schedule_Hours_Title");
        this.analytics=FirebaseAnalytics.getInstance(activity);
        this.listener=listener;
    }

    /**
     * Lets the caller set the mode and the pending flag directly. The pending flag, not the mode,
     * decides which list receives the devices, and a null priorities gives empty lists.
     */
    public ExcessPvPrioritiesAdapter(ExcessPvPriorities priorities,
                                     TextView hintView,
                                     Long siteId,
                                     SolarPrioritiesActivity activity,
                                     PriorityListener listener,
                                     boolean manualMode,
                                     boolean manualPending) {
        this.priorities = priorities;
        this.hintView = hintView;
        this.siteId = siteId;
        this.activity = activity;
        this.manualMode = manualMode;
        this.manualPending = manualPending;
        if (manualPending) {
            manualDevices = priorities != null ? priorities.getDevices() : new ArrayList<>();
            autoDevices = new ArrayList<>();
        }
        else{
            autoDevices = priorities != null ? priorities.getDevices() : new ArrayList<>();
            manualDevices = new ArrayList<>(autoDevices);
        }

        TranslationManager.getInstance().getString("API_Priority_Unlimited");

        TranslationManager.getInstance().getString(TranslationManager.loadControlShortMinute);
        TranslationManager.getInstance().getString("API_LoadControl_Schedule_Hours_Title");
        this.analytics=FirebaseAnalytics.getInstance(activity);
        this.listener=listener;
    }


    /**
     * Restyles the header for automatic mode and rebinds every row so device rows return to their
     * automatic layout. The new layout params fix both buttons at their current measured size. The
     * automatic button gets a -4 right margin and the custom one none, which mirrors
     * switchToManual.
     */
    private void switchToAutomatic(final ModeButtonsViewHolder holder) {
        manualMode = false;
        holder.descriptionText.setText(TranslationManager.getInstance().getString("API_Priority_Automatic_Description_Text"));
        holder.customButton.setTextColor(activity.getResources().getColor(R.color.DR_Table_Header));
        holder.customButton.setBackground(activity.getResources().getDrawable(R.drawable.charge_discharge_button_not_selected));

        final LinearLayout.LayoutParams automaticParams = new LinearLayout.LayoutParams(holder.automaticButton.getWidth(), holder.automaticButton.getHeight());
        final LinearLayout.LayoutParams customParams = new LinearLayout.LayoutParams(holder.customButton.getWidth(), holder.customButton.getHeight());

        customParams.setMargins(0, 0, 0, 0);
        automaticParams.setMargins(0, 0, -4, 0);

        holder.customButton.setLayoutParams(customParams);
        holder.automaticButton.setLayoutParams(automaticParams);

        setButtonElevation(holder, true);

        holder.automaticButton.setTextColor(activity.getResources().getColor(R.color.noticeSmall));
        holder.automaticButton.setBackground(activity.getResources().getDrawable(R.drawable.charge_discharge_button_selected));
        // With a pending manual order, automatic mode has no device rows, so the header expands to
        // show the empty-list text.
        expandHeaderIfNeeded(holder);
        notifyDataSetChanged();
    }

    /**
     * Acts only in automatic mode with a pending manual order. It expands the empty text and
     * updates the activity's save button label for that mode.
     */
    private void expandHeaderIfNeeded(final ModeButtonsViewHolder holder) {
        if (!manualMode && manualPending) {
            expandView(holder.contentView, holder.emptyText);
            if (activity != null)
                activity.setSaveButtonText(manualMode);
        }
    }

    /**
     * Called once the header's height is known. Automatic mode with a pending order expands the
     * header; every other case goes through updateHeader, which collapses it only in manual mode.
     */
    private void refreshHeader(ModeButtonsViewHolder holder) {
        if (!manualMode && manualPending)
            expandHeaderIfNeeded(holder);
        else
            updateHeader(holder);
    }

    /**
     * Styles both mode buttons and the description from the current mode on every bind, then
     * installs the click handlers. A click while busy is ignored. Otherwise it dismisses the undo
     * popup, marks the change and resets the save button, and it switches only when the other mode
     * was active.
     */
    private void bindModeButtons(ModeButtonsViewHolder holder) {

        holder.automaticButton.setBackground(manualMode ? activity.getResources().getDrawable(R.drawable.charge_discharge_button_not_selected) : activity.getResources().getDrawable(R.drawable.charge_discharge_button_selected));
        holder.automaticButton.setTextColor(manualMode ? activity.getResources().getColor(R.color.DR_Table_Header) : activity.getResources().getColor(R.color.DR_Table_Grid));

        holder.customButton.setBackground(manualMode ? activity.getResources().getDrawable(R.drawable.charge_discharge_button_selected) : activity.getResources().getDrawable(R.drawable.charge_discharge_button_not_selected));
        holder.customButton.setTextColor(manualMode ? activity.getResources().getColor(R.color.DR_Table_Grid) : activity.getResources().getColor(R.color.DR_Table_Header));
        StringBuilder builder = new StringBuilder(manualMode ? TranslationManager.getInstance().getString("API_Priority_Customized_Description_Text") : TranslationManager.getInstance().getString("API_Priority_Automatic_Description_Text"));
        holder.descriptionText.setText(builder.toString());
        // Passes true when automatic is selected, which raises the automatic button.
        setButtonElevation(holder, manualMode ? false : true);

        // Before the first layout itemHeight is still 0, so the collapse would have no target
        // height. The layout listener in onCreateViewHolder handles that first pass.
        if (itemHeight != 0)
            updateHeader(holder);
        holder.automaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                ExcessPvPrioritiesAdapter.this.dismissSnackbar();
                userChanged = true;
                activity.resetSaveButton();
                if (manualMode)
                    switchToAutomatic(holder);
            }
        });

        holder.customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) return;
                ExcessPvPrioritiesAdapter.this.dismissSnackbar();
                activity.resetSaveButton();
                userChanged = true;
                if (!manualMode) {
                    switchToManual(holder);
                }
            }
        });
    }

    /**
     * Selects custom mode. The custom button gets the selected style and a -4 left margin, the
     * header collapses its empty text if it is shown, and all rows rebind in manual style.
     */
    private void switchToManual(final ModeButtonsViewHolder holder) {
        manualMode = true;
        holder.customButton.setBackground(activity.getResources().getDrawable(R.drawable.charge_discharge_button_selected));
        holder.customButton.setTextColor(activity.getResources().getColor(R.color.noticeSmall));

        holder.automaticButton.setBackground(activity.getResources().getDrawable(R.drawable.charge_discharge_button_not_selected));
        holder.automaticButton.setTextColor(activity.getResources().getColor(R.color.DR_Table_Header));


        final LinearLayout.LayoutParams customParams =  new LinearLayout.LayoutParams(holder.customButton.getWidth(), holder.customButton.getHeight());
        final LinearLayout.LayoutParams automaticParams = new LinearLayout.LayoutParams(holder.automaticButton.getWidth(), holder.automaticButton.getHeight());

        customParams.setMargins(-4, 0, 0, 0);
        automaticParams.setMargins(0, 0, 0, 0);

        holder.customButton.setLayoutParams(customParams);
        holder.automaticButton.setLayoutParams(automaticParams);

        setButtonElevation(holder,false);

        holder.descriptionText.setText(TranslationManager.getInstance().getString("API_Priority_Customized_Description_Text"));

        updateHeader(holder);
        notifyDataSetChanged();

    }

    /**
     * Animates the header content from its current height down to itemHeight. The empty text is
     * hidden only when the animation ends, so it stays visible while the area shrinks. Returns at
     * once when the text is already gone, so repeat calls do nothing.
     */
    private void collapseAndHide(final View contentView, final TextView emptyText) {
        if (emptyText.getVisibility()==View.GONE) return;

        final int currentHeight=contentView.getHeight();
        contentView.measure(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.AT_MOST));

        ValueAnimator animator = createHeightAnimator(currentHeight, itemHeight,contentView);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                emptyText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void expandView(final View contentView, final TextView emptyText) {
        // Returns early when the text is already visible, so repeat calls do nothing.
        if (emptyText.getVisibility()==View.VISIBLE) return;

        // The text is shown before measuring so that the measured height includes it.
        emptyText.setVisibility(View.VISIBLE);

        // AT_MOST 900 caps the measured height, so the expanded target never exceeds 900 px.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));

        final int targetHeight = contentView.getMeasuredHeight();

        // Grows the area from the collapsed header height up to the measured content height.
        ValueAnimator animator = createHeightAnimator(itemHeight, targetHeight,contentView);

        animator.start();
    }

    /**
     * When the argument is true, the automatic button is raised by 4 and the custom one stays
     * flat; when it is false, the reverse. translationZ exists only from API 21, so older devices
     * skip it. The argument hides the field of the same name.
     */
    private void setButtonElevation(final ModeButtonsViewHolder holder, boolean manualMode) {
        if (Build.VERSION.SDK_INT >= 21) {
            holder.automaticButton.setTranslationZ(manualMode ? 4 : 0);
            holder.customButton.setTranslationZ(manualMode ? 0 : 4);
        }
    }

    /**
     * Maps row position to device index position - 1, so position 3 reads index 2, then sets the
     * icon, row content and listeners. The listeners are set on every bind and read
     * holder.getAdapterPosition() when they fire, so they follow the row after it moves.
     */
    private void bindDeviceHolder(DeviceViewHolder holder, int position) {
        int devicePos = position - 1;
        loadDeviceIcon(devicePos, holder);

        bindDeviceRow(devicePos, holder);

        // Returns true, consuming every touch on the row body; the drag handle has its own
        // listener.
        holder.rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                ExcessPvPrioritiesAdapter.this.dismissSnackbar();
                return true;
            }
        });
        setupDragTouch(holder);

        holder.enableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDeviceEnabled(holder);
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Home Automation", "Priorities Change").setLabel("Toggle").build());
                Bundle bundle = new Bundle();
                bundle.putString("action", "Toggle");
                analytics.logEvent("HA_Priorities_Change", bundle);
            }
        });

        holder.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posDuration, long id) {
                // Spinner choices made while automatic mode is active are not stored.
                if (!manualMode) return;
                manualDevices.get(holder.getAdapterPosition() - 1).setSelectedDurationPosition(posDuration);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * On touch down on the handle, logs which kind of row is being dragged and starts the drag. A
     * battery row also shows its arrow, using rotation 0 at position 1 and 180 elsewhere, and
     * fades in the hint. Returns false so the touch is not consumed. While busy, the touch only
     * dismisses the undo popup.
     */
    private void setupDragTouch(final DeviceViewHolder holder) {
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                ExcessPvPrioritiesAdapter.this.dismissSnackbar();
                if (busy) return false;
                if (androidx.core.view.MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN) {
                    if (itemTouchHelper != null) {
                        if ("BATTERY".equalsIgnoreCase(manualDevices.get(holder.getAdapterPosition() - 1).getType())) {
                            holder.arrowIcon.setVisibility(View.VISIBLE);
                            if (holder.getAdapterPosition() <= 1)
                                holder.arrowIcon.setRotation(0);
                            else
                                holder.arrowIcon.setRotation(180);
                            fadeInHint();
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Home Automation", "Priorities Change").setLabel("Battery").build());
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Battery");
                            analytics.logEvent("HA_Priorities_Change", bundle);

                        } else {
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Home Automation", "Priorities Change").setLabel("Device").build());
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "Device");
                            analytics.logEvent("HA_Priorities_Change", bundle);

                        }

                    }

                    // Marks the change and resets the save button as soon as a drag starts, before
                    // any row actually moves.
                    itemTouchHelper.startDrag(holder);
                    userChanged = true;
                    activity.resetSaveButton();

                }
                return false;
            }
        });
    }

    /**
     * In manual mode the row shows manualDevices. In automatic mode it shows autoDevices at the
     * same index, and nothing when that list is empty.
     */
    private void bindDeviceRow(int devicePos, DeviceViewHolder holder) {
        final DevicePriority manualDevice = manualDevices.get(devicePos);
        final DevicePriority deviceInAuto = autoDevices.size() > 0 ? autoDevices.get(devicePos) : null;

        if (manualMode)
            bindManualDevice(devicePos, holder, manualDevice);
        else if (deviceInAuto != null)
            bindAutoDevice(devicePos, holder, deviceInAuto);
    }

    /**
     * Moves a non-battery row one step during a drag, using adapter positions (list index + 1). It
     * refuses to enter position 1 when a battery is first, or the last position when a battery is
     * last, so the battery keeps its edge. Example with four devices and a battery at index 3:
     * toPos 4 equals size 4 and index 3 is the battery, so nothing moves.
     */
    private void moveDevice(int fromPos, int toPos, DevicePriority manualDevice) {

        if (toPos == 1 && "BATTERY".equalsIgnoreCase(manualDevices.get(0).getType())) {
            return;
        }

        if (toPos == manualDevices.size() && "BATTERY".equalsIgnoreCase(manualDevices.get(manualDevices.size() - 1).getType())) {
            return;
        }


            // The entry is replaced by a new DevicePriority built from it: the old one is removed
            // at its old index and the new one is inserted at the target index.
            DevicePriority newDevice = new DevicePriority(manualDevice);
            manualDevices.remove(fromPos - 1);
            manualDevices.add(toPos - 1, newDevice);
            notifyItemMoved(fromPos, toPos);

    }

    public void dismissSnackbar() {
        if (snackbar != null && snackbar.isShowing())
            snackbar.dismiss();
    }

    public Boolean getManualMode() {
        return manualMode;
    }

    /**
     * Writes the chosen mode and list into the priorities object given at construction, and
     * returns that same object. A pending manual order keeps manualDevices as the saved list even
     * while the mode is "AUTO".
     */
    public ExcessPvPriorities buildPriorities() {
        priorities.setMode(manualMode ? "MANUAL" : "AUTO");
        priorities.setDevices((manualMode || manualPending) ? manualDevices : autoDevices);
        return priorities;
    }

    /**
     * Builds a new request whose device IDs follow the list order, so list position is the
     * priority that is sent. The list is chosen the same way as in buildPriorities. Example:
     * manual list [A, B, C] gives the IDs of A, B and C in that order.
     */
    public ExcessPvPrioritiesRequest buildPrioritiesRequest() {
        ExcessPvPrioritiesRequest ret = new ExcessPvPrioritiesRequest();
        ret.setMode(manualMode ? "MANUAL" : "AUTO");
        List<DevicePriority> list = (manualMode || manualPending) ? manualDevices : autoDevices;
        for (DevicePriority devicePriority : list) {
            ret.getDevicesIds().add(devicePriority.getDeviceId());
        }
        return ret;
    }

    public boolean isManualPending() {
        return manualPending;
    }

    public boolean hasManualPendingFlag() {
        return manualPending;
    }

    public boolean isUserChanged() {
        return userChanged;
    }

    /**
     * Blocks the mode buttons, undo and drag handles until markIdle or a pending arrow task clears
     * busy.
     */
    public void markBusy() {
        this.busy = true;
    }

    @Override
    public void onRowMoved(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPos = from.getAdapterPosition();
        int toPos = to.getAdapterPosition();
        // fromPos - 1 turns the adapter position into a list index.
        DevicePriority manualDevice = manualDevices.get(fromPos - 1);
        if (manualDevice != null) {
            if ("BATTERY".equalsIgnoreCase(manualDevice.getType())) {
                moveBatteryToEdge(fromPos, manualDevice);
                scheduleRotateArrow(from, fromPos, toPos);
            } else {
                moveDevice(fromPos, toPos, manualDevice);
            }
        }
    }

    private void scheduleRotateArrow(RecyclerView.ViewHolder from, int fromPos, int toPos) {
        // Only a battery move made while not busy starts a timer. One second later RotateArrowTask
        // turns the arrow and clears busy.
        if (!busy) {
            busy = true;
            final Timer t = new Timer();
            t.schedule(new RotateArrowTask(this, from, fromPos, toPos), 1 * 1000);
        }
    }

    // The battery jumps between the first and the last position
    private void moveBatteryToEdge(int fromPos, DevicePriority manualDevice) {
        DevicePriority newDevice = new DevicePriority(manualDevice);
        // From position 1 the battery goes to the end, and from the last position to the front;
        // from a middle position nothing changes. Example with three devices: fromPos 1 removes
        // index 0, appends the battery and reports a move from 1 to 3.
        if (fromPos == 1) {
            manualDevices.remove(fromPos - 1);
            manualDevices.add(newDevice);
            notifyItemMoved(1, manualDevices.size());
        } else if (fromPos == manualDevices.size()) {
            manualDevices.remove(fromPos - 1);
            manualDevices.add(0, newDevice);
            notifyItemMoved(manualDevices.size(), 1);
        }
    }

    @Override
    public void onRowClear(RecyclerView.ViewHolder viewHolder) {
        // Runs when a drag ends and hides the arrow that was shown on touch down.
        if (viewHolder instanceof DeviceViewHolder) {
            ((DeviceViewHolder) viewHolder).arrowIcon.setVisibility(View.GONE);
        }
    }

    /**
     * In manual mode, collapses the empty text and updates the save button label; in automatic
     * mode it does nothing.
     */
    private void updateHeader(ModeButtonsViewHolder holder) {
        if (manualMode) {
            collapseAndHide(holder.contentView, holder.emptyText);
            if (activity != null)
                activity.setSaveButtonText(manualMode);
        }
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setItemTouchHelper(androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setUserChanged(boolean userChanged) {
        this.userChanged = userChanged;
    }


    /**
     * Makes the hint visible when the fade starts and raises alpha from 0 to 1 over 500 ms. Each
     * battery touch restarts the fade from 0.
     */
    private void fadeInHint() {
        ValueAnimator va = ObjectAnimator.ofFloat(hintView, "alpha", 0f, 1f);
        va.setDuration(500);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hintView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Finds a device in the other list by case-insensitive serial number, skipping null entries.
     * The given device's serial must be non-null. When nothing matches it returns 0, so the caller
     * then updates the first entry.
     */
    private int indexOfDevice(DevicePriority manualDevice, List<DevicePriority> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) continue;
            if (manualDevice.getSerialNumber().equalsIgnoreCase(list.get(i).getSerialNumber()))
                return i;
        }
        return 0;
    }

    /**
     * Applies read-only automatic styling: slides the row back to x 0, disables and whitens the
     * spinner, and hides the drag handle. A battery keeps full alpha and no toggle. Other devices
     * show the toggle, with a null excess-PV flag read as off.
     */
    private void bindAutoDevice(int position, DeviceViewHolder holder, DevicePriority deviceInAuto) {
        ObjectAnimator.ofFloat(holder.sliderRow,
                "translationX", 0)
                .setDuration(250)
                .start();
        holder.nameText.setText(deviceInAuto.getName());
        holder.modeSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        holder.modeSpinner.setEnabled(false);
        holder.dragHandle.setVisibility(View.INVISIBLE);
        if ("BATTERY".equalsIgnoreCase(deviceInAuto.getType())) {
            setItemAlpha(holder, true);
            holder.enableToggle.setVisibility(View.GONE);
            holder.statusText.setText(TranslationManager.getInstance().getString("API_Priority_Target_Charge"));
        } else {
            holder.enableToggle.setChecked(deviceInAuto.getExcessPVEnabled() != null ? deviceInAuto.getExcessPVEnabled() : false);
            setItemAlpha(holder, deviceInAuto.getExcessPVEnabled() != null ? deviceInAuto.getExcessPVEnabled() : false);
            holder.enableToggle.setVisibility(View.VISIBLE);
            holder.statusText.setText(TranslationManager.getInstance().getString("API_Priority_Max_Solar_Duration"));

        }


    }

    /**
     * Applies editable styling: slides the row by the visible_tasks dimension and shows the drag
     * handle. A battery always has its spinner enabled. Other devices enable and tint the spinner
     * only when excess PV is on, and their flag is unboxed here, so it must be non-null.
     */
    private void bindManualDevice(int position, DeviceViewHolder holder, DevicePriority manualDevice) {
        ObjectAnimator.ofFloat(holder.sliderRow, "translationX", activity.getResources().getDimension(R.dimen.visible_tasks)).setDuration(250).start();
        holder.enableToggle.setVisibility(View.VISIBLE);
        holder.dragHandle.setVisibility(View.VISIBLE);
        if ("BATTERY".equalsIgnoreCase(manualDevice.getType())) {
            holder.statusText.setText(TranslationManager.getInstance().getString("API_Priority_Target_Charge"));
            holder.enableToggle.setVisibility(View.GONE);
            holder.modeSpinner.setEnabled(true);
            setItemAlpha(holder, true);
            holder.modeSpinner.getBackground().setColorFilter(activity.getResources().getColor(R.color.DR_Table_Grid), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.enableToggle.setChecked(manualDevice.getExcessPVEnabled());
            holder.statusText.setText(TranslationManager.getInstance().getString("API_Priority_Max_Solar_Duration"));
            holder.modeSpinner.getBackground().setColorFilter(manualDevice.getExcessPVEnabled() ? activity.getResources().getColor(R.color.DR_Table_Grid) : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            holder.modeSpinner.setEnabled(manualDevice.getExcessPVEnabled());
            setItemAlpha(holder, manualDevice.getExcessPVEnabled());
        }

        holder.nameText.setText(manualDevice.getName());
        // Restores the spinner choice kept in the model, so drags and rebinds keep each device's
        // selection.
        holder.modeSpinner.setSelection(manualDevice.getSelectedDurationPosition());
    }

    /**
     * Enabled rows are drawn at full opacity, disabled ones at half.
     */
    private void setItemAlpha(DeviceViewHolder holder, boolean enabled) {
        holder.enableToggle.setAlpha(enabled ? 1.0f : 0.5f);
        holder.nameText.setAlpha(enabled ? 1.0f : 0.5f);
        holder.iconView.setAlpha(enabled ? 1.0f : 0.5f);

    }

    /**
     * Loads the icon for the device at this list index from the active mode's list. A known icon
     * name maps through LoadDeviceResponse.icons to a path, which is appended to the API base URL
     * after its last '/' is removed. A placeholder shows while the image loads. An empty or
     * unknown name, or a missing icon map, falls back to a fixed drawable.
     */
    private void loadDeviceIcon(int position, DeviceViewHolder holder) {
        String icon = (manualMode ? manualDevices : autoDevices).get(position).getIconName();
        if (!TextUtils.isEmpty(icon) && LoadDeviceResponse.icons != null && LoadDeviceResponse.icons.containsKey(icon)) {
            String response = LoadDeviceResponse.icons.get(icon);

            String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "") + response;
            MainApiClient.getPicasso().load(url).placeholder(R.drawable.ha_device).fit().centerInside().into(holder.iconView);
        } else
            holder.iconView.setImageResource(R.drawable.device_edit);

    }

    private void toggleDeviceEnabled(final DeviceViewHolder holder) {
        applyToggle(holder, true);
    }

    /**
     * Routes the toggle to the current mode's list. The boolean is passed on as showSnackbar: true
     * from the toggle click and false from undo, so an undo does not offer another undo.
     */
    private void applyToggle(DeviceViewHolder holder, boolean analytics) {
        if (manualMode) {
            toggleManualExcessPv(holder,analytics);
        } else {
            toggleAutoExcessPv(holder,analytics);
        }
    }

    /**
     * Shows the popup above the toggle after a successful request. Its text uses the toggle's
     * current checked state to choose the enabled or disabled message, with an empty name when the
     * device has none.
     */
    private void showUndoSnackbar(final DeviceViewHolder holder) {

        snackbar = PopupMessage.make(activity).setLayout(R.layout.custom_snackbar_devices)
                .setBackgroundColor(R.color.alertSystemConn)
                .setDuration(PopupMessage.Duration.LONG)
                .setBottomMargin(bottomMargin)
                .setAnchorView(holder.enableToggle);

        snackbar.show();

        TextView text = (TextView) snackbar.getView().findViewById(R.id.textMessage);
        TextView undoTextView = (TextView) snackbar.getView().findViewById(R.id.btnUndo);
        undoTextView.setText(TranslationManager.getInstance().getString("API_Undo"));
        // Reads the name from the list of the current mode, at the row's current position.
        String deviceName = manualMode ? manualDevices.get(holder.getAdapterPosition() - 1).getName() : autoDevices.get(holder.getAdapterPosition() - 1).getName();
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "";
        }
        text.setText(holder.enableToggle.isChecked() ? TranslationManager.getInstance().getFormattedString("API_Priority_Enable_Device_Message", deviceName) : TranslationManager.getInstance().getFormattedString("API_Priority_Disable_Device_Message", deviceName));
        undoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unless busy, undo flips the toggle back and sends the reverse request without
                // showing a new popup.
                if (busy) return;
                holder.enableToggle.setChecked(!holder.enableToggle.isChecked());
                applyToggle(holder, false);
                snackbar.dismiss();
            }
        });
    }

    /**
     * Flips the device's excess-PV flag at once, logs the new state and sends the device's
     * configuration. The row's views and the automatic copy are updated right after queuing,
     * before any reply. A successful reply ends the request and may show undo. An unsuccessful or
     * missing reply, or a failure, flips the flag back and rebinds all rows.
     */
    private void toggleManualExcessPv(final DeviceViewHolder holder, final boolean showSnackbar) {
        manualDevices.get(holder.getAdapterPosition() - 1).setExcessPVEnabled(!manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled());
        listener.onRequestStarted();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Home Automation", "Change Excess PV State").setLabel((manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? "ENABLE" : "DISABLE")).setValue(siteId).build());
        Bundle bundle2 = new Bundle();
        bundle2.putString("action", (manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? "ENABLE" : "DISABLE"));
        bundle2.putString("label", "" + siteId);
        analytics.logEvent("HA_Change_Excess_PV_State", bundle2);

        ActivationAnalytics.getInstance().startApiCall(activity, siteId, manualDevices.get(holder.getAdapterPosition() - 1).getName(), "Excess PV Change");
        // The configuration object is built after the flag has been flipped, so the server
        // receives the new state.
        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().updateDeviceExcessPvConfiguration(siteId, (manualDevices.get(holder.getAdapterPosition() - 1).getDeviceId()), (new LoadDeviceExcessPVConfiguration(manualDevices.get(holder.getAdapterPosition() - 1)))), new Callback<ValidationResult>() {
            @Override
            public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ActivationAnalytics.getInstance().reportApiCall();
                        listener.onRequestFinished();
                        if (showSnackbar) {
                            showUndoSnackbar(holder);
                        }

                    } else {
                        listener.onRequestFinished();
                        manualDevices.get(holder.getAdapterPosition() - 1).setExcessPVEnabled(manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? false : true);
                        notifyDataSetChanged();
                        String unknownErrorMessage = TranslationManager.getInstance().getString("API_LoadControl_Activate_Failed_to_Change_Configuration");
                        FileLogger.logDebug("unSuccessful: " + response.code());
                        // A 403 reply sets result code 100 on the activity and closes it, without
                        // showing an error message.
                        if (response.code() == 403) {
                            activity.setResult(100);
                            activity.finish();
                            return;
                        }
                        // The error body is parsed as a ValidationResult to get a localized
                        // message. If parsing throws, the translated default message is kept; if
                        // the message is empty, the generic error path runs instead.
                        if (response.errorBody() != null) {
                            Converter errorConverter = MainApiClient.getInstance().getJsonRetrofit().responseBodyConverter(ValidationResult.class, new Annotation[0]);
                            ValidationResult errorBody;
                            try {
                                errorBody = (ValidationResult) errorConverter.convert(response.errorBody());
                                unknownErrorMessage = errorBody.getLocalizedErrorDescription();

                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Excess PV").setLabel(response.message()).setValue(siteId).build());
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("info", response.message());
                            bundle2.putString("label", "" + String.valueOf(siteId));
                            analytics.logEvent("Error_Excess_PV", bundle2);
                            if (TextUtils.isEmpty(unknownErrorMessage)) {
                                UiUtils.showUnknownErrorIfConnected();
                            } else
                                ToastHelper.getInstance().show(unknownErrorMessage, Toast.LENGTH_LONG);
                        } else {
                            UiUtils.showUnknownErrorIfConnected();
                        }
                    }
                } else {
                    FileLogger.logDebug("unSuccessful: response was null");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Excess PV").setLabel("Response was null").setValue(siteId).build());
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("info", "Response was null");
                    bundle2.putString("label", "" + String.valueOf(siteId));
                    analytics.logEvent("Error_Excess_PV", bundle2);
                    listener.onRequestFinished();
                    manualDevices.get(holder.getAdapterPosition() - 1).setExcessPVEnabled(manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? false : true);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<ValidationResult> call, Throwable t) {
                listener.onRequestFinished();
                // Reverts the earlier flip also when the call itself fails, for example on a
                // network error.
                manualDevices.get(holder.getAdapterPosition() - 1).setExcessPVEnabled(manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? false : true);
                notifyDataSetChanged();
            }
        });
        // The automatic list is updated only when both lists have the same size, and the device is
        // matched by serial number.
        if (manualDevices.size() == autoDevices.size()) {
            autoDevices.get(indexOfDevice(manualDevices.get(holder.getAdapterPosition() - 1), autoDevices)).setExcessPVEnabled(manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? true : false);
        }
        setItemAlpha(holder, manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled());

        holder.dragHandle.setVisibility(View.VISIBLE);

        // The spinner's tint, enabled state and text color follow the new flag, because the row is
        // not rebound when the request succeeds.
        holder.modeSpinner.getBackground().setColorFilter(manualMode && manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? activity.getResources().getColor(R.color.DR_Table_Grid) : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        holder.modeSpinner.setEnabled(manualMode && manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled());
        TextView selectedView = (TextView) holder.modeSpinner.getSelectedView();
        if (selectedView != null)
            selectedView.setTextColor(manualMode && manualDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? activity.getResources().getColor(R.color.DR_Table_Grid) : Color.BLACK);
        ObjectAnimator.ofFloat(holder.sliderRow,
                "translationX", activity.getResources().getDimension(R.dimen.visible_tasks))
                .setDuration(250)
                .start();
    }


    /**
     * Follows the same request flow as toggleManualExcessPv, but on autoDevices, and mirrors the
     * change into manualDevices.
     */
    private void toggleAutoExcessPv(final DeviceViewHolder holder, final boolean showSnackbar) {
        autoDevices.get(holder.getAdapterPosition() - 1).setExcessPVEnabled(autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? false : true);
        listener.onRequestStarted();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Home Automation", "Change Excess PV State").setLabel((autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? "ENABLE" : "DISABLE")).setValue(siteId).build());
        Bundle bundle2 = new Bundle();
        bundle2.putString("action", (autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? "ENABLE" : "DISABLE"));
        bundle2.putString("label", "" + siteId);
        analytics.logEvent("HA_Change_Excess_PV_State", bundle2);

        ActivationAnalytics.getInstance().startApiCall(activity, siteId, autoDevices.get(holder.getAdapterPosition() - 1).getName(), "Excess PV Change");
        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().updateDeviceExcessPvConfiguration(siteId, (autoDevices.get(holder.getAdapterPosition() - 1).getDeviceId()), (new LoadDeviceExcessPVConfiguration(autoDevices.get(holder.getAdapterPosition() - 1)))), new Callback<ValidationResult>() {
            @Override
            public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ActivationAnalytics.getInstance().reportApiCall();
                        listener.onRequestFinished();
                        if (showSnackbar) {
                            showUndoSnackbar(holder);
                        }

                    } else {
                        String unknownErrorMessage = TranslationManager.getInstance().getString("API_LoadControl_Activate_Failed_to_Change_Configuration");
                        FileLogger.logDebug("unSuccessful: " + response.code());
                        if (response.code() == 403) {
                            activity.setResult(100);
                            activity.finish();
                            return;
                        }
                        if (response.errorBody() != null) {
                            Converter errorConverter = MainApiClient.getInstance().getJsonRetrofit().responseBodyConverter(ValidationResult.class, new Annotation[0]);
                            ValidationResult errorBody;
                            try {
                                errorBody = (ValidationResult) errorConverter.convert(response.errorBody());
                                unknownErrorMessage = errorBody.getLocalizedErrorDescription();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Excess PV").setLabel(response.message()).setValue(siteId).build());
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("info", response.message());
                            bundle2.putString("label", "" + String.valueOf(siteId));
                            analytics.logEvent("Error_Excess_PV", bundle2);
                            if (TextUtils.isEmpty(unknownErrorMessage)) {
                                UiUtils.showUnknownErrorIfConnected();
                            } else
                                ToastHelper.getInstance().show(unknownErrorMessage, Toast.LENGTH_LONG);
                        } else {
                            UiUtils.showUnknownErrorIfConnected();
                        }
                    }
                } else {
                    FileLogger.logDebug("unSuccessful: response was null");
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Excess PV").setLabel("Response was null").setValue(siteId).build());
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("info", "Response was null");
                    bundle2.putString("label", "" + String.valueOf(siteId));
                    analytics.logEvent("Error_Excess_PV", bundle2);
                }
            }

            @Override
            public void onFailure(Call<ValidationResult> call, Throwable t) {
                listener.onRequestFinished();
                // The failure callback flips the flag back and rebinds all rows.
                autoDevices.get(holder.getAdapterPosition() - 1).setExcessPVEnabled(autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? false : true);
                notifyDataSetChanged();
            }
        });
        // Copies the new flag into manualDevices by serial number, so custom mode shows the same
        // state after a switch.
        manualDevices.get(indexOfDevice(autoDevices.get(holder.getAdapterPosition() - 1), manualDevices)).setExcessPVEnabled(autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled());
        setItemAlpha(holder, autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled());
        // Automatic rows keep the drag handle hidden and, below, slide back to x 0.
        holder.dragHandle.setVisibility(View.INVISIBLE);
        holder.modeSpinner.getBackground().setColorFilter(manualMode && autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? activity.getResources().getColor(R.color.DR_Table_Grid) : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        holder.modeSpinner.setEnabled(manualMode && autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled());
        TextView selectedView = (TextView) holder.modeSpinner.getSelectedView();
        if (selectedView != null)
            selectedView.setTextColor(manualMode && autoDevices.get(holder.getAdapterPosition() - 1).getExcessPVEnabled() ? activity.getResources().getColor(R.color.DR_Table_Grid) : Color.BLACK);
        ObjectAnimator.ofFloat(holder.sliderRow,
                "translationX", 0)
                .setDuration(250)
                .start();
    }


    @Override
    public int getItemCount() {
        // Counts one header plus the rows of the active list: three manual devices in custom mode
        // give 4. In automatic mode with a pending manual order the automatic list is empty, so
        // only the header shows.
        return (manualMode ? manualDevices : autoDevices).size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type, not the position, picks the binder; both rely on getItemViewType
        // placing the header at position 0.
        if (holder instanceof DeviceViewHolder) {
            bindDeviceHolder((DeviceViewHolder) holder, position);
        } else
            bindModeButtons((ModeButtonsViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View deviceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.priority_list_item, parent, false);
            return new DeviceViewHolder(deviceView);
        } else {
            View buttonsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.priority_mode_buttons, parent, false);
            final ModeButtonsViewHolder holder = new ModeButtonsViewHolder(buttonsView);
            // The header's height is unknown until layout. The listener waits for the first
            // non-zero height and removes itself, using the older method name before JELLY_BEAN.
            // It then stores that height as itemHeight and applies the header state.
            holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (holder.itemView.getHeight() == 0)
                        return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        //noinspection deprecation
                        holder.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    itemHeight = holder.itemView.getHeight();
                    refreshHeader(holder);
                }
            });
            return holder;
        }
    }

    /**
     * Clears busy; RotateArrowRunnable also clears it after a battery move.
     */
    public void markIdle() {
        this.busy = false;
    }

    /**
     * Returns an unstarted int animator that writes each frame's value into contentView's layout
     * height. No duration is set, so the animator's default applies.
     */
    private ValueAnimator createHeightAnimator(int startValue, int endValue,final View contentView) {
        ValueAnimator va = ValueAnimator.ofInt(startValue, endValue);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.height = value;
                contentView.setLayoutParams(layoutParams);
            }
        });
        return va;
    }

    /**
     * Inner class, so it can read activity to size the slider row.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout rootLayout;
        private TextView nameText;
        private TextView statusText;
        private AppCompatSpinner modeSpinner;
        private ImageView iconView;
        private ToggleButton enableToggle;
        private ImageView dragHandle;
        private LinearLayout sliderRow;
        private ImageView arrowIcon;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootLayout);
            nameText = itemView.findViewById(R.id.nameText);
            statusText = itemView.findViewById(R.id.statusLabel);
            modeSpinner=itemView.findViewById(R.id.modeSpinner);
            iconView = itemView.findViewById(R.id.iconView);
            enableToggle = itemView.findViewById(R.id.toggle);
            dragHandle = itemView.findViewById(R.id.dragIcon);
            sliderRow = itemView.findViewById(R.id.sliderRow);
            arrowIcon = itemView.findViewById(R.id.arrowAuto);

            // The slider row is 66% of the screen width, truncated to an int: a width of 1080 px
            // gives 712.
            int visibleWidth = (int) (UiUtils.getScreenWidth(activity) * 0.66f);
            sliderRow.setLayoutParams(new ConstraintLayout.LayoutParams(visibleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Header views; the button and empty-list labels are translated once, when the holder is
     * created.
     */
    public class ModeButtonsViewHolder extends RecyclerView.ViewHolder {

        private Button automaticButton;
        private Button customButton;
        private TextView descriptionText;
        private TextView emptyText;
        private View contentView;

        public ModeButtonsViewHolder(View itemView) {
            super(itemView);

            automaticButton = itemView.findViewById(R.id.automaticButton);
            customButton = itemView.findViewById(R.id.customButton);
            descriptionText = itemView.findViewById(R.id.descriptionText);
            emptyText = itemView.findViewById(R.id.emptyText);
            contentView = itemView.findViewById(R.id.content);

            automaticButton.setText(TranslationManager.getInstance().getString("API_Priority_Automatic_Button_Text"));
            customButton.setText(TranslationManager.getInstance().getString("API_Priority_Customized_Button_Text"));
            emptyText.setText(TranslationManager.getInstance().getString("API_Priority_Automatic_Empty_Devices_Text"));

        }
    }

}
