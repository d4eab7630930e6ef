package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evnelio.homeautomation.activities.BillingAccountsActivity;
import com.evnelio.homeautomation.activities.BillingSettingsActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.selrero.SelreRoFragment;

/** J37: the charger's billing settings open BillingAccountsActivity, which lists the site's account. */
@RunWith(RobolectricTestRunner.class)
public class BillingAccountsTest {

    @Test
    public void billingAccountsListTheSiteAccount() throws Exception {
        Home.logIn();
        Home.fetchPermissions(Home.BERG);
        SelreRoFragment charger = Home.host(new SelreRoFragment(), Home.siteArgs(Home.BERG));
        assertTrue(Home.waitFor(() -> Home.texts(charger.getView()).contains("Garage Charger")));

        charger.getView().findViewById(R.id.billingSettingsContainer).performClick();
        Activity settings = Robolectric.buildActivity(BillingSettingsActivity.class,
                shadowOf(charger.getActivity()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.bs_billing_account_row).performClick();
        Activity accounts = Robolectric.buildActivity(BillingAccountsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        boolean listed = Home.waitFor(() -> Home.texts(accounts.getWindow().getDecorView()).contains("Company Car"));
        assertTrue(Home.texts(accounts.getWindow().getDecorView()).toString(), listed);
    }
}
