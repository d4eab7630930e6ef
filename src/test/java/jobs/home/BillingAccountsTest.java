package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.evnelio.homeautomation.activities.BillingAccountsActivity;
import com.evnelio.homeautomation.activities.BillingSettingsActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;
import app.selrero.SelreRoFragment;

/** J37: the charger's billing settings open BillingAccountsActivity, which lists the site's account; an account is added and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BillingAccountsTest {

    /** BillingAccountsActivity as the EV charger tab's billing settings open it. */
    private static Activity openAccounts() throws Exception {
        Home.fetchPermissions(Home.BERG);
        SelreRoFragment charger = Home.host(new SelreRoFragment(), Home.siteArgs(Home.BERG));
        assertTrue(Home.waitFor(() -> Home.texts(charger.getView()).contains("Garage Charger")));

        charger.getView().findViewById(R.id.billingSettingsContainer).performClick();
        Activity settings = Robolectric.buildActivity(BillingSettingsActivity.class,
                shadowOf(charger.getActivity()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.bs_billing_account_row).performClick();
        return Robolectric.buildActivity(BillingAccountsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void billingAccountsListTheSiteAccount() throws Exception {
        Home.logIn();
        Activity accounts = openAccounts();

        boolean listed = Home.waitFor(() -> Home.texts(accounts.getWindow().getDecorView()).contains("Company Car"));
        assertTrue(Home.texts(accounts.getWindow().getDecorView()).toString(), listed);
    }

    @Test
    public void addAndDeleteAnAccount() throws Exception {
        Home.logIn();
        // The smart-home tab's devices page caches the billing providers the add screen offers.
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).contains("Garage Charger")));
        Activity accounts = openAccounts();
        View decor = accounts.getWindow().getDecorView();
        assertTrue(Home.waitFor(() -> Home.row(decor, "Company Car") != null));

        accounts.findViewById(R.id.viewholder_add_billing_account_add_text).performClick();
        Home.runStarted(accounts, add -> {
            ((EditText) add.findViewById(R.id.add_account_name_input)).setText("Holiday Trips");
            add.findViewById(R.id.add_account_provider_row).performClick();
            Home.runStarted(add, providers -> {
                Home.row(providers.getWindow().getDecorView(), "FleetCharge")
                        .findViewById(R.id.viewholder_billing_provider_item_container).performClick();
                providers.onBackPressed();
            });
            add.findViewById(R.id.add_account_save_button).performClick();
        });
        assertTrue("added", Home.waitFor(() -> Home.row(decor, "Holiday Trips") != null));

        View row = Home.row(decor, "Holiday Trips");
        Home.swipeAction(row.findViewById(R.id.viewholder_billing_account_item_container),
                row.findViewById(R.id.viewholder_billing_account_item_delete_container));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("deleted", Home.waitFor(() -> Home.row(decor, "Holiday Trips") == null));
    }
}
