/*
 * Lists the billing providers held by BillingProviderCache and returns the one the user picks to
 * the caller. onCreate binds the views and builds the toolbar. It then creates the adapter, with
 * the provider passed in as selected_billing_provider as its initial selection. The adapter keeps
 * the selection. Back, or the toolbar's up arrow, reads that selection and finishes with RESULT_OK
 * and the provider under the same extra key; with no selection, the screen finishes normally.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.BillingProvider;
import com.evnelio.common.utils.UiUtils;

import app.state.BillingProviderCache;

import java.util.ArrayList;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;
import core.ViewIds;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import app.adapters.BillingProviderAdapter;

/**
 * This class implements the screen that lists all the billing providers
 * to choose from.
 */

public class BillingProvidersActivity extends HomeAutomationBaseActivity
{
    private Toolbar toolbar;
    private TextView body;
    private RecyclerView recyclerView;
    private ArrayList<BillingProvider> providers;
    private BillingProviderAdapter adapter;

    /**
     * Initial selection read from the intent and handed to the adapter when it is built.
     */
    private BillingProvider selectedProvider;


    /**
     * Runs at construction, so the analytics provider is initialized before onCreate.
     */
    public BillingProvidersActivity()
    {
        AnalyticsProvider.getInstance().initialize();
    }


    @Override
    public void onBackPressed()
    {
        // With a selection, the caller gets RESULT_OK and the provider; with none, the default
        // back finishes with the default canceled result.
        boolean selection = adapter != null && adapter.getSelectedProvider() != null;
        if (selection)
        {
            // Return the selected provider.
            Intent intent = new Intent();
            intent.putExtra("selected_billing_provider", adapter.getSelectedProvider());
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void setupAdapter()
    {
        // setupAdapter is only called from onCreate, where adapter is still null, so the adapter
        // is built on the list from BillingProviderCache.
        if (adapter == null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(androidx.core.content.ContextCompat.getDrawable(this, DrawableRes.line_divider));
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setHasFixedSize(true);
            adapter = new BillingProviderAdapter(this, BillingProviderCache.getInstance().getProviders(), selectedProvider, listener);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.setProviders(providers);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Chooses the homeowner or installer toolbar layout by package before the ViewStub's single
     * inflate.
     */
    private void setupToolbar()
    {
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
        toolbarTitle.setText(TranslationManager.getInstance().getString("API_SelreRo_Billing_Settings_Providers_Title__MAX_40"));
    }

    /**
     * Needs setContentView to have run, and must come before setupAdapter, which uses
     * recyclerView.
     */
    private void bindViews()
    {
        body = (TextView) findViewById(IdRes.body_textview);

        recyclerView = (RecyclerView) findViewById(IdRes.recycler_view);

        body.setText(TranslationManager.getInstance().getString("API_SelreRo_Billing_Settings_Providers_Body__MAX_50"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean largeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");

        // Portrait is forced only for the homeowner package, on devices that are not large
        // tablets.
        if (isHomeOwner)
        {
            setRequestedOrientation(largeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(LayoutRes.activity_billing_providers);

        FirebaseAnalytics.getInstance(this);

        // Read before setupAdapter, so the adapter starts with the caller's provider selected.
        selectedProvider = getIntent().getParcelableExtra("selected_billing_provider");

        bindViews();
        setupToolbar();
        setupAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow reuses onBackPressed, so it returns the same result as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handed to the adapter when it is built. The selection is read back from the adapter in
     * onBackPressed, so this callback does nothing.
     */
    BillingProviderAdapter.ProviderListener listener = new BillingProviderAdapter.ProviderListener()
    {
        @Override
        public void onProviderSelected(BillingProvider provider)
        {

        }
    };
}
