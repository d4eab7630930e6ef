/*
 * Shows a list of strings where at most one row carries a check mark, the one at `selectedIndex`.
 * Tapping a row stores its position, tells the listener, and rebinds every row so the mark moves.
 * The initial selection comes from the constructor; an index outside the list marks no row.
 */
package app.ui.adapters2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import billingcycle.BillingCycleActivity2.OnChunkSelectedListener;
import res.LayoutRes;
import core.ViewIds;

public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ItemViewHolder> {

    /**
     * May be null, which `getItemCount` treats as an empty list.
     */
    private List<String> items;
    private int selectedIndex;
    private OnChunkSelectedListener listener;

    public SingleChoiceAdapter(List<String> entries, OnChunkSelectedListener listener, int selectedIndex) {
        this.items = entries;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        holder.label.setText(items.get(position));
        // Bound on every bind, so the click handler always captures the position of the current
        // binding.
        holder.bind(position);

        if (this.selectedIndex == position) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            // `INVISIBLE` keeps the icon's space, so labels stay aligned whether or not a row is
            // checked.
            holder.checkMark.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // `attachToRoot` is false because `RecyclerView` attaches item views itself.
        View view = inflater.inflate(LayoutRes.choice_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Non-static so the click handler can update the adapter's `selectedIndex` and call
     * `notifyDataSetChanged`.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView checkMark;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(ViewIds.choice_text);
            checkMark = itemView.findViewById(ViewIds.choice_check);
        }

        public void bind(final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void onClick(View v) {
                    // With no listener a tap does nothing, not even moving the check mark.
                    if (listener != null) {
                        selectedIndex = position;
                        listener.onChunkSelected(position);
                        // Rebinding all rows clears the old mark and shows the new one.
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }


}
