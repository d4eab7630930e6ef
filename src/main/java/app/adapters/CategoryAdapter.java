/*
 * A RecyclerView adapter that lists the keys of a key-to-icon-path map as single-choice rows. Each
 * row shows a translated label, an icon fetched over the network, and a check mark when its key
 * matches the current selection. Labels are looked up in TranslationManager by prefixing "API_" to
 * the key. Tapping a row stores its key and label, rebinds every row so the check moves, and then
 * calls the listener, which can read the new choice through the getters.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.utils.UiUtils;

import java.util.Map;

import app.dashboard.charts3.TranslationManager;
import api.HomeAutomationApiClient;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * May start null or empty, in which case no row is checked and selectedLabel stays null until
     * a row is tapped.
     */
    private String selectedKey;
    private String selectedLabel;
    /**
     * Key to icon path; its key-set iteration order decides row order.
     */
    private Map<String, String> options;
    private OnCategorySelectedListener listener;

    public interface OnCategorySelectedListener {
        void onSelectionChanged();
    }

    public CategoryAdapter(Context context, String selectedKey, Map<String, String> options,
                           OnCategorySelectedListener listener) {
        this.selectedKey = selectedKey;
        this.options = options;
        this.listener = listener;
        if (!TextUtils.isEmpty(selectedKey)) {
            this.selectedLabel = TranslationManager.getInstance().translate("API_" + selectedKey);
        }
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public String getSelectedLabel() {
        return selectedLabel;
    }

    /**
     * Builds the icon URL from the API client's base URL, passed through UiUtils.replaceLast with
     * "/" and "", followed by the map value for the key. An empty key, a null map or a key absent
     * from the map skips the network and sets the default drawable directly.
     */
    private void loadIcon(CategoryViewHolder holder, String key) {
        if (!TextUtils.isEmpty(key) && options != null && options.containsKey(key)) {
            String url = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "")
                    + options.get(key);
            // The default drawable stays as placeholder while loading; fit() sizes the image to
            // the view and centerInside keeps its aspect ratio.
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

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The position indexes a fresh array of the map's keys, so rows keep their places only
        // while the map's iteration order stays the same between binds.
        final String key = (String) options.keySet().toArray()[position];
        holder.labelText.setText(TranslationManager.getInstance().translate("API_" + key));
        // INVISIBLE rather than GONE keeps the check's space, so labels line up whether or not
        // they are checked.
        holder.checkIcon.setVisibility(key.equals(selectedKey) ? View.VISIBLE : View.INVISIBLE);
        loadIcon(holder, key);
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the key captured for this row at bind time.
                selectedKey = key;
                selectedLabel = TranslationManager.getInstance().translate("API_" + key);
                // Rebinding every row is what hides the check on the previously selected row.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Unlike loadIcon, this and onBindViewHolder need options to be non-null.
        return options.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout rowView;
        private ImageView iconView;
        private TextView labelText;
        private ImageView checkIcon;

        CategoryViewHolder(View view) {
            super(view);
            rowView = (LinearLayout) view.findViewById(IdRes.category_row);
            iconView = (ImageView) view.findViewById(IdRes.category_icon);
            labelText = (TextView) view.findViewById(IdRes.category_name);
            checkIcon = (ImageView) view.findViewById(IdRes.category_check);
        }
    }
}
