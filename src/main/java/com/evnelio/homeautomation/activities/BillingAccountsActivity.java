/*
 * Lists the billing accounts of one site, named by the intent's site_id, and lets the user add,
 * edit, delete and pick one; the pick and the change flags go back to the caller as the activity
 * result. onCreate binds the views, builds the toolbar and builds an adapter over the list held by
 * LoadDevicesManager; onResume then fetches that list through the API. A row click opens
 * AddBillingAccountActivity with request code 123, and its result is either put to the API or,
 * with result code 1911, deleted. Each successful call ends in loadAccounts, which refreshes the
 * shared list and the adapter. Every call shows the progress bar and hides it on response or
 * failure; errors go to handleError or handleFailure for a Toast and an analytics event.
 */
package com.evnelio.homeautomation.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.LoadDevicesManager;
import com.evnelio.common.models.response.BillingAccountsResponse;
import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.TranslationManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;
import core.ViewIds;

import api.HomeAutomationApiClient;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import app.adapters.BillingAccountAdapter;

/**
 * This class implements the screen that lists all the billing accounts
 * and allow the user to add/edit/delete accounts.
 */
public class BillingAccountsActivity extends HomeAutomationBaseActivity
{
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private BillingAccountAdapter adapter;
    private FirebaseAnalytics analytics;
    /**
     * Selection passed in by the caller. It seeds the adapter's selection when the adapter is
     * first built, and it is cleared when that account is deleted.
     */
    private BillingAccount selectedAccount;

    /**
     * Site whose accounts are fetched, put and deleted; it is -1 when the intent has no site_id.
     */
    private long siteId;
    /**
     * Set when any delete response arrives, passed or not. It makes back return result 922 when no
     * account is selected.
     */
    private boolean accountDeleted = false;
    /**
     * Set when the add/edit screen returns RESULT_OK. It makes back return 288 when nothing is
     * selected and nothing was deleted.
     */
    private boolean accountAdded = false;

    /**
     * Shown in place of the list by updateEmptyState.
     */
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyTitle;
    private TextView emptyBody;


