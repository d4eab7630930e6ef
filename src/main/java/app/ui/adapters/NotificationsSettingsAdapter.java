/*
 * Shows notification settings as a RecyclerView list that mixes features and types. A feature with
 * types becomes a tappable row that opens NotificationsSettingsInnerActivity with the site id and
 * the feature. A feature without types, and any type, becomes a toggle row. Flipping a toggle
 * sends an update for siteId and userId through HomeAutomationClient, and only a reply with status
 * PASSED stores the new value on the item. Every reply or failure ends in notifyDataSetChanged, so
 * the toggle is rebound from the stored value.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.NotificationsSettingsFeature;
import com.evnelio.common.models.NotificationsSettingsType;
import com.evnelio.common.models.PostNotificationsSettingRequest;
import com.evnelio.common.ui.activities.NotificationsSettingsInnerActivity;
import com.evnelio.common.utils.UiUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.HomeAutomationClient;
import app.R;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.TranslationManager;
import androidx.core.content.res.ResourcesCompat;

public class NotificationsSettingsAdapter extends RecyclerView.Adapter<NotificationsSettingsAdapter.BaseViewHolder> {
    private Context context;

    /**
     * Holds NotificationsSettingsFeature and NotificationsSettingsType objects. Any other object
     * gets a feature row with nothing bound to it.
     */
    private List<Object> items;
    private final Long siteId;
    private final String userId;
    /**
     * The feature id sent with every type-level update. It stays null until setFeatureId is
     * called.
     */
    private String featureId;

    public NotificationsSettingsAdapter(Context context, List<Object> items, Long siteId,String userId) {
        this.context = context;
        this.items = items;
        this.siteId = siteId;
        this.userId = userId;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is a navigable feature row and 1 is a toggle row. A feature with a non-empty
        // type list gets 0, a feature with null or empty types gets 1, a type gets 1, and anything
        // else falls back to 0.
        if (items.get(position) instanceof NotificationsSettingsFeature) {
            final NotificationsSettingsFeature feature = (NotificationsSettingsFeature) items.get(position);
            if (feature.getTypes() != null && !feature.getTypes().isEmpty()) {
                return 0;
            } else {
                return 1;
            }
        } else if (items.get(position) instanceof NotificationsSettingsType) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The holder casts rely on onCreateViewHolder having built the holder class that matches
        // the same view type.
        if (getItemViewType(position) == 0) {
            bindFeatureViewHolder((FeatureViewHolder) holder, position);
        } else if (getItemViewType(position) == 1) {
            bindTypeViewHolder((TypeViewHolder) holder, position);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return createFeatureViewHolder(parent);
        } else if (viewType == 1) {
            return createTypeViewHolder(parent);
        }
        // Unknown view types also get a feature holder, though getItemViewType yields only 0 or 1.
        return createFeatureViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    private void bindFeatureViewHolder(FeatureViewHolder holder, final int position) {
        if (items.get(position) instanceof NotificationsSettingsFeature) {
            final NotificationsSettingsFeature feature = (NotificationsSettingsFeature) items.get(position);
            holder.title.setText(TranslationManager.getInstance().getString(feature.getTitleKey()));
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            context,NotificationsSettingsInnerActivity.class);
                    intent.putExtra("site_id", siteId);
                    intent.putExtra("feature", feature);
                    context.startActivity(intent);

                }
            });
        }
    }

    private void bindTypeViewHolder(TypeViewHolder holder, final int position) {
        if (items.get(position) instanceof NotificationsSettingsFeature) {
            final NotificationsSettingsFeature feature = (NotificationsSettingsFeature) items.get(position);

            holder.title.setText(TranslationManager.getInstance().getString(feature.getTitleKey()));
            if (feature.getDescriptionKey() == null) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setText(TranslationManager.getInstance().getString(feature.getDescriptionKey()));
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            // A no-op listener is installed before setChecked because a recycled holder still has
            // the previous row's listener. Without it, setting this row's state would fire that
            // listener and send an update for the wrong item.
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });
            holder.toggle.setChecked(feature.isAllowNotifications());
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // Without a network the handler only shows a message and returns, so nothing
                    // is sent and the item keeps its old value.
                    if (!NetworkChecker.getInstance().isNetworkAvailable(context)) {
                        UiUtils.showNoNetworkMessage();
                        return;
                    }

                    // Feature-level toggles send the feature's id and a null type id.
                    Call<HAValidationResult> call = HomeAutomationClient.getInstance2().getNotificationsService().updateNotificationsSetting(
                            siteId,
                            new PostNotificationsSettingRequest(
                                    userId,
                                    feature.getFeatureId(),
                                    null,
                                    isChecked));

                    call.enqueue(new Callback<HAValidationResult>() {
                        @Override
                        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                            // The new state is stored only when the call succeeds with a body
                            // whose status is PASSED. Otherwise the rebind resets the toggle to
                            // the stored value, so the flip is undone on screen.
                            if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                                feature.setAllowNotifications(isChecked);
                                notifyDataSetChanged();
                            } else {
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<HAValidationResult> call, Throwable t) {
                            // A transport failure also rebinds, so the toggle returns to the
                            // item's unchanged value.
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        } else if (items.get(position) instanceof NotificationsSettingsType) {
            // Type items fill the same toggle row as features without types, but never show a
            // subtitle.
            final NotificationsSettingsType type = (NotificationsSettingsType) items.get(position);

            holder.title.setText(TranslationManager.getInstance().getString(type.getTitleKey()));
            holder.subtitle.setVisibility(View.GONE);
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });
            holder.toggle.setChecked(type.isAllowNotifications());
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    if (!NetworkChecker.getInstance().isNetworkAvailable(context)) {
                        UiUtils.showNoNetworkMessage();
                        return;
                    }
                    // Type-level toggles send the adapter's featureId together with this type's
                    // id.
                    Call<HAValidationResult> call = HomeAutomationClient.getInstance2().getNotificationsService().updateNotificationsSetting(
                            siteId,
                            new PostNotificationsSettingRequest(
                                    userId,
                                    featureId,
                                    type.getTypeId(),
                                    isChecked));

                    call.enqueue(new Callback<HAValidationResult>() {
                        @Override
                        public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
                            if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus())) {
                                type.setAllowNotifications(isChecked);
                                notifyDataSetChanged();
                            } else {
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<HAValidationResult> call, Throwable t) {
                            notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    private FeatureViewHolder createFeatureViewHolder(ViewGroup parent) {
        // Both holders are inflated with attachToRoot false, so the RecyclerView attaches them
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification_feature, parent, false);
        final FeatureViewHolder vh = new FeatureViewHolder(v);
        return vh;
    }

    private TypeViewHolder createTypeViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification_type, parent, false);
        final TypeViewHolder vh = new TypeViewHolder(v);
        return vh;
    }

    class FeatureViewHolder
            extends BaseViewHolder {
        private final TextView title;
        private final TextView icon;
        private final View rowView;

        FeatureViewHolder(View v) {
            super(v);
            // Only the row and title are kept. The icon TextView gets the R.font.icon_font
            // typeface through the adapter's context, which this inner class reaches through its
            // enclosing instance.
            rowView = v.findViewById(R.id.row_locale);
            title = (TextView) v.findViewById(R.id.notification_title);
            TextView subtitle = (TextView) v.findViewById(R.id.notification_subtitle);
            icon = (TextView) v.findViewById(R.id.row_icon);
            icon.setTypeface(ResourcesCompat.getFont(context, R.font.icon_font));
        }
    }

    class TypeViewHolder
            extends BaseViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final ToggleButton toggle;

        TypeViewHolder(View v) {
            super(v);
            View rowView = v.findViewById(R.id.row_locale);
            title = (TextView) v.findViewById(R.id.notification_title);
            subtitle = (TextView) v.findViewById(R.id.notification_subtitle);
            toggle = (ToggleButton) v.findViewById(R.id.notification_toggle);
        }
    }

    /**
     * Only swaps the list reference. No notify call is made here, so the shown rows change on the
     * next rebind.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    /**
     * A common base, so onCreateViewHolder and onBindViewHolder can handle both row holders
     * through one generic type.
     */
    abstract class BaseViewHolder
            extends RecyclerView.ViewHolder {
        BaseViewHolder(View v) {
            super(v);
        }
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }
}
