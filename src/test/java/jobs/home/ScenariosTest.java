package jobs.home;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evnelio.common.models.LoadControlElement;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.dashboard.charts3.LocaleProvider;
import app.selrero.ScenariosFragment;

/** J30: the scenarios list, and triggering a scenario from its row. */
@RunWith(RobolectricTestRunner.class)
public class ScenariosTest {

    @Test
    public void scenariosListAndTrigger() throws Exception {
        Home.logIn();
        Home.fetchPermissions(Home.BERG);
        // The arguments HomeAutomationFragment.putScenariosArguments gives the page.
        Bundle args = new Bundle();
        args.putParcelable("solar_field", Home.site(Home.BERG));
        args.putBoolean("VIEW_ONLY_MODE", false);
        args.putString("account_type", LocaleProvider.getInstance().getAccountType(RuntimeEnvironment.getApplication()));
        ScenariosFragment scenarios = Home.host(new ScenariosFragment(), args);
        assertTrue(Home.waitFor(() -> Home.texts(scenarios.getView()).containsAll(Arrays.asList("Leaving Home", "Hot Water Boost"))));

        Home.row(scenarios.getView(), "Hot Water Boost").findViewById(R.id.scenario_more_button).performClick();

        assertTrue("the scenario ran on the server", Home.waitFor(() -> {
            LoadControlElement hotWater = Home.device("Hot Water");
            return "MANUAL".equalsIgnoreCase(hotWater.getStatus().getActiveTrigger()) && hotWater.getStatus().getLevel() == 100;
        }));
    }
}
