/*
 * Shows a list of LoadDeviceTrigger schedules as swipeable rows. Each row has a start–end time in
 * 12- or 24-hour form, the scheduled weekdays abbreviated for the current locale, and a "next day"
 * marker when the end comes before the start. Toggle changes, row taps and deletes from the
 * swiped-out action all go to a single TriggerActionListener with a position. Each view holder
 * adds its SwipeLayout to a shared set when it is created, so starting to open one row closes the
 * others, and closeAllSwipes can close them all.
 */
package app.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.evnelio.common.models.LoadDeviceTrigger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import core.AppContextHolder;

import res.IdRes;
import res.LayoutRes;

public class TriggerAdapter extends RecyclerView.Adapter<TriggerAdapter.TriggerViewHolder> {

    private List<LoadDeviceTrigger> triggers;
    /**
     * Only the TriggerViewHolder constructor adds to this set and nothing here removes from it, so
     * it also holds layouts of recycled or off-screen holders.
     */
    private Set<SwipeLayout> openSwipeLayouts = new HashSet<>();
    /**
     * Set once here and reset on every formatDay call; onBindViewHolder reads it to find the first
     * day of the week.
     */
    private Locale locale;
    private final TriggerActionListener listener;

    public interface TriggerActionListener {
        void onToggle(LoadDeviceTrigger trigger, int pos);
        void onDelete(LoadDeviceTrigger trigger, int pos);
        void onItemClick(LoadDeviceTrigger trigger, int pos);
    }

    /**
     * Calls close() on every registered layout except the one passed in.
     */
    private void closeOtherSwipes(SwipeLayout currentlyActive) {
        for (SwipeLayout swipe : openSwipeLayouts) {
            if (!swipe.equals(currentlyActive)) {
                swipe.close();
            }
        }
    }

    /**
     * Calls close() on every layout registered by any holder of this adapter, including holders that
     * are currently off screen.
     */
    public void closeAllSwipes() {
        for (SwipeLayout swipe : openSwipeLayouts) {
            swipe.close();
        }
    }

    public TriggerAdapter(List<LoadDeviceTrigger> triggers, TriggerActionListener listener) {
        new HashSet<>();
        new HashSet<>();
        this.triggers = triggers;
        this.listener = listener;
        this.locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
    }

