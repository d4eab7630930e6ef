/*
 * Edits one BillingAccount: the name and the card id come from text fields, and the provider comes
 * from a separate screen whose result arrives in onActivityResult. The provider is the only state
 * this class saves across recreation. The text fields restore themselves, which is why they are
 * filled only on the first creation. updateSaveButton runs on every name edit and every provider
 * change, so save is enabled only with a provider and a non-blank name. Save writes the fields
 * into the account and returns it.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.BillingProvider;
import com.evnelio.common.models.LoadDevicesManager;
import com.evnelio.homeautomation.R;

import app.dashboard.charts3.TranslationManager;

/**
 * Adds or edits a billing account (name, billing provider, card id). Started by
 * BillingAccountsActivity with "billing_account" (null when adding). Save returns the account in
 * "billing_account" with RESULT_OK; delete (edit mode only) returns it with result 1911. The
 * provider is chosen in BillingProvidersActivity.
 */
public class AddBillingAccountActivity extends HomeAutomationBaseActivity {

    /**
     * Request code that onActivityResult matches for the provider screen.
     */
    private static final int REQUEST_PROVIDER = 1;
    /**
     * The caller compares the result code against this value to tell a deletion from a save.
     */
    private static final int RESULT_DELETE = 1911;

    private BillingAccount account;
    private BillingProvider provider;
    private EditText nameInput;
    private EditText cardIdInput;
    private TextView providerValue;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_billing_account);

        // In edit mode the passed-in account object is the one that save updates; no new account
        // is created.
        BillingAccount original = getIntent().getParcelableExtra("billing_account");
        boolean editing = original != null;
        account = editing ? original : new BillingAccount();
        if (savedInstanceState != null) {
            // After recreation the saved provider wins over the account's stored uuid, so a
            // provider picked but not yet saved is kept.
            provider = savedInstanceState.getParcelable("selected_billing_provider");
        } else if (account.getBillingProviderUUID() != null) {
            // On first creation the provider is looked up by the account's stored uuid; if the
            // lookup finds nothing, provider stays null and save stays disabled.
            provider = LoadDevicesManager.getInstance().getBillingProviderByUuid(account.getBillingProviderUUID());
        }

        Toolbar toolbar = findViewById(R.id.add_account_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_SelreRo_Billing_Accounts_Title__MAX_40"));

        ((TextView) findViewById(R.id.add_account_name_label)).setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Account_Name__MAX_40"));
        ((TextView) findViewById(R.id.add_account_provider_label)).setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_Providers_Title__MAX_40"));
        ((TextView) findViewById(R.id.add_account_card_label)).setText(TranslationManager.getInstance().translate("API_SelreRo_Billing_Account_Card_Id__MAX_40"));

        nameInput = findViewById(R.id.add_account_name_input);
        cardIdInput = findViewById(R.id.add_account_card_input);
        providerValue = findViewById(R.id.add_account_provider_value);
        // Skipped on recreation, so the fields keep the text they restored themselves instead of
        // being reset to the stored values.
        if (savedInstanceState == null) {
            nameInput.setText(account.getBillingAccountName());
            cardIdInput.setText(account.getCardId());
        }
        // The watcher is added after the initial setText, so it cannot fire before saveButton has
        // been assigned; text that the fields restore after onCreate does reach it.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change to the name re-evaluates whether save is allowed; the card id has
                // no such check.
                updateSaveButton();
            }
        });

        findViewById(R.id.add_account_provider_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddBillingAccountActivity.this, BillingProvidersActivity.class);
                // The current provider, possibly null, is sent under the same key that the result
                // comes back on.
                intent.putExtra("selected_billing_provider", provider);
                startActivityForResult(intent, REQUEST_PROVIDER);
            }
        });

        saveButton = findViewById(R.id.add_account_save_button);
        saveButton.setText(TranslationManager.getInstance().translate("API_Save"));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the trimmed text, so "  Home " is saved as "Home"; provider is set
                // whenever this button is enabled, so reading its uuid is covered by
                // updateSaveButton.
                account.setBillingAccountName(nameInput.getText().toString().trim());
                account.setBillingProviderUUID(provider.getUuid());
                account.setCardId(cardIdInput.getText().toString().trim());
                Intent data = new Intent();
                data.putExtra("billing_account", account);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Button deleteButton = findViewById(R.id.add_account_delete_button);
        deleteButton.setText(TranslationManager.getInstance().translate("API_Delete"));
        // Delete is offered only when an account was passed in.
        deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("billing_account", account);
                // Returns the account as it arrived; edits in the fields are not applied to it.
                setResult(RESULT_DELETE, data);
                finish();
            }
        });

        // Called last, after saveButton is assigned, because it runs updateSaveButton, which sets
        // the initial enabled state.
        showProvider();
    }

    private void showProvider() {
        providerValue.setText(provider != null ? provider.getName() : TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_None__MAX_25"));
        updateSaveButton();
    }

    private void updateSaveButton() {
        // With a provider set, a name of "   " trims to empty and save stays disabled.
        saveButton.setEnabled(provider != null && !TextUtils.isEmpty(nameInput.getText().toString().trim()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the previous provider in place.
        if (requestCode == REQUEST_PROVIDER && resultCode == RESULT_OK && data != null) {
            provider = data.getParcelableExtra("selected_billing_provider");
            showProvider();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null provider is stored as null and read back as null.
        outState.putParcelable("selected_billing_provider", provider);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
