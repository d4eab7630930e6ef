/*
 * Displays a list of Appliance objects in a RecyclerView with one swipeable row per item, and
 * forwards taps, checks and deletions to an ApplianceListener. Each row shows the alias and a
 * year-manufacturer-model line, plus a translated user-defined label when the origin is not
 * global. Holders add their SwipeLayout to a shared set when they are built, and their check icon
 * and highlight row on each bind. These sets let opening one row close the others, and let
 * checking one row clear the check marks and backgrounds of the rest. The editing flag, changed
 * through setEditing, decides whether a row tap checks the item or reports a plain click.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.evnelio.common.models.Appliance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import core.AppContextHolder;
import resources.R;
import app.dashboard.charts3.TranslationManager;

public class ApplianceAdapter extends RecyclerView.Adapter<ApplianceAdapter.ApplianceViewHolder> {
    private final ApplianceListener listener;
    private List<Appliance> appliances;
    /**
     * Each holder adds its SwipeLayout here in its constructor, whether the row is open or not;
     * closeOtherSwipes and closeAllSwipes walk the whole set.
     */
    private Set<SwipeLayout> openSwipeLayouts = new HashSet();
    /**
     * Check icons and highlight rows are added on each bind. Because these are sets, a view that
     * is bound again after recycling is still held only once.
     */
    private Set<ImageView> checkIcons = new HashSet();
    private Set<LinearLayout> highlightedRows = new HashSet();
    /**
     * Bound items are compared with this using equals. Together with editing, it decides which row
     * is drawn checked and highlighted.
     */
    private Appliance selectedAppliance;
    private boolean editing;

    /**
     * Each callback gets the item and a position. onApplianceDeleted is called only after the
     * row's swipe has finished closing.
     */
    public interface ApplianceListener {
        void onApplianceDeleted(Appliance appliance, int position);

        void onApplianceChecked(Appliance appliance, int position);

        void onApplianceClicked(Appliance appliance, int position);
    }

    public ApplianceAdapter(List<Appliance> appliances, ApplianceListener listener) {
        this.appliances = appliances;
        this.listener = listener;
    }

    /**
     * Called from a holder's onStartOpen, so only one row stays open: every registered layout
     * except the one starting to open is closed.
     */
    private void closeOtherSwipes(SwipeLayout currentlyOpenSwipeLayout) {
        for (SwipeLayout swipeLayout : this.openSwipeLayouts) {
            if (!swipeLayout.equals(currentlyOpenSwipeLayout)) {
                swipeLayout.close();
            }
        }
    }

    /**
     * Hides the check icon and resets the background of every registered row except the two views
     * passed in, which belong to the row just tapped; the caller then marks that row itself.
     */
    private void resetHighlights(ImageView currentlyOpenCheckmark, LinearLayout currentlyHighlightedRow) {
        for (ImageView imageView : this.checkIcons) {
            if (!imageView.equals(currentlyOpenCheckmark)) {
                imageView.setVisibility(View.GONE);
            }
        }
        for (LinearLayout linearLayout : this.highlightedRows) {
            if (!linearLayout.equals(currentlyHighlightedRow)) {
                linearLayout.setBackgroundColor(-1);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        List<Appliance> list = this.appliances;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * Closes every registered layout with no exception, for callers outside the adapter.
     */
    public void closeAllSwipes() {
        for (SwipeLayout swipeLayout : this.openSwipeLayouts) {
            swipeLayout.close();
        }
    }

    @Override
    public void onBindViewHolder(final ApplianceViewHolder holder, final int position) {
        // The click lambdas below capture this bind-time position and read the item at that index
        // when tapped.
        final Appliance appliance = this.appliances.get(position);
        holder.aliasText.setText(appliance.getAlias());
        // Example: year 2019, manufacturer "Acme" and model "X1" give the text "2019 Acme X1".
        holder.manufacturerText.setText(appliance.getManufacturerYear().toString() + " " + appliance.getManufacturer() + " " + appliance.getModel());
        holder.originText.setText("(" + TranslationManager.getInstance().translate("API_Cars_User_Defined__MAX_30") + ")");
        this.checkIcons.add(holder.checkIcon);
        this.highlightedRows.add(holder.highlightRow);
        // The check mark shows only while editing, and only on the row whose item equals
        // selectedAppliance; the same test picks the highlight colour below.
        holder.checkIcon.setVisibility((this.editing && appliance.equals(this.selectedAppliance)) ? View.VISIBLE : View.GONE);
        TextView textView = holder.originText;
        // Rows whose origin is null or exactly "GLOBAL" get visibility value 8; every other origin
        // keeps 0, so the label shows only for those rows.
        int i = 0;
        if (appliance.getOrigin() == null || appliance.getOrigin().equals("GLOBAL")) {
            i = 8;
        }
        textView.setVisibility(i);
        holder.highlightRow.setBackgroundColor((this.editing && appliance.equals(this.selectedAppliance)) ? AppContextHolder.getInstance().getContext().getResources().getColor(R.color.solar_green_light) : -1);
        holder.container.setOnClickListener(v -> {
            if (ApplianceAdapter.this.editing) {
                // Other rows are cleared first, so after the listener call only this row has the
                // check mark and highlight.
                ApplianceAdapter.this.resetHighlights(holder.checkIcon, holder.highlightRow);
                ApplianceAdapter.this.listener.onApplianceChecked(ApplianceAdapter.this.appliances.get(position), position);
                holder.highlightRow.setBackgroundColor(AppContextHolder.getInstance().getContext().getResources().getColor(R.color.solar_green_light));
                holder.checkIcon.setVisibility(View.VISIBLE);
                return;
            }
            // Outside editing, a tap hides this row's check mark and reports a click, not a check.
            holder.checkIcon.setVisibility(View.GONE);
            ApplianceAdapter.this.listener.onApplianceClicked(ApplianceAdapter.this.appliances.get(position), position);
        });

        // The action button reports a click whatever the editing state.
        holder.actionButton.setOnClickListener(v -> ApplianceAdapter.this.listener.onApplianceClicked(ApplianceAdapter.this.appliances.get(position), position));

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // A tap on delete does not report the deletion at once. It adds a temporary listener whose
        // onClose reports it, so the listener hears of it after the row has slid shut.
        holder.deleteText.setOnClickListener(v -> {
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    // The item is read at the bind-time position, while the position passed on is
                    // read from getAdapterPosition at close time.
                    ApplianceAdapter.this.listener.onApplianceDeleted(ApplianceAdapter.this.appliances.get(position), holder.getAdapterPosition());
                    // Removal is deferred with post until this callback has returned, so the
                    // temporary listener is detached outside the library's dispatch and reports
                    // only one deletion per tap.
                    holder.swipeLayout.post(() -> holder.swipeLayout.removeSwipeListener(this));
                }
            });
            // The delete listener is added before close() is called.
            holder.swipeLayout.close();
        });
    }

    @Override
    public ApplianceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_appliance_item, parent, false);
        return new ApplianceViewHolder(inflate);
    }

    /**
     * Only swaps the list; rows change only after the caller notifies the adapter.
     */
    public void setAppliances(List<Appliance> appliances) {
        this.appliances = appliances;
    }

    /**
     * Does not notify; the new selection is drawn when rows are next bound.
     */
    public void setSelectedAppliance(Appliance selectedAppliance) {
        this.selectedAppliance = selectedAppliance;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // Every row is rebound so the check marks and highlights follow the new mode.
        this.notifyDataSetChanged();
    }

    public class ApplianceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView aliasText;
        public TextView manufacturerText;
        public TextView originText;
        public ImageView checkIcon;
        public FrameLayout actionButton;
        public SwipeLayout swipeLayout;
        public LinearLayout deleteContainer;
        public TextView deleteText;
        public LinearLayout highlightRow;

        public ApplianceViewHolder(View itemView) {
            super(itemView);
            // container and highlightRow are looked up with the same id, so both fields hold one
            // view: the row that is tapped is also the row that gets highlighted.
            container = itemView.findViewById(R.id.viewholder_appliance_item_inner_row);
            aliasText = itemView.findViewById(R.id.viewholder_appliance_item_alias_text);
            manufacturerText = itemView.findViewById(R.id.viewholder_appliance_item_manufacturer_text);
            originText = itemView.findViewById(R.id.viewholder_appliance_item_origin_text);
            checkIcon = itemView.findViewById(R.id.viewholder_appliance_item_check_mark);
            actionButton = itemView.findViewById(R.id.viewholder_appliance_action_button);
            swipeLayout = itemView.findViewById(R.id.viewholder_appliance_item_container);
            deleteContainer = itemView.findViewById(R.id.viewholder_appliance_item_delete_container);
            deleteText = itemView.findViewById(R.id.viewholder_appliance_item_delete_text);
            highlightRow = itemView.findViewById(R.id.viewholder_appliance_item_inner_row);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // The delete container is revealed from the left edge; the right edge has no view.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, deleteContainer);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);
            openSwipeLayouts.add(swipeLayout);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Opening this row closes every other registered row.
                    closeOtherSwipes(swipeLayout);
                }

                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }
            });
        }
    }
}
