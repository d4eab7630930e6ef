/*
 * Drives the add-scenario flow from the scenarios page of Home.BERG. Clicking the add icon starts
 * an activity that Home.runStarted builds and hands to a lambda. Nested runStarted calls on that
 * screen open the icon picker and the action list, and each nested screen finishes its clicks
 * before the outer one goes on. Results are checked on the server through the app's own API client
 * (ScenariosTest.scenarioNames and scenario) as well as in the refreshed list. The second test
 * saves with no actions and checks the translated toast, that the screen stays open, and that the
 * server count is unchanged.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.evnelio.common.models.Scenario;
import app.dashboard.charts3.TranslationManager;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import api.HomeAutomationApiClient;
import app.selrero.ScenariosFragment;

/**
 * Adding a scenario (name, icon, two actions) and the no-action error.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioEditTest {

    /** The scenarios page of Berg Residence, as ScenariosTest opens it. */
    private static ScenariosFragment scenarios() throws Exception {
        // Waits for a seeded row, so that later clicks land on a loaded list and not on an empty
        // page.
        ScenariosFragment fragment = ScenariosTest.scenarios();
        assertTrue(Home.waitFor(() -> Home.row(fragment.getView(), "Hot Water Boost") != null));
        return fragment;
    }

    @Test
    public void newScenarioWithIconAndTwoActionsIsSavedAndListed() throws Exception {
        ScenariosFragment scenarios = scenarios();
        scenarios.getView().findViewById(R.id.add_scenario_icon).performClick();
        Home.runStarted(scenarios, add -> {
            ((EditText) add.findViewById(R.id.scenario_name_input)).setText("Evening Calm");
            add.findViewById(R.id.icon_container).performClick();
            Home.runStarted(add, icons -> {
                // The category rows fill in asynchronously, so the test waits before clicking the
                // first one.
                assertTrue(Home.waitFor(() -> icons.findViewById(R.id.category_row) != null));
                icons.findViewById(R.id.category_row).performClick();
                icons.findViewById(R.id.toolbarDoneButton).performClick();
            });
            add.findViewById(R.id.actions_row).performClick();
            Home.runStarted(add, actions -> {
                List<View> rows = new ArrayList<>();
                // The rows are gathered again on every poll because the list may still be filling.
                // Clearing first stops earlier polls from leaving duplicates, and the poll passes
                // once at least two check rows exist.
                assertTrue(Home.waitFor(() -> {
                    rows.clear();
                    for (View v : Home.all(actions.getWindow().getDecorView())) {
                        if (v.getId() == R.id.ll_check_row) {
                            rows.add(v);
                        }
                    }
                    return rows.size() >= 2;
                }));
                // The first two check rows become the scenario's two actions, which is why the
                // saved scenario must hold exactly two operations.
                rows.get(0).performClick();
                rows.get(1).performClick();
                actions.findViewById(R.id.ontext).performClick();
            });
            add.findViewById(R.id.toolbar_save_button).performClick();
        });
        // The save request is asynchronous, so the server is polled by name until "Evening Calm"
        // appears.
        assertTrue("saved on the server", Home.waitFor(() -> ScenariosTest.scenarioNames().contains("Evening Calm")));
        Scenario saved = scenario("Evening Calm");
        assertEquals(2, saved.getScenarioOperations().size());
        // A non-empty icon name shows that the picker's choice reached the server.
        assertTrue(saved.getIconName() != null && !saved.getIconName().isEmpty());
        assertTrue("listed", Home.waitFor(() -> Home.row(scenarios.getView(), "Evening Calm") != null));
    }

    /**
     * Fetches the site's scenarios synchronously and returns the first one with a matching name.
     * With duplicate names only the first is seen, and a missing name fails the test instead of
     * returning null.
     */
    private static Scenario scenario(String name) throws java.io.IOException {
        for (Scenario scenario : HomeAutomationApiClient.getInstance3().getApiService().getScenarios(Home.BERG).execute().body().getScenarios()) {
            if (name.equals(scenario.getScenarioName())) {
                return scenario;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void saveWithoutActionsShowsErrorAndSendsNothing() throws Exception {
        ScenariosFragment scenarios = scenarios();
        // The count is taken before the attempt so the check at the end does not depend on the
        // seed's size.
        int before = ScenariosTest.scenarioNames().size();
        scenarios.getView().findViewById(R.id.add_scenario_icon).performClick();
        Activity add = Home.runStarted(scenarios, screen -> {
            ((EditText) screen.findViewById(R.id.scenario_name_input)).setText("Empty One");
            screen.findViewById(R.id.toolbar_save_button).performClick();
        });
        assertEquals(TranslationManager.getInstance().translate("API_Scenarios_Actions_Error_No_Actions_Set__MAX_70"),
                ShadowToast.getTextOfLatestToast());
        // A screen that is not finishing has stayed open, so the name can still be corrected.
        assertFalse(add.isFinishing());
        // Lets any pending request run before recounting, so a save that went out anyway would
        // change the count.
        Home.settle();
        assertEquals(before, ScenariosTest.scenarioNames().size());
    }
}
