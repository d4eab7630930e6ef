/*
 * Lists Battery objects as rows showing a name, a warning block for batteries that are not
 * communicating, and the time of their last communication. Row taps go to an
 * OnBatteryClickListener and are also logged as an analytics event. The FirebaseAnalytics field is
 * set when a holder is created, so it is in place before any row can be bound or clicked.
 */
package app.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.Battery;

import java.text.SimpleDateFormat;
import java.util.List;

import core.AppContextHolder;
import resources.R;
import app.dashboard.charts3.TranslationManager;

public class BatteryAdapter extends RecyclerView.Adapter<BatteryAdapter.BatteryViewHolder> {
    private List<Battery> batteries;
    private BatteryAdapter.OnBatteryClickListener listener;
    /**
     * Set again in each onCreateViewHolder call and read only by the row click handler.
     */
    private FirebaseAnalytics analytics;


    public interface OnBatteryClickListener {
        void onBatteryClicked(Battery battery, int position);
    }

    public BatteryAdapter(List<Battery> batteries, BatteryAdapter.OnBatteryClickListener listener) {
        this.batteries = batteries;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (batteries != null) {
            return batteries.size();
        } else {
            return 0;
        }
    }

    /**
     * Formats epoch milliseconds to match the device's 12/24-hour setting. A time of 14:05 prints
     * as "14:05, ..." in 24-hour mode and as "02:05 PM, ..." in 12-hour mode, followed by the
     * abbreviated month, day and year. A null timestamp gives an empty string.
     */
    public String formatTimestamp(Long timestamp) {
        if(timestamp == null) { return ""; }
        long millis = timestamp.longValue();
        SimpleDateFormat simpleDateFormat;
        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            simpleDateFormat = new SimpleDateFormat("HH:mm, MMM dd, yyyy");
        } else {
            simpleDateFormat = new SimpleDateFormat("hh:mm a, MMM dd, yyyy");
        }
        // The long is boxed into a Number, which DateFormat.format treats as epoch milliseconds.
        return simpleDateFormat.format(millis);
    }

    @Override
    public void onBindViewHolder(final BatteryAdapter.BatteryViewHolder batteryViewHolder, final int position) {
        final Battery battery = this.batteries.get(position);

        // The warning shows for any status other than exactly "ACTIVE"; equals is called on the
        // status, so it must not be null here.
        batteryViewHolder.warningContainer.setVisibility(battery.getCommunicationStatus().equals("ACTIVE") ? View.GONE : View.VISIBLE);
        batteryViewHolder.sinceText.setText(TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10"));
        // Only active rows, whose warning block is hidden, get this padding.
        if (battery.getCommunicationStatus().equals("ACTIVE")) {
            batteryViewHolder.container.setPadding(45, 65, 0, 75);
        }
        // The time is formatted and set for every row, including active rows whose warning block
        // is hidden.
        String delta = formatTimestamp(battery.getLastCommunicationTime());
        batteryViewHolder.subtitleText.setText(TranslationManager.getInstance().translate("API_SelreRo_Subtitle_No_Communication__MAX_50"));
        batteryViewHolder.timestampText.setText(delta);
        batteryViewHolder.nameText.setText(battery.getName());

        batteryViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time to fetch the battery passed to the
                // listener.
                listener.onBatteryClicked(batteries.get(position), position);
                // The event is logged with an empty Bundle of parameters.
                analytics.logEvent("Battery_Entity_Clicked", new Bundle());
            }
        });
    }

    @Override
    public BatteryAdapter.BatteryViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        Context context = parent.getContext();
        // The analytics instance is obtained from the application-wide context held by
        // AppContextHolder, not from the parent view.
        analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
        View inflate = LayoutInflater.from(context).inflate(R.layout.viewholder_entity_item, parent, false );
        BatteryAdapter.BatteryViewHolder batteryVH = new BatteryAdapter.BatteryViewHolder(inflate);
        return batteryVH;
    }

    public class BatteryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView subtitleText;
        public TextView timestampText;
        public TextView sinceText;
        public LinearLayout container;
        public LinearLayout warningContainer;

        public BatteryViewHolder(View itemView) {
            super(itemView);
            ImageView icon = itemView.findViewById(R.id.entity_item_image);
            nameText = itemView.findViewById(R.id.entity_item_name_text);
            container = itemView.findViewById(R.id.entity_item_container);
            subtitleText = itemView.findViewById(R.id.entity_item_subtitle_text);
            warningContainer = itemView.findViewById(R.id.entity_item_warning_container);
            timestampText = itemView.findViewById(R.id.entity_item_timestamp_text);
            sinceText = itemView.findViewById(R.id.entity_item_since_text);
        }
    }
}
