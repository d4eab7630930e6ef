/*
 * Shows an add row followed by one swipeable row per scenario, and turns taps on rows, swipe
 * actions and the add row into ScenarioActionListener calls. Every holder registers its
 * SwipeLayout in a shared set, so a row that starts opening closes the others, and delete and
 * duplicate are reported only after their row has closed. Four or more scenarios disable adding
 * and hide duplicating, and readOnly removes most of the interaction. setScenarios and setReadOnly
 * change only the fields, so the caller must refresh the adapter before they show;
 * requestHintAnimation briefly opens the first scenario row once.
 */
package app.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.Scenario;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.UiUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dashboard.charts3.TranslationManager;
import api.HomeAutomationApiClient;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

/**
 * Row 0 is always the add button and scenario rows follow it, so adapter position p shows
 * scenarios.get(p - 1). The positions passed to the listener are adapter positions, not list
 * indices.
 */
public class ScenarioListAdapter extends RecyclerView.Adapter<ScenarioListAdapter.BaseScenarioViewHolder> {

    /**
     * Only position 0 gets the add type; getItemViewType gives every other position the scenario
     * type.
     */
    private static final int ITEM_TYPE_ADD = 0;
    private static final int ITEM_TYPE_SCENARIO = 1;

    /**
     * May be null, in which case only the add row exists; because the list is held by reference,
     * changes made by the caller show on the next bind.
     */
    private List<Scenario> scenarios;
    private boolean readOnly;

    /**
     * Each ScenarioViewHolder adds its own layout once, when it is created, and nothing removes
     * entries. The set therefore grows with every holder created, and closeOtherSwipes walks all
     * of them.
     */
    private Set<SwipeLayout> openSwipeLayouts = new HashSet<>();
    /**
     * Set by requestHintAnimation and cleared by the next bind of position 1, so the hint plays at
     * most once per request.
     */
    private boolean hintPending = false;

    /**
     * Used without a null check in every click handler, so the constructor needs a non-null
     * listener.
     */
    final ScenarioActionListener listener;

    /**
     * onSelect(null, -1) comes from the add row; all the positions passed here are adapter
     * positions, so the list index is pos - 1.
     */
    public interface ScenarioActionListener {
        void onSelect(Scenario scenario, int pos);
        void onMenu(Scenario scenario);
        void onDelete(Scenario scenario, int pos);
        void onDuplicate(Scenario scenario);
    }

    /**
     * context and solarField are accepted but not stored. The list is held by reference.
     */
    public ScenarioListAdapter(Context context, List<Scenario> scenarios,
                            SolarField solarField, boolean readOnly, ScenarioActionListener listener) {
        this.scenarios = scenarios;
        this.readOnly = readOnly;
        this.listener = listener;
    }

    /**
     * Calls close() on every registered layout except the one passed in. Each holder's onStartOpen callback
     * passes its own layout.
     */
    private void closeOtherSwipes(SwipeLayout currentlyActive) {
        for (SwipeLayout swipe : openSwipeLayouts) {
            // Compared with equals, so only the layout passed in is skipped; layouts that are
            // already closed are also sent close().
            if (!swipe.equals(currentlyActive)) {
                swipe.close();
            }
        }
    }


