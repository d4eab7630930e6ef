/*
 * Shows billing accounts under a fixed "add account" row and keeps one selected account, marked
 * with a check mark and a highlight colour. Position 0 is the add row (view type 0), and position
 * n shows accounts.get(n - 1) (view type 1). Each account row is a SwipeLayout with delete and
 * edit actions, and holders register their layout so that opening one closes the others. A delete
 * is reported only after the row has closed, through SwipeOpenClickListener and
 * SwipeCloseListener. A tap on a closed row changes the selection and tells the listener, while
 * the add row reports a null account with position -1.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.LoadDevicesManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.fonts.FontLoader;
import resources.R;
import app.dashboard.charts3.TranslationManager;

public class BillingAccountAdapter extends RecyclerView.Adapter<BillingAccountAdapter.BaseAccountViewHolder> {
    private List<BillingAccount> accounts;
    /**
     * Package-private because SwipeCloseListener reports deletions through it.
     */
    BillingAccountListener listener;
    private Set<SwipeLayout> openSwipeLayouts = new HashSet();
    /**
     * Used to resolve colours and to load the bold font in the holders.
     */
    private Context context;
    /**
     * Compared with equals, so any instance equal to this one is drawn as selected.
     */
    private BillingAccount selectedAccount;

    public BillingAccountAdapter(Context context, List<BillingAccount> accounts, BillingAccount selectedAccount, BillingAccountListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
        this.selectedAccount = selectedAccount;
    }

    /**
     * Calls close() on every registered layout except the given one. It is invoked from the onStartOpen callback
     * of that layout's own listener.
     */
    private void closeOtherSwipes(SwipeLayout currentlyOpenSwipeLayout) {
        for (SwipeLayout swipeLayout : this.openSwipeLayouts) {
            if (!swipeLayout.equals(currentlyOpenSwipeLayout)) {
                swipeLayout.close();
            }
        }
    }

    private AddAccountViewHolder createAddAccountViewHolder(ViewGroup parent) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_add_billing_account, parent, false);
        return new AddAccountViewHolder(inflate);
    }

    private void bindAddAccountViewHolder(AddAccountViewHolder viewHolder) {
        viewHolder.addText.setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Accounts_Add_Account_Text__MAX_20"));
        viewHolder.addIcon.setImageResource(R.drawable.cp_add_button);
        // A null account with position -1 is how the listener tells the add row apart from a real
        // account.
        viewHolder.addIcon.setOnClickListener(v -> listener.onAccountClicked(null, -1));
        viewHolder.addText.setOnClickListener(v -> listener.onAccountClicked(null, -1));
    }

    private AccountViewHolder createAccountViewHolder(ViewGroup parent) {
        final View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_billing_account_item, parent, false);
        return new AccountViewHolder(inflate);
    }

    private void bindAccountViewHolder(AccountViewHolder holder, BillingAccount account, int position) {
        holder.nameText.setText(account.getBillingAccountName());
        // If no provider matches the UUID, the name is empty. Example: provider "P" and card id
        // "1234" give "P 1234"; with no provider the text is " 1234".
        String providerName = LoadDevicesManager.getInstance().getBillingProviderByUuid(account.getBillingProviderUUID()) != null ?
                LoadDevicesManager.getInstance().getBillingProviderByUuid(account.getBillingProviderUUID()).getName() : "";
        holder.providerText.setText(providerName + " " + account.getCardId());
        // INVISIBLE, not GONE, so the check mark keeps its space and unselected rows stay aligned.
        holder.checkMark.setVisibility(account.equals(selectedAccount) ? View.VISIBLE : View.INVISIBLE);
        holder.rowBackground.setBackgroundColor(context.getResources().getColor(account.equals(selectedAccount) ? R.color.solar_green_light : R.color.opaque_white));
        holder.checkMark.setOnClickListener(v -> {
            // Only a fully closed row changes the selection, so a tap while the row is open or
            // half swiped does not select it.
            if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                selectAccount(account);
            }
        });
        holder.rowContainer.setOnClickListener(v -> {
            if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                selectAccount(account);
            }
        });
        // The left drag edge shows the bottom wrapper holding the delete and edit actions.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.viewholder_billing_account_item_bottom_wrapper));
        // The account and adapter position from this bind are captured in the listener that
        // reports the deletion.
        holder.deleteContainer.setOnClickListener(new SwipeOpenClickListener(this, holder, account, position));
        // Edit reports the account and then closes the row.
        holder.editContainer.setOnClickListener(v -> {
            listener.onAccountClicked(account, position);
            holder.swipeLayout.close();
        });
        // Reports the same event as the edit action, but without calling close().
        holder.selectText.setOnClickListener(v -> listener.onAccountClicked(account, position));
        // A tap on the background of an open row only closes it.
        holder.rowBackground.setOnClickListener(v -> {
            if (holder.swipeLayout.getOpenStatus().equals(SwipeLayout.Status.Open)) {
                holder.swipeLayout.close();
            }
        });
    }

    /**
     * The field is set before rebinding so every row redraws against the new selection; the
     * listener is told last.
     */
    private void selectAccount(BillingAccount account) {
        selectedAccount = account;
        notifyDataSetChanged();
        listener.onAccountSelected(account);
    }

    // One extra row for the "add account" entry at the top
    @Override
    public int getItemCount() {
        // Example: 3 accounts give 4 items, and a null list still gives 1 for the add row.
        return (accounts != null) ? 1 + accounts.size() : 1;
    }

    public BillingAccount getSelectedAccount() {
        return selectedAccount;
    }

    @Override
    public void onBindViewHolder(BaseAccountViewHolder holder, int position) {
        // The view type from position picks both the holder cast and the bind method.
        if (getItemViewType(position) == 0) {
            bindAddAccountViewHolder((AddAccountViewHolder) holder);
        } else if (getItemViewType(position) == 1) {
            // Subtract 1 for the add row at position 0, so position 1 shows the first account.
            BillingAccount account = accounts.get(position - 1);
            bindAccountViewHolder((AccountViewHolder) holder, account, position);
        }
    }

    @Override
    public BaseAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return createAddAccountViewHolder(parent);
        } else if (viewType == 1) {
            return createAccountViewHolder(parent);
        }
        // Any other view type falls back to the add row holder.
        return createAddAccountViewHolder(parent);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Does not notify the adapter. If no account in the new list equals the old selection,
     * selectedAccount keeps the old instance.
     */
    public void setAccounts(List<BillingAccount> accounts) {
        this.accounts = accounts;
        if (accounts != null) {
            // Replace the selection with the matching instance from the new list
            for (BillingAccount account : accounts) {
                // Because equals decides, getSelectedAccount afterwards returns the object from
                // the current list instead of the equal object from the old one.
                if (account.equals(selectedAccount)) {
                    selectedAccount = account;
                    break;
                }
            }
        }
    }

    /**
     * Does not notify; the new selection is drawn when rows are next bound.
     */
    public void setSelectedAccount(BillingAccount account) {
        this.selectedAccount = account;
    }

    public interface BillingAccountListener {
        void onAccountClicked(BillingAccount account, int position);

        void onAccountSelected(BillingAccount account);

        void onAccountDeleted(BillingAccount account, int position);
    }

    /**
     * A common base type lets onCreateViewHolder and onBindViewHolder handle both row kinds with
     * one adapter type.
     */
    abstract class BaseAccountViewHolder extends RecyclerView.ViewHolder {
        BaseAccountViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AddAccountViewHolder extends BaseAccountViewHolder {
        private ImageView addIcon;
        private TextView addText;

        AddAccountViewHolder(View itemView) {
            super(itemView);
            LinearLayout addContainer = itemView.findViewById(R.id.viewholder_add_billing_account_container);
            this.addIcon = itemView.findViewById(R.id.viewholder_add_billing_account_add_icon);
            this.addText = itemView.findViewById(R.id.viewholder_add_billing_account_add_text);
        }
    }


    class AccountViewHolder extends BaseAccountViewHolder {
        SwipeLayout swipeLayout;
        private LinearLayout deleteContainer;
        private LinearLayout editContainer;
        private LinearLayout rowBackground;
        private ImageView checkMark;
        private LinearLayout rowContainer;
        private TextView nameText;
        private TextView selectText;
        private TextView providerText;

        AccountViewHolder(View itemView) {
            super(itemView);

            this.swipeLayout = itemView.findViewById(R.id.viewholder_billing_account_item_container);
            LinearLayout bottomWrapper = itemView.findViewById(R.id.viewholder_billing_account_item_bottom_wrapper);
            this.deleteContainer = itemView.findViewById(R.id.viewholder_billing_account_item_delete_container);
            this.editContainer = itemView.findViewById(R.id.viewholder_billing_account_item_edit_container);
            this.rowBackground = itemView.findViewById(R.id.viewholder_billing_account_item_row_background);
            this.checkMark = itemView.findViewById(R.id.viewholder_billing_account_item_check_mark);
            this.rowContainer = itemView.findViewById(R.id.viewholder_billing_account_item_inner_row);
            this.nameText = itemView.findViewById(R.id.viewholder_billing_account_item_name_text);
            this.selectText = itemView.findViewById(R.id.viewholder_billing_account_item_select_text);
            this.providerText = itemView.findViewById(R.id.viewholder_billing_account_item_provider_name_text);
            TextView deleteText = itemView.findViewById(R.id.viewholder_billing_account_item_delete_text);
            TextView editText = itemView.findViewById(R.id.viewholder_billing_account_item_edit_text);
            // The action labels are translated once when the holder is created, not on every bind.
            deleteText.setText(TranslationManager.getInstance().translate("API_Scenarios_Action_Delete__MAX_15"));
            editText.setText(TranslationManager.getInstance().translate("API_Scenarios_Action_Edit__MAX_15"));
            selectText.setTypeface(FontLoader.loadFont(context, R.font.cp_bold_font));
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // The right edge has no view; the left edge and its actions are attached in
            // bindAccountViewHolder.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);
            // Registering here lets any row's onStartOpen close the others.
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
