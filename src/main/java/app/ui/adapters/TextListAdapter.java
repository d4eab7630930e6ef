/*
 * Shows a list of strings, one per row, with the row at the selected index highlighted, and
 * reports taps to the listener by position. Each holder records its label's inflated color,
 * typeface and size, so a recycled row that was highlighted can be put back to normal. The
 * selected index is fixed at construction.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import core.ColorIds;
import res.LayoutRes;
import core.ViewIds;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextItemHolder> {

    private List<String> items = new ArrayList<>();
    private OnItemClickListener listener;
    private int selectedIndex;
    private Activity activity;

    public TextListAdapter(Activity activity, List<String> items, int selected, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.selectedIndex = selected;
        this.activity = activity;
    }

    private void highlightSelected(TextItemHolder holder, int position) {
        // The row at selectedIndex gets highlight color, bold, and 35dp text; other rows get the
        // layout's original styling back.
        if (selectedIndex == position) {
            holder.label.setTextColor(activity.getResources().getColor(ColorIds.highlightColor));
            holder.label.setTypeface(null, Typeface.BOLD);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
        } else {
            holder.label.setTextColor(holder.defaultColors);
            holder.label.setTypeface(holder.defaultTypeface);
            // getTextSize reports pixels, so the saved size is restored as PX; restoring it as DIP
            // would scale it a second time.
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultSize);
        }
    }

    @Override
    public void onBindViewHolder(TextItemHolder holder, int position) {
        holder.label.setText(items.get(position));
        highlightSelected(holder, position);
        // A new click listener replaces the old one on each bind, so a recycled row reports its
        // current position.
        holder.bindClickListener(position, listener);
    }

    @Override
    public TextItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemLayout, parent, false);
        return new TextItemHolder(inflatedView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class TextItemHolder extends RecyclerView.ViewHolder {

        public TextView label;
        private final ColorStateList defaultColors;
        private final Typeface defaultTypeface;
        private final float defaultSize;

        /**
         * The defaults are read at creation, before any highlight is applied, so they hold the
         * layout's own styling.
         */
        public TextItemHolder(View view) {
            super(view);
            label = view.findViewById(ViewIds.itemLabel);
            defaultColors = label.getTextColors();
            defaultTypeface = label.getTypeface();
            defaultSize = label.getTextSize();
        }

        public void bindClickListener(final int position, OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