    /**
     * In read-only mode the row is dimmed to half alpha and both click targets are cleared,
     * whatever the count. Otherwise four or more scenarios switch to the max-reached text and
     * disabled icon and drop the listeners. Below four, a tap on the icon or the text calls
     * onSelect(null, -1), which differs from a row tap, since a row tap always passes a scenario
     * and a position of 1 or more.
     */
    private void bindAddButton(AddScenarioViewHolder holder) {
        if (readOnly) {
            holder.addContainer.setAlpha(0.5f);
            holder.addIcon.setOnClickListener(null);
            holder.addText.setOnClickListener(null);
        } else {
            // The alpha is reset because this holder may have been dimmed by an earlier read-only
            // bind.
            holder.addContainer.setAlpha(1f);

            // The same limit of 4 hides the duplicate action in bindScenario, so the two checks
            // must change together.
            if (scenarios != null && scenarios.size() >= 4) {
                holder.addText.setText(TranslationManager.getInstance().translate("API_Scenarios_Max_Scenarios_Set__MAX_50"));
                // The icon and text are set on every bind, since the same holder can switch
                // between the limit and normal states as the count changes.
                holder.addIcon.setImageResource(DrawableRes.ic_add_scenario_disabled);
                // Listeners from an earlier below-limit bind are cleared, so a full list cannot
                // start another add.
                holder.addIcon.setOnClickListener(null);
                holder.addText.setOnClickListener(null);
            } else {
                holder.addText.setText(TranslationManager.getInstance().translate("API_Scenarios_Add_Scenario__MAX_50"));
                holder.addIcon.setImageResource(DrawableRes.ic_add_scenario);
                holder.addIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSelect(null, -1);
                    }
                });
                holder.addText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSelect(null, -1);
                    }
                });
            }
        }
    }

    /**
     * Only an icon name found in Scenario.icons starts a remote load. A null or empty name, a null
     * map or an unknown key all set ic_scenario_default directly.
     */
    private void loadIcon(ScenarioViewHolder holder, Scenario scenario) {
        String iconName = scenario.getIconName();
        if (!TextUtils.isEmpty(iconName) && Scenario.icons != null && Scenario.icons.containsKey(iconName)) {
            // The icon path is appended to the base URL returned by UiUtils.replaceLast(baseUrl,
            // "/", "").
            String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "")
                    + Scenario.icons.get(iconName);
            // The default image shows while loading; fit and centerInside scale the icon to the
            // view's bounds.
            MainApiClient.getPicasso()
                    .load(url)
                    .placeholder(DrawableRes.ic_scenario_default)
                    .fit()
                    .centerInside()
                    .into(holder.iconView);
        } else {
            holder.iconView.setImageResource(DrawableRes.ic_scenario_default);
        }
    }

    /**
     * Every listener captures scenario and pos at bind time. A tap reports those values until the
     * row is bound again, even if the list has changed since.
     */
    private void bindScenario(ScenarioViewHolder holder, Scenario scenario, int pos) {
        holder.nameText.setText(scenario.getScenarioName());
        // The on and off lists are HTML strings and are rendered with Html.fromHtml.
        holder.onText.setText(Html.fromHtml(scenario.getOnListAsString()));
        // Hides the line when the HTML renders to no text, so an empty on or off list takes no
        // space.
        holder.onText.setVisibility(holder.onText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        holder.offText.setText(Html.fromHtml(scenario.getOffListAsString()));
        holder.offText.setVisibility(holder.offText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        loadIcon(holder, scenario);

        // In read-only mode the left edge gets null instead of the action container.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
                readOnly ? null : holder.itemView.findViewById(IdRes.scenario_swipe_actions));

        // Example: with four scenarios the duplicate action is hidden here, and the add row shows
        // its max-reached text.
        holder.duplicateButton.setVisibility(
                (scenarios != null && scenarios.size() >= 4) ? View.GONE : View.VISIBLE);

        // The delete is not reported in onClick itself. A listener is added first, and its onClose
        // callback calls onDelete and then passes itself to removeSwipeListener. close() is called only once that
        // listener is in place.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete view stays disabled until onClose, so a second tap during the close
                // cannot add a second listener and report the delete twice.
                v.setEnabled(false);
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override public void onStartOpen(SwipeLayout layout) {}
                    @Override public void onOpen(SwipeLayout layout) {}
                    @Override public void onUpdate(SwipeLayout layout, int left, int top) {}
                    @Override public void onHandRelease(SwipeLayout layout, float xv, float yv) {}
                    @Override public void onStartClose(SwipeLayout layout) {}
                    @Override
                    public void onClose(SwipeLayout layout) {
                        v.setEnabled(true);
                        // pos is the adapter position the row was bound with; the caller subtracts
                        // one to get the list index.
                        listener.onDelete(scenario, pos);
                        // The removal is posted, so it runs after the current onClose dispatch has
                        // finished rather than during it.
                        holder.swipeLayout.post(() -> holder.swipeLayout.removeSwipeListener(this));
                    }
                });
                holder.swipeLayout.close();
            }
        });

        // Same order as delete, with onDuplicate reported from onClose.
        holder.duplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override public void onStartOpen(SwipeLayout layout) {}
                    @Override public void onOpen(SwipeLayout layout) {}
                    @Override public void onUpdate(SwipeLayout layout, int left, int top) {}
                    @Override public void onHandRelease(SwipeLayout layout, float xv, float yv) {}
                    @Override public void onStartClose(SwipeLayout layout) {}
                    @Override
                    public void onClose(SwipeLayout layout) {
                        listener.onDuplicate(scenario);
                        holder.swipeLayout.post(() -> holder.swipeLayout.removeSwipeListener(this));
                    }
                });
                holder.swipeLayout.close();
            }
        });

        // Unlike delete and duplicate, edit reports onSelect right away and only then calls close().
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit goes through onSelect with the captured scenario and position, the same
                // call as a body tap.
                listener.onSelect(scenario, pos);
                holder.swipeLayout.close();
            }
        });

        // While the layout's status is Open, a body tap only calls close(), so onSelect fires only
        // from a row that is not open. Read-only rows get no body listener.
        holder.bodyView.setOnClickListener(readOnly ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Open)) {
                    holder.swipeLayout.close();
                } else {
                    listener.onSelect(scenario, pos);
                }
            }
        });

        // INVISIBLE rather than GONE keeps the button's space, so the row layout is the same in
        // both modes.
        holder.moreButton.setVisibility(readOnly ? View.INVISIBLE : View.VISIBLE);
        // Read-only rows get a null listener, so the hidden button cannot still be tapped.
        holder.moreButton.setOnClickListener(readOnly ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenu(scenario);
            }
        });

        // Position 1 is the first scenario row. The flag is cleared before posting, so a rebind
        // during the delay does not queue the pair again. For example, open runs 500 ms after the
        // bind and close() runs at 1500 ms, 1000 ms later.
        if (!readOnly && hintPending && pos == 1) {
            hintPending = false;
            // Opens toward the left edge with animation, showing the swipe actions that
            // bindScenario placed there.
            holder.swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.swipeLayout.open(true, SwipeLayout.DragEdge.Left);
                }
            }, 500);
            // Closes the row again, which also lets delete or duplicate listeners see onClose if
            // any were added in the meantime.
            holder.swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.swipeLayout.close();
                }
            }, 1500);
        }
    }

    private ScenarioViewHolder createScenarioViewHolder(ViewGroup parent) {
        // Inflated without attaching to the parent, because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_scenario, parent, false);
        return new ScenarioViewHolder(view);
    }

    private AddScenarioViewHolder createAddViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_add_scenario, parent, false);
        return new AddScenarioViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button. With a null list, only that row exists.
        return scenarios != null ? scenarios.size() + 1 : 1;
    }

    @Override
    public void onBindViewHolder(BaseScenarioViewHolder holder, int position) {
        // The type is worked out from the position alone, so the holder cast always matches what
        // onCreateViewHolder built for that type.
        if (getItemViewType(position) == ITEM_TYPE_ADD) {
            bindAddButton((AddScenarioViewHolder) holder);
        } else if (getItemViewType(position) == ITEM_TYPE_SCENARIO) {
            // Subtracting one skips the add row: position 1 reads index 0.
            Scenario scenario = scenarios.get(position - 1);
            // The adapter position is passed on, not the list index, so listener positions count
            // the add row.
            bindScenario((ScenarioViewHolder) holder, scenario, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? ITEM_TYPE_ADD : ITEM_TYPE_SCENARIO;
    }

    @Override
    public BaseScenarioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_ADD) {
            return createAddViewHolder(parent);
        } else if (viewType == ITEM_TYPE_SCENARIO) {
            return createScenarioViewHolder(parent);
        }
        // Any unknown view type falls back to an add-button holder.
        return createAddViewHolder(parent);
    }

    /**
     * Nothing is notified here; the caller must refresh the adapter before the new list shows.
     */
    public void setScenarios(List<Scenario> scenarios) {
        // Passing null is allowed and leaves only the add row once the adapter is refreshed.
        this.scenarios = scenarios;
    }

    /**
     * Nothing is notified here either; rows keep their old mode until they are bound again.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Notifies position 1 so the first scenario row is bound again and consumes hintPending.
     */
    public void requestHintAnimation() {
        // In read-only mode bindScenario does not consume the flag, so it stays pending until row
        // 1 is bound in normal mode.
        hintPending = true;
        if (getItemCount() > 0) {
            notifyItemChanged(1);
        }
    }

    /**
     * A common parent type lets one adapter hand out both the add holder and the scenario holder.
     */
    abstract class BaseScenarioViewHolder extends RecyclerView.ViewHolder {
        BaseScenarioViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ScenarioViewHolder extends BaseScenarioViewHolder {
        private View bodyView;
        private TextView nameText;
        private TextView onText;
        private TextView offText;
        private ImageButton moreButton;
        private ImageView iconView;
        SwipeLayout swipeLayout;
        private LinearLayout deleteButton;
        private LinearLayout duplicateButton;
        private LinearLayout editButton;

        /**
         * Views and action labels are set up once per holder; the labels are translated here, not
         * on each bind.
         */
        ScenarioViewHolder(View itemView) {
            super(itemView);
            bodyView = itemView.findViewById(IdRes.scenario_body);
            nameText = (TextView) itemView.findViewById(IdRes.scenario_name);
            onText = (TextView) itemView.findViewById(IdRes.scenario_on_list);
            offText = (TextView) itemView.findViewById(IdRes.scenario_off_list);
            moreButton = (ImageButton) itemView.findViewById(IdRes.scenario_more_button);
            iconView = (ImageView) itemView.findViewById(IdRes.scenario_icon);
            swipeLayout = (SwipeLayout) itemView.findViewById(IdRes.scenario_swipe_layout);
            deleteButton = (LinearLayout) itemView.findViewById(IdRes.scenario_delete_action);
            duplicateButton = (LinearLayout) itemView.findViewById(IdRes.scenario_duplicate_action);
            editButton = (LinearLayout) itemView.findViewById(IdRes.scenario_edit_action);

            TextView deleteText = (TextView) itemView.findViewById(IdRes.scenario_delete_text);
            TextView duplicateText = (TextView) itemView.findViewById(IdRes.scenario_duplicate_text);
            TextView editText = (TextView) itemView.findViewById(IdRes.scenario_edit_text);

            deleteText.setText(TranslationManager.getInstance().translate("API_Scenarios_Action_Delete__MAX_15"));
            duplicateText.setText(TranslationManager.getInstance().translate("API_Scenarios_Action_Duplicate__MAX_15"));
            editText.setText(TranslationManager.getInstance().translate("API_Scenarios_Action_Edit__MAX_15"));

            // The right edge is given null here; only the left edge is set per bind in
            // bindScenario.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);

            // Registered once here and never removed, so closeOtherSwipes also reaches layouts of
            // holders that are not currently bound.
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

    class AddScenarioViewHolder extends BaseScenarioViewHolder {
        private LinearLayout addContainer;
        private ImageView addIcon;
        private TextView addText;

        /**
         * Only the container, icon and text are kept; bindAddButton sets their content and
         * listeners on every bind.
         */
        AddScenarioViewHolder(View itemView) {
            super(itemView);
            addContainer = (LinearLayout) itemView.findViewById(IdRes.add_scenario_container);
            addIcon = (ImageView) itemView.findViewById(IdRes.add_scenario_icon);
            addText = (TextView) itemView.findViewById(IdRes.add_scenario_text);
        }
    }
}
