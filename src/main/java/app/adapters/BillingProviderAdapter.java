/*
 * Lists billing providers, marks the selected one with a check mark and highlight, and reports
 * selections to a ProviderListener. Tapping the one provider matched by its lowercased name first
 * opens a terms dialog. Its agree button dismisses the dialog through TermsClickListener, and
 * TermsDismissListener then calls selectProvider. Any other provider is selected at once.
 * selectProvider stores the provider, calls the listener and then rebinds every row.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.BillingProvider;

import java.util.HashSet;
import java.util.List;

import resources.R;
import app.dashboard.charts3.TranslationManager;

public class BillingProviderAdapter extends RecyclerView.Adapter<BillingProviderAdapter.ProviderViewHolder> {
    private List<BillingProvider> providers;
    private Context context;
    private BillingProvider selectedProvider;
    private ProviderListener listener;

    public BillingProviderAdapter(Context context, List<BillingProvider> providers, BillingProvider selectedProvider, ProviderListener listener) {
        new HashSet();
        this.context = context;
        this.providers = providers;
        this.listener = listener;
        this.selectedProvider = selectedProvider;
    }

    // This provider requires accepting its terms before it can be selected
    private void onProviderClicked(BillingProvider billingProvider) {
        // Compared in lowercase, so any capitalisation of the name matches; getName must not
        // return null.
        if (billingProvider.getName().toLowerCase().equals("xximo")) {
            showTermsDialog(billingProvider);
        } else {
            this.selectProvider(billingProvider);
        }
    }

    /**
     * Cancel or back dismisses the dialog without selecting, because only the agree button
     * installs the dismiss listener that selects.
     */
    private void showTermsDialog(final BillingProvider billingProvider) {
        Dialog dialog = new Dialog(this.context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.dialog_xximo_terms);
        TextView text = dialog.findViewById(R.id.dialog_xximo_terms_text);
        Button cancelButton = dialog.findViewById(R.id.dialog_xximo_terms_cancel_button);
        Button agreeButton = dialog.findViewById(R.id.dialog_xximo_terms_agree_button);
        // The translated body is read as HTML, and LinkMovementMethod below lets any links in it
        // be tapped.
        text.setText(Html.fromHtml(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Providers_XXIMO_Terms_Body__MAX_125")));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel"));
        agreeButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Account_I_Agree__MAX_10"));
        agreeButton.setOnClickListener(new TermsClickListener(this, dialog, billingProvider));
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Package-private so TermsDismissListener can call it after the terms are agreed.
     */
    final void selectProvider(final BillingProvider billingProvider) {
        this.selectedProvider = billingProvider;
        this.listener.onProviderSelected(billingProvider);
        this.notifyDataSetChanged();
    }

    public BillingProvider getSelectedProvider() {
        return this.selectedProvider;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.providers != null ? this.providers.size() : 0;
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        final BillingProvider provider = this.providers.get(position);
        holder.nameText.setText(provider.getName());
        // The selection is compared with equals, so an equal instance from a refreshed list is
        // still shown as selected.
        holder.checkIcon.setVisibility(provider.equals(this.selectedProvider) ? View.VISIBLE : View.INVISIBLE);
        holder.container.setBackgroundColor(this.context.getResources().getColor(provider.equals(this.selectedProvider) ? R.color.solar_green_light : R.color.opaque_white));
        // Taps go through onProviderClicked, so the terms check applies to every row.
        holder.container.setOnClickListener(v -> BillingProviderAdapter.this.onProviderClicked(provider));
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_billing_provider_item, parent, false);
        return new ProviderViewHolder(inflate);
    }

    /**
     * Only swaps the list; rows change only after the caller notifies the adapter.
     */
    public void setProviders(List<BillingProvider> providers) {
        this.providers = providers;
    }

    public interface ProviderListener {
        void onProviderSelected(BillingProvider provider);
    }

    public class ProviderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView checkIcon;
        private TextView nameText;

        ProviderViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.viewholder_billing_provider_item_container);
            this.checkIcon = itemView.findViewById(R.id.viewholder_billing_provider_item_check_mark);
            this.nameText = itemView.findViewById(R.id.viewholder_billing_provider_item_name_text);
        }
    }

}
