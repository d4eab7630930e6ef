/*
 * Finishes an agreed terms dialog: on dismissal it passes the owner's captured provider to the
 * adapter's selectProvider.
 */
package app.adapters;

import android.content.DialogInterface;

class TermsDismissListener implements DialogInterface.OnDismissListener {
    final TermsClickListener owner;

    TermsDismissListener(TermsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        TermsClickListener termsClickListener = this.owner;
        termsClickListener.adapter.selectProvider(termsClickListener.provider);
    }
}
