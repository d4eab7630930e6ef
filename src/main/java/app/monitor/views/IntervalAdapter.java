/*
 * Shows a list of interval labels for a billing cycle, with a marker image on the selected row. A
 * tap records the new selection, reports its position to the listener and redraws every row so the
 * marker moves. The selection lives only in this adapter and is set from the constructor and from
 * taps.
 */
package app.monitor.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.monitor.ui.BillingCycleActivity;
import com.solaregde.apps.monitoring.R;

import java.util.List;

public class IntervalAdapter extends RecyclerView.Adapter<IntervalAdapter.IntervalViewHolder> {

    private List<String> items;
    private BillingCycleActivity.IntervalSelectedListener listener;
    /**
     * Position whose marker is visible; a value outside the list shows no marker.
     */
    private int selectedIndex;

    public  IntervalAdapter(List<String> items, BillingCycleActivity.IntervalSelectedListener listener, int selectedIndex){
        this.items = items;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(IntervalAdapter.IntervalViewHolder holder, int position) {
        holder.text.setText(items.get(position));
        holder.bindClick(position);
        // INVISIBLE rather than GONE keeps the marker's space, so the text does not move when the
        // selection changes.
        if(selectedIndex == position)
            holder.image.setVisibility(View.VISIBLE);
        else
            holder.image.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return items != null?items.size():0;
    }

    @Override
    public IntervalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.billing_cycle_interval_item, parent, false);
        IntervalViewHolder holder = new IntervalViewHolder(view);
        return holder;
    }


    /**
     * Not static, so its click handler can update selectedIndex and call notifyDataSetChanged on
     * the enclosing adapter.
     */
    public class IntervalViewHolder extends RecyclerView.ViewHolder {

        public TextView text;
        public ImageView image;

        public IntervalViewHolder(View v) {
            super(v);

            text = (TextView) v.findViewById(R.id.selected_interval_text);
            image = (ImageView) v.findViewById(R.id.selected_interval_image);

        }

        /**
         * Called on every bind so a recycled view always reports the position it shows now.
         */
        public void bindClick(final int position){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a listener, taps do nothing, not even move the marker.
                    if(listener != null){
                        selectedIndex = position;
                        listener.onIntervalSelected(position);
                        // Redraws every row, because both the old and the new selected rows have
                        // to change their marker.
                        notifyDataSetChanged();
                    }

                }
            });

        }

    }
}
