package app.adapters;

import android.view.View;

import com.evnelio.common.models.BillingAccount;

/**
 * Handles the delete action. It first adds a SwipeCloseListener to the row's layout and then calls
 * close(). The deletion is reported from that listener's onClose callback, using the account and position
 * captured at bind time.
 */
class SwipeOpenClickListener implements View.OnClickListener {
    final BillingAccountAdapter adapter;
    final BillingAccountAdapter.AccountViewHolder viewHolder;
    final BillingAccount account;
    final int position;

    SwipeOpenClickListener(BillingAccountAdapter adapter, BillingAccountAdapter.AccountViewHolder viewHolder, BillingAccount account, int position) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.account = account;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        viewHolder.swipeLayout.addSwipeListener(new SwipeCloseListener(this));
        viewHolder.swipeLayout.close();
    }
}