    @Override
    public TriggerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_trigger, parent, false);
        return new TriggerViewHolder(view);
    }

    /**
     * Turns an upper-case English day name into the locale's short weekday name by setting
     * DAY_OF_WEEK on a calendar for now and formatting it with "EEE"; for example "MONDAY" in an
     * English locale gives "Mon". Any name not listed leaves the calendar at today, so today's
     * abbreviation is returned.
     */
    private String formatDay(String day) {
        Calendar calendar = Calendar.getInstance();
        // Also updates the shared locale field, so a locale change reaches the first-day-of-week
        // check on the next bind.
        locale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", locale);

        switch (day) {
            case "SUNDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); break;
            case "MONDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); break;
            case "TUESDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY); break;
            case "WEDNESDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY); break;
            case "THURSDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY); break;
            case "FRIDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY); break;
            case "SATURDAY": calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); break;
        }

        return sdf.format(calendar.getTime());
    }

    @Override
    public void onBindViewHolder(TriggerViewHolder holder, final int position) {
        LoadDeviceTrigger trigger = triggers.get(position);

        // Times are minutes after midnight. Values under 60 take the first branch because hour 0
        // would make the modulus below divide by zero.
        int startMin = trigger.getStartTime();
        int startHour = 0;
        if (trigger.getStartTime() < 60) {
            startMin = trigger.getStartTime();
            startHour = 0;
        } else {
            startHour = trigger.getStartTime() / 60;
            // For a positive hour this equals time minus 60 × hour; e.g. 615 gives hour 10 and 615
            // % 600 = 15.
            startMin = trigger.getStartTime() % (60 * startHour);
        }
        // Pads minutes to two digits, e.g. 5 becomes "05".
        String startTimeStr = ((startMin < 10) ? "0" : "") + startMin;

        int endHour = 0;
        int endMin = 0;
        if (trigger.getEndTime() < 60) {
            endMin = trigger.getEndTime();
            endHour = 0;
        } else {
            endHour = trigger.getEndTime() / 60;
            endMin = trigger.getEndTime() % (60 * endHour);
        }
        // A calendar for the locale gives that locale's first day of the week.
        Calendar cal = Calendar.getInstance(locale);
        int firstDayOfWeek = cal.getFirstDayOfWeek();

        String scheduleString = "";
        if (trigger.getScheduledDays() != null) {
            // Exactly seven entries are shown as one translated "every day" label instead of a day
            // list.
            if (trigger.getScheduledDays().size() == 7) {
                scheduleString = TranslationManager.getInstance().translate("API_Schedules_Every_Day__MAX_60");
            } else {
                // Weeks starting on Monday list Sunday last
                if (firstDayOfWeek == Calendar.MONDAY && trigger.getScheduledDays().contains("SUNDAY")) {
                    // Removing and then re-adding moves SUNDAY to the end when the collection
                    // keeps insertion order; it changes what getScheduledDays returns on the
                    // trigger itself.
                    trigger.getScheduledDays().remove("SUNDAY");
                    trigger.getScheduledDays().add("SUNDAY");
                }
                for (String day : trigger.getScheduledDays()) {
                    scheduleString += formatDay(day) + ", ";
                }
                // Drops the trailing ", "; Math.max keeps an empty day list at "" instead of a
                // negative end index. For example MONDAY and FRIDAY give "Mon, Fri".
                scheduleString = scheduleString.substring(0, Math.max(scheduleString.length() - 2, 0));
            }
        }

        String endTimeStr = ((endMin < 10) ? "0" : "") + endMin;

        // Hours before the 12-hour conversion, for the next-day check
        int startHour24 = startHour;
        int endHour24 = endHour;

        // Follows the device's 12/24-hour clock setting; in 24-hour mode both postfixes stay
        // empty.
        boolean is24HourFormat = DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());
        String startTimePostfix = "";
        String endTimePostfix = "";

        if (!is24HourFormat) {
            // Hours 12 to 23 get PM and 13 to 23 drop by 12, so 14:30 shows "2:30 PM". Hour 0
            // keeps the value 0 with AM.
            if (startHour >= 12) {
                startTimePostfix = "PM";
                if (startHour > 12) {
                    startHour = startHour - 12;
                }
            } else {
                startTimePostfix = "AM";
            }

            if (endHour >= 12) {
                endTimePostfix = "PM";
                if (endHour > 12) {
                    endHour = endHour - 12;
                }
            } else {
                endTimePostfix = "AM";
            }
        }

        // For example start 545 and end 1020 in 12-hour mode show "9:05 AM - 5:00 PM".
        holder.timeText.setText(startHour + ":" + startTimeStr + " " + startTimePostfix
                + " - " + endHour + ":" + endTimeStr + " " + endTimePostfix);

        holder.scheduleText.setText(scheduleString);
        holder.nextDayText.setText(TranslationManager.getInstance().translate("API_Schedules_Next_Day__MAX_60"));
        // Uses the hours saved before the 12-hour conversion; e.g. 22:00 to 06:00 shows the
        // marker.
        holder.nextDayText.setVisibility(startHour24 > endHour24 ? View.VISIBLE : View.GONE);
        // Clearing the listener first means restoring the bound state on a recycled holder doesn't
        // fire onToggle for the old or new trigger.
        holder.enabledToggle.setOnCheckedChangeListener(null);
        holder.enabledToggle.setChecked(trigger.getEnable());

        // Covers the same hour with an earlier end minute, e.g. 22:50 to 22:10; equal start and
        // end times show no marker.
        if (startHour24 == endHour24 && startMin > endMin) {
            holder.nextDayText.setVisibility(View.VISIBLE);
        }

        holder.enabledToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new checked state isn't passed on; the trigger is looked up by the bind-time
                // position.
                listener.onToggle(triggers.get(position), position);
            }
        });

        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(triggers.get(position), position);
            }
        });

        // A View keeps only its last click listener, so this replaces the one above and a tap
        // reports onItemClick once.
        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(triggers.get(position), position);
            }
        });

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete is reported from onClose of a listener added just before close() is called. The
                // trigger is looked up by the bind-time position, while the reported position
                // comes from getAdapterPosition at callback time.
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override public void onStartOpen(SwipeLayout layout) {}
                    @Override public void onOpen(SwipeLayout layout) {}
                    @Override public void onUpdate(SwipeLayout layout, int left, int top) {}
                    @Override public void onHandRelease(SwipeLayout layout, float xv, float yv) {}
                    @Override public void onStartClose(SwipeLayout layout) {}
                    @Override
                    public void onClose(SwipeLayout layout) {
                        listener.onDelete(triggers.get(position), holder.getAdapterPosition());
                        // Posting the removal runs it after the current callback returns, and the
                        // one-shot listener is detached so a later close of this recycled layout
                        // doesn't report the delete again.
                        holder.swipeLayout.post(() -> holder.swipeLayout.removeSwipeListener(this));
                    }
                });
                // Starts the close; onClose of the listener just added then reports the delete.
                holder.swipeLayout.close();
            }
        });
    }

    /**
     * Looks up the row views and sets up swipe behaviour once per created holder, not on each
     * bind.
     */
    public class TriggerViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowContainer;
        public TextView timeText;
        public TextView scheduleText;
        public TextView nextDayText;
        public SwipeLayout swipeLayout;
        public LinearLayout deleteContainer;
        public TextView deleteButton;
        public ToggleButton enabledToggle;

        public TriggerViewHolder(View view) {
            super(view);
            rowContainer = (LinearLayout) view.findViewById(IdRes.trigger_row);
            timeText = (TextView) view.findViewById(IdRes.trigger_time);
            scheduleText = (TextView) view.findViewById(IdRes.trigger_days);
            nextDayText = (TextView) view.findViewById(IdRes.trigger_next_day);
            swipeLayout = (SwipeLayout) view.findViewById(IdRes.trigger_swipe_layout);
            deleteContainer = (LinearLayout) view.findViewById(IdRes.trigger_actions);
            deleteButton = (TextView) view.findViewById(IdRes.trigger_delete);
            LinearLayout toggleContainer = (LinearLayout) view.findViewById(IdRes.trigger_toggle_container);
            enabledToggle = (ToggleButton) view.findViewById(IdRes.trigger_toggle);

            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Dragging from the left edge reveals the delete action; the right edge is given no
            // view.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, deleteContainer);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);

            // Adds this layout to the adapter-wide set that closeOtherSwipes and closeAllSwipes
            // walk.
            openSwipeLayouts.add(swipeLayout);

            // This layout's onStartOpen callback calls closeOtherSwipes with this layout, so close() goes to
            // every other registered layout.
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override public void onStartOpen(SwipeLayout layout) {
                    closeOtherSwipes(swipeLayout);
                }
                @Override public void onOpen(SwipeLayout layout) {}
                @Override public void onUpdate(SwipeLayout layout, int left, int top) {}
                @Override public void onHandRelease(SwipeLayout layout, float xv, float yv) {}
                @Override public void onStartClose(SwipeLayout layout) {}
                @Override public void onClose(SwipeLayout layout) {}
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so onBindViewHolder is never reached with it.
        return (triggers != null) ? triggers.size() : 0;
    }
}
