/*
 * Lists inverters in a RecyclerView, each row showing the inverter's name and a nested vertical
 * list of its batteries. Each bind builds a new BatteryAdapter for that inverter's batteries and
 * passes it batteryListener, so battery clicks reach the listener given to the constructor.
 * formatDateTime turns a millisecond timestamp into a display string that follows the device's
 * 24-hour setting.
 */
package app.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.models.Inverter;

import core.AppContextHolder;
import res.IdRes;
import res.LayoutRes;

import java.text.SimpleDateFormat;
import java.util.List;

public class InverterAdapter extends RecyclerView.Adapter<InverterAdapter.InverterViewHolder> {

    private List<Inverter> inverters;
    /**
     * Public, so it can be replaced; only BatteryAdapters created at later binds get the new
     * value.
     */
    public BatteryAdapter.OnBatteryClickListener batteryListener;
    private BatteryAdapter batteryAdapter;

    public InverterAdapter(List<Inverter> inverters, BatteryAdapter.OnBatteryClickListener listener) {
        this.inverters = inverters;
        this.batteryListener = listener;
    }

    /**
     * Returns an empty string for null. SimpleDateFormat uses the default locale and time zone,
     * and format accepts the Long as milliseconds since the epoch; 14:05 shows as "14:05, ..." in
     * 24-hour mode and "02:05 PM, ..." otherwise.
     */
    public String formatDateTime(Long originalDateTime) {
        if (originalDateTime == null) return "";

        // Define the format you want to display
        SimpleDateFormat sdf;
        if(android.text.format.DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext()))
            sdf = new SimpleDateFormat("HH:mm, MMM dd, yyyy");
        else
            sdf = new SimpleDateFormat("hh:mm a, MMM dd, yyyy");

        // Format the timestamp to the desired format
        return sdf.format(originalDateTime);

    }

    public class InverterViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, titleText, lastSeenText, sinceText;
        public RecyclerView batteryList;
        public LinearLayout detailsLayout;

        public InverterViewHolder(View view) {
            super(view);
            nameText = view.findViewById(IdRes.inverter_name_text);
            titleText = view.findViewById(IdRes.inverter_title_text);
            batteryList = view.findViewById(IdRes.batteries_list);
            detailsLayout = (LinearLayout) view.findViewById(IdRes.last_seen_layout);
            lastSeenText = view.findViewById(IdRes.last_seen_text);
            sinceText = view.findViewById(IdRes.since_text);
        }
    }

    @Override
    public InverterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_inverter, parent, false);
        return new InverterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(InverterViewHolder holder, int position) {
        Inverter inverter = inverters.get(position);

        // The last-seen row is hidden on every bind, though its texts below are still filled in.
        holder.detailsLayout.setVisibility(View.GONE);
        holder.sinceText.setText(TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10"));
        holder.titleText.setPadding(0, 20, 0, 70);

        String lastComTime = formatDateTime(inverter.getLastCommunicationTime());
        holder.lastSeenText.setText(lastComTime);

        holder.titleText.setText(TranslationManager.getInstance().translate("API_StorEdge_Inverter__MAX_20") + ": ");
        holder.nameText.setText(inverter.getName());

        // A fresh BatteryAdapter is made per bind because a recycled holder may have shown a
        // different inverter's batteries. The batteryAdapter field ends up holding the one from
        // the most recent bind.
        batteryAdapter = new BatteryAdapter(inverter.getBatteries(), batteryListener);
        batteryAdapter.notifyDataSetChanged();
        holder.batteryList.setLayoutManager(new LinearLayoutManager(holder.batteryList.getContext(), LinearLayoutManager.VERTICAL, false));
        holder.batteryList.setAdapter(batteryAdapter);
        batteryAdapter.notifyDataSetChanged();

        holder.batteryList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, as it does before setInverters supplies data.
        if(inverters!= null){
            return inverters.size();
        }else{
            return 0;
        }
    }

    /**
     * Only swaps the reference; the list redraws after the caller notifies the adapter.
     */
    public void setInverters(List<Inverter> inverters) {
        this.inverters = inverters;
    }
}
