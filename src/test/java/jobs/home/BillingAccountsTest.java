/*
 * Checks the billing accounts reached from the EV charger tab's billing settings. openSettings and
 * openAccounts build each screen from the intent its host's tap just started, so each one starts
 * from a freshly opened charger tab. The add and delete test walks from the add screen to the
 * provider list and back through nested Home.runStarted calls, following the screen stack; the
 * last test seeds an account through the API, picks it in settings, saves, and reads back from the
 * API that the charger's billing account points at it.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelio.common.models.BillingAccount;

import com.evnelio.homeautomation.activities.BillingAccountsActivity;
import com.evnelio.homeautomation.activities.BillingSettingsActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import api.ApiServices;
import api.HomeAutomationApiClient;
import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;
import app.selrero.SelreRoFragment;

/**
 * The charger's billing settings open BillingAccountsActivity, which lists the site's account; an account is
 * added and deleted; an account chosen there is saved as the charger's billing account.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAccountsTest {

    /** BillingSettingsActivity as the EV charger tab's billing-settings row opens it. */
    private static Activity openSettings() throws Exception {
        SelreRoFragment charger = Home.chargerTab();

        // Tapping the row queues the intent that the next line builds the settings screen from.
        charger.getView().findViewById(R.id.billingSettingsContainer).performClick();
        return Robolectric.buildActivity(BillingSettingsActivity.class,
                shadowOf(charger.getActivity()).getNextStartedActivity()).setup().get();
    }

    /** BillingAccountsActivity as the EV charger tab's billing settings open it. */
    private static Activity openAccounts() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.bs_billing_account_row).performClick();
        return Robolectric.buildActivity(BillingAccountsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void billingAccountsListTheSiteAccount() throws Exception {
        Home.logIn();
        Activity accounts = openAccounts();

        // The whole window's texts are searched, because the account name can appear anywhere in
        // the list.
        boolean listed = Home.waitFor(() -> Home.texts(accounts.getWindow().getDecorView()).contains("Company Car"));
        assertTrue(Home.texts(accounts.getWindow().getDecorView()).toString(), listed);
        Home.showsWords(accounts.getWindow().getDecorView());
    }

    @Test
    public void addAndDeleteAnAccount() throws Exception {
        Home.logIn();
        // The smart-home tab's devices page caches the billing providers the add screen offers.
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        // The charger being listed shows the devices page has loaded before the accounts screen is
        // opened.
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).contains("Garage Charger")));
        Activity accounts = openAccounts();
        View decor = accounts.getWindow().getDecorView();
        // decor is kept for the rest of the test; rows added or removed later are looked up in it
        // again each time.
        assertTrue(Home.waitFor(() -> Home.row(decor, "Company Car") != null));

        accounts.findViewById(R.id.viewholder_add_billing_account_add_text).performClick();
        Home.runStarted(accounts, add -> {
            Home.showsWords(add.getWindow().getDecorView());
            ((EditText) add.findViewById(R.id.add_account_name_input)).setText("Holiday Trips");
            add.findViewById(R.id.add_account_provider_row).performClick();
            Home.runStarted(add, providers -> {
                Home.showsWords(providers.getWindow().getDecorView());
                Home.row(providers.getWindow().getDecorView(), "FleetCharge")
                        .findViewById(R.id.viewholder_billing_provider_item_container).performClick();
                // Going back from the provider list returns to the add screen with the provider
                // chosen, so the save after it has both a name and a provider.
                providers.onBackPressed();
            });
            add.findViewById(R.id.add_account_save_button).performClick();
        });
        assertTrue("added", Home.waitFor(() -> Home.row(decor, "Holiday Trips") != null));

        View row = Home.row(decor, "Holiday Trips");
        // swipeAction is given the row's container and its delete container; the confirmation
        // dialog that follows must be accepted before the row goes away.
        Home.swipeAction(row.findViewById(R.id.viewholder_billing_account_item_container),
                row.findViewById(R.id.viewholder_billing_account_item_delete_container));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is asynchronous, so the test polls until the row is gone.
        assertTrue("deleted", Home.waitFor(() -> Home.row(decor, "Holiday Trips") == null));
    }

    @Test
    public void anAccountChosenInBillingSettingsIsSaved() throws Exception {
        Home.logIn();
        ApiServices.HomeAutomationApi api = HomeAutomationApiClient.getInstance3().getApiService();
        BillingAccount trips = new BillingAccount();
        trips.setBillingAccountName("Holiday Trips");
        trips.setBillingProviderUUID("5c0e9a7b-1d2f-4a3b-8c4d-6e5f7a8b9c0d");
        trips.setCardId("FC-2201");
        // execute is synchronous, so the account exists on the server before the settings screen
        // loads its choices.
        api.putBillingAccount(Home.BERG, trips).execute();
        Activity settings = openSettings();
        Home.showsWords(settings.getWindow().getDecorView());

        settings.findViewById(R.id.bs_billing_account_row).performClick();
        Home.runStarted(settings, accounts -> {
            View decor = accounts.getWindow().getDecorView();
            assertTrue(Home.waitFor(() -> Home.row(decor, "Holiday Trips") != null));
            Home.row(decor, "Holiday Trips").findViewById(R.id.viewholder_billing_account_item_inner_row).performClick();
            // Going back from the account list returns the choice to the settings screen, which
            // shows its name before anything is saved.
            accounts.onBackPressed();
        });
        assertEquals("Holiday Trips", ((TextView) settings.findViewById(R.id.bs_billing_account_name)).getText().toString());
        // The screen finishes only after the save, so waiting for finishing also waits for the
        // request.
        settings.findViewById(R.id.saveButton).performClick();
        assertTrue("saved", Home.waitFor(settings::isFinishing));

        // get(0) takes the first SelreRo device on the site as the charger whose billing account
        // was just saved.
        String chosen = api.getLoadDevices(Home.BERG, null).execute().body().getDevicesByType().getSelreRoDevices().get(0)
                .getBillingSettings().getSiteBillingAccountUUID();
        boolean kept = false;
        for (BillingAccount account : api.getBillingAccounts(Home.BERG).execute().body().getBillingAccounts()) {
            // The |= keeps kept true once any account matches both the name and the UUID the
            // charger now points at; the UUID is the failure message.
            kept |= "Holiday Trips".equals(account.getBillingAccountName()) && account.getSiteBillingAccountUUID().equals(chosen);
        }
        assertTrue(chosen, kept);
    }
}
