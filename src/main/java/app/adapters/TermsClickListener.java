/*
 * Handles the agree button of the terms dialog. It installs a TermsDismissListener and then
 * dismisses the dialog, so the provider is selected only once the dialog has closed.
 */
package app.adapters;

import android.app.Dialog;
import android.view.View;

import com.evnelio.common.models.BillingProvider;

class TermsClickListener implements View.OnClickListener {
    final BillingProviderAdapter adapter;
    final Dialog dialog;
    final BillingProvider provider;

    TermsClickListener(BillingProviderAdapter adapter, Dialog dialog, BillingProvider provider) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.provider = provider;
    }

    @Override
    public void onClick(View view) {
        this.dialog.setOnDismissListener(new TermsDismissListener(this));
        this.dialog.dismiss();
    }
}