    /**
     * Runs at construction, so the analytics provider is initialized before onCreate.
     */
    public BillingAccountsActivity()
    {
        AnalyticsProvider.getInstance().initialize();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Add/Edit activity came back with a BillingAccount.
        // Send it to the API and refresh the list.
        if ( (requestCode == 123) )
        {
            // Only results from the add/edit screen are handled, and that screen is started with
            // code 123. Its data intent is read directly, so that screen must return the
            // billing_account extra for both RESULT_OK and 1911. The flag below is set before the
            // put is sent, so back reports a change even if the put later fails.
            if (resultCode == RESULT_OK)
            {
                accountAdded = true;

                progressBar.setVisibility(View.VISIBLE);

                BillingAccount account = data.getParcelableExtra("billing_account");

                // Do a put to the API.
                HomeAutomationApiClient.getInstance3().getApiService().putBillingAccount(siteId, account).enqueue(new Callback<HAValidationResult>()
                {
                    @Override
                    public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response)
                    {
                        // Success needs an HTTP 2xx, a body and status PASSED. loadAccounts then
                        // shows the progress bar again until the fresh list arrives.
                        if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus()))
                        {
                            // Reload the list.
                            loadAccounts();
                        }
                        else
                        {
                            progressBar.setVisibility(View.GONE);
                            handleError(response, "Error_Put_Billing_Account");
                        }
                    }

                    @Override
                    public void onFailure(Call<HAValidationResult> call, Throwable t)
                    {
                        progressBar.setVisibility(View.GONE);
                        handleFailure(t.getMessage(), "Error_Put_Billing_Account");
                    }
                });
            }

            // The add/edit screen asked to delete the billing account.
            else if (resultCode == 1911)
            {
                // Uses the same API delete as the dialog's Delete button, but no confirmation
                // dialog is shown on this path.
                deleteAccount((BillingAccount) data.getParcelableExtra("billing_account"));
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        // The order of checks sets the priority: a selection wins over the delete flag, which wins
        // over the add flag. For example, if one account was added and another deleted with
        // nothing selected, the result is 922.
        boolean selection = adapter != null && adapter.getSelectedAccount() != null;
        if (selection)
        {
            // Return the selected BillingAccount.
            analytics.logEvent("Billing_Account_Set", new Bundle());
            Intent intent = new Intent();
            intent.putExtra("selected_billing_account", adapter.getSelectedAccount());
            setResult(RESULT_OK, intent);
            finish();
        }
        // Let the calling activity know that an account has been deleted.
        else if (accountDeleted)
        {
            setResult(922);
            finish();
        }
        // Let the calling activity know that an account has been added or edited.
        else if (accountAdded)
        {
            setResult(288);
            finish();
        }
        else
        {
            // With no selection and no change, the default back finishes with the default canceled
            // result.
            super.onBackPressed();
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Fetches on every resume, including right after onCreate and on return from the add/edit
        // screen, so changes made there show up.
        loadAccounts();
    }

    // Deletes the account through the API and reloads the list.
    private void deleteAccount(final BillingAccount account)
    {
        progressBar.setVisibility(View.VISIBLE);

        // The account is identified by its site billing account UUID within siteId.
        HomeAutomationApiClient.getInstance3().getApiService().deleteBillingAccount(siteId, account.getSiteBillingAccountUUID()).enqueue(new Callback<HAValidationResult>()
        {
            @Override
            public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response)
            {
                // The event and the flag are recorded on any response, before the status is
                // checked.
                analytics.logEvent("Billing_Account_Deleted", new Bundle());
                accountDeleted = true;

                if (response.isSuccessful() && response.body() != null && "PASSED".equals(response.body().getStatus()))
                {
                    // Relies on BillingAccount.equals to match the deleted account to the
                    // adapter's selection. Clearing it keeps onBackPressed from returning an
                    // account that no longer exists.
                    if (adapter != null && account.equals(adapter.getSelectedAccount()))
                    {
                        // The selected one was deleted. Set the selected to null.
                        adapter.setSelectedAccount(null);
                        adapter.notifyDataSetChanged();

                        // The field only seeds a newly built adapter, and it is cleared only when
                        // it is the same deleted account.
                        if (account.equals(selectedAccount))
                            selectedAccount = null;
                    }

                    loadAccounts();
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    handleError(response, "Error_Delete_Billing_Account");
                }
            }

            @Override
            public void onFailure(Call<HAValidationResult> call, Throwable t)
            {
                progressBar.setVisibility(View.GONE);
                handleFailure(t.getMessage(), "Error_Delete_Billing_Account");
            }
        });
    }

    // Load all the accounts from the API and update the UI.
    private void loadAccounts()
    {
        progressBar.setVisibility(View.VISIBLE);

        HomeAutomationApiClient.getInstance3().getApiService().getBillingAccounts(siteId).enqueue(new Callback<BillingAccountsResponse>()
        {
            @Override
            public void onResponse(Call<BillingAccountsResponse> call, Response<BillingAccountsResponse> response)
            {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && response.body().getStatus().equals("PASSED"))
                {
                    // The fresh list replaces the one in LoadDevicesManager, which is the list
                    // setupAdapter hands to the adapter.
                    LoadDevicesManager.getInstance().initBillingAccounts(response.body().getBillingAccounts());
                    setupAdapter();

                    // In case the user only has 1 account, we need to make sure it's set as the selected account.
                    if (LoadDevicesManager.getInstance().getBillingAccounts().size() == 1 && adapter.getSelectedAccount() == null)
                    {
                        // Example: a response with exactly one account and no selection makes that
                        // account the selection, so back returns it. With two accounts, nothing is
                        // chosen automatically.
                        adapter.setSelectedAccount(LoadDevicesManager.getInstance().getBillingAccounts().get(0));
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // handleError also hides the progress bar, so both failure paths leave it
                    // hidden.
                    handleError(response, "Error_Get_Billing_Accounts");
                }
            }

            @Override
            public void onFailure(Call<BillingAccountsResponse> call, Throwable t)
            {
                progressBar.setVisibility(View.GONE);
                handleFailure(t.getMessage(), "Error_Get_Billing_Accounts");
            }
        });
    }

    // On error from API call (validationStatus != PASSED).
    private void handleError(Response<? extends HAValidationResult> response, String eventName)
    {
        // The wildcard type lets the get, put and delete responses share this method, since each
        // body is an HAValidationResult. response.message() is the HTTP reason phrase, and it is
        // logged whether or not a Toast is shown.
        progressBar.setVisibility(View.GONE);

        // Extract whatever info is available for the analytics event's parameter.
        String logMessage = response.message();

        // Retrofit gives a null body for non-2xx responses, so those get only the analytics event
        // and no Toast; a body with no error messages is treated the same way.
        if ( response.body() != null && response.body().getErrorMessages() != null &&
                !response.body().getErrorMessages().isEmpty() )
        {
            // Display Toast, with the first error's code if it exists.
            String errorMsg = TranslationManager.getInstance().getString("API_Error_Something_Went_Wrong");

            // Only the first error's code is shown, turned into text by concatenation; for
            // example, code 42 becomes "42" in the formatted message.
            if (response.body().getErrorMessages().get(0).getMessageCode() != null)
            {
                errorMsg = TranslationManager.getInstance().getFormattedString("API_Error_Something_Went_Wrong_With_Error_Code__MAX_70",
                        "" + response.body().getErrorMessages().get(0).getMessageCode());
            }

            Toast.makeText(BillingAccountsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }

        // Log analytics event with the response message.

        Bundle bundle = new Bundle();
        bundle.putString("info", logMessage);
        analytics.logEvent(eventName, bundle);
    }


    // On API request sending failure.
    private void handleFailure(String logMessage, String eventName)
    {
        // Log analytics event with the failure message.
        Bundle bundle = new Bundle();
        // Called from onFailure of all three calls, where no response exists, so the throwable's
        // message is logged instead.
        bundle.putString("info", logMessage);
        analytics.logEvent(eventName, bundle);

        // Display Toast.
        if (!NetworkChecker.getInstance().isNetworkAvailable(AppContextHolder.getInstance().getContext()))
        {
            // Reached when NetworkChecker finds no network for the application context; otherwise
            // the generic message is shown.
            Toast.makeText(BillingAccountsActivity.this, TranslationManager.getInstance().getString("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(BillingAccountsActivity.this, TranslationManager.getInstance().getString("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Checks if we need to display a "No items found" message.
     */
    private void updateEmptyState()
    {
        // A count of zero or one both count as empty, so an adapter holding a single row still
        // shows the empty view; a null adapter shows it too.
        boolean showEmptyView = (adapter == null || adapter.getItemCount() <= 1);
        emptyLayout.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(showEmptyView ? View.GONE : View.VISIBLE);

        if (showEmptyView)
        {
            emptyImage.setImageResource(DrawableRes.external_account_add_large);
            emptyLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Simulate item click on "Add account" row.
                    BillingAccountAdapter.BillingAccountListener listener = BillingAccountsActivity.this.listener;
                    // A null account with position -1 makes the listener open the add/edit screen
                    // with no account, as when adding one.
                    if (listener != null)
                        listener.onAccountClicked(null, -1);
                }
            });
        }
        else
        {
            emptyLayout.setOnClickListener(null);
        }
    }

    private void setupAdapter()
    {
        // Only the first call sets up the RecyclerView. Repeating addItemDecoration on later calls
        // would stack dividers.
        if (adapter == null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(androidx.core.content.ContextCompat.getDrawable(this, DrawableRes.line_divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setHasFixedSize(true);
            // The listener field is set by its initializer before onCreate runs, so it is non-null
            // here. The adapter starts on whatever LoadDevicesManager holds before the first fetch
            // returns.
            adapter = new BillingAccountAdapter(this, LoadDevicesManager.getInstance().getBillingAccounts(), selectedAccount, listener);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Later calls come from loadAccounts and swap in the list just stored in
            // LoadDevicesManager.
            adapter.setAccounts(LoadDevicesManager.getInstance().getBillingAccounts());
            adapter.notifyDataSetChanged();
        }

        // Runs on both branches, so the empty view follows every list change.
        updateEmptyState();
    }


    /**
     * Chooses the toolbar layout by package before inflating, because a ViewStub's layout must be
     * set before inflate and it can be inflated only once. This is why it runs once from onCreate,
     * after setContentView.
     */
    private void setupToolbar()
    {
        // Only the "com.evnelio.homeowner" package gets the homeowner toolbar and status bar
        // color.
        boolean providerHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub toolbarStub = (ViewStub) findViewById(IdRes.toolbar_stub);

        if (providerHomeOwner)
        {
            toolbarStub.setLayoutResource(LayoutRes.toolbar_homeowner);
            getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, ColorRes.homeowner_status_bar));
        }
        else
        {
            toolbarStub.setLayoutResource(LayoutRes.toolbar_installer);
        }

        toolbarStub.inflate();

        toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        // The title is set in the layout's own title view, so the action bar title is hidden and
        // only the up arrow shows.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = (TextView)toolbar.findViewById(ViewIds.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(TranslationManager.getInstance().getString("API_SelreRo_Billing_Accounts_Title__MAX_40"));
    }

    /**
     * Needs setContentView to have run. It must come before setupAdapter and updateEmptyState,
     * which use the views bound here.
     */
    private void bindViews()
    {
        recyclerView = (RecyclerView) findViewById(IdRes.recycler_view);
        emptyLayout = (LinearLayout) findViewById(IdRes.emptyview);
        emptyImage = (ImageView) findViewById(IdRes.emptyview_image);
        emptyTitle = (TextView) findViewById(IdRes.emptyview_title);
        emptyBody = (TextView) findViewById(IdRes.emptyview_body);
        progressBar = (ProgressBar) findViewById(IdRes.progressbar);

        emptyTitle.setText(TranslationManager.getInstance().getString("API_SelreRo_Billing_Accounts_Empty_View_Title__MAX_40"));
        emptyBody.setText(TranslationManager.getInstance().getString("API_SelreRo_Billing_Accounts_Empty_View_Body__MAX_75"));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean largeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");

        // Portrait is forced only for the homeowner package, and only on devices that are not
        // large tablets.
        if (isHomeOwner)
        {
            setRequestedOrientation(largeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(LayoutRes.activity_billing_accounts);

        analytics = FirebaseAnalytics.getInstance(this);

        // Read before setupAdapter, which uses the selection as the adapter's initial choice, and
        // before onResume's fetch uses siteId.
        selectedAccount = getIntent().getParcelableExtra("selected_billing_account");
        siteId = getIntent().getLongExtra("site_id", -1);

        bindViews();
        setupToolbar();
        setupAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow goes through onBackPressed, so it returns the same result as
            // the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The adapter calls this listener for row clicks, selections and delete requests.
     */
    BillingAccountAdapter.BillingAccountListener listener = new BillingAccountAdapter.BillingAccountListener()
    {
        @Override
        public void onAccountClicked(BillingAccount account, int position)
        {
            // Go to the Edit/Add a billing account screen.
            Intent intent = new Intent(BillingAccountsActivity.this, AddBillingAccountActivity.class);
            // The account is null when adding, as from the empty view. The result comes back to
            // onActivityResult under request code 123.
            intent.putExtra("billing_account", account);
            startActivityForResult(intent, 123);
        }

        // The selection is read from the adapter in onBackPressed, so nothing is done here.
        @Override
        public void onAccountSelected(BillingAccount account)
        {
        }

        @Override
        public void onAccountDeleted(final BillingAccount account, int position)
        {
            // Show a warning dialog before deleting the account.
            AlertDialog.Builder builder = new AlertDialog.Builder(BillingAccountsActivity.this);
            // Only the positive button calls deleteAccount; the negative button has no listener
            // and just closes the dialog.
            builder
                .setMessage(TranslationManager.getInstance().getString("API_SelreRo_Billing_Account_Delete_Account_Dialog_Body__MAX_40"))
                .setPositiveButton(TranslationManager.getInstance().getString("API_Delete"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        deleteAccount(account);
                    }
                })
                .setNegativeButton(TranslationManager.getInstance().getString("API_Cancel"), null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

}
