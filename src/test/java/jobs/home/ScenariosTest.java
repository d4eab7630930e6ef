/*
 * Hosts the scenarios page of Home.BERG under Robolectric and exercises its rows: trigger,
 * swipe-to-delete with confirmation, and swipe-to-duplicate. Every outcome is confirmed on the
 * server through scenarioNames or a direct getScenarios call, polled with Home.waitFor because the
 * requests are asynchronous. Started activities are read from the hosting activity's shadow:
 * getNextStartedActivity consumes an intent, while peekNextStartedActivity leaves it for
 * Home.runStarted to launch. scenarios() is shared with ScenarioEditTest, and scenarioNames is
 * shared with it too.
 */
package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.Scenario;
import com.evnelio.homeautomation.activities.AddScenarioActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.HomeAutomationApiClient;
import app.dashboard.charts3.LocaleProvider;
import app.selrero.ScenariosFragment;

/** The scenarios list, triggering a scenario from its row, duplicating one, and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class ScenariosTest {

    /** The scenarios page of Berg Residence, with the arguments HomeAutomationFragment.putScenariosArguments gives it. */
    static ScenariosFragment scenarios() throws Exception {
        // Logs in and loads the site's permissions before the fragment is hosted. The arguments
        // are the site arguments plus view-only off and the account type.
        Home.logIn();
        Home.fetchPermissions(Home.BERG);
        Bundle args = Home.siteArgs(Home.BERG);
        args.putBoolean("VIEW_ONLY_MODE", false);
        args.putString("account_type", LocaleProvider.getInstance().getAccountType(RuntimeEnvironment.getApplication()));
        return Home.host(new ScenariosFragment(), args);
    }

    @Test
    public void scenariosListAndTrigger() throws Exception {
        ScenariosFragment scenarios = scenarios();
        assertTrue(Home.waitFor(() -> Home.texts(scenarios.getView()).contains("Hot Water Boost")));

        // The row's scenario_more_button triggers the scenario, and the result is only visible on
        // the server.
        Home.row(scenarios.getView(), "Hot Water Boost").findViewById(R.id.scenario_more_button).performClick();

        assertTrue("the scenario ran on the server", Home.waitFor(() -> {
            // Polls the Hot Water device until its active trigger is MANUAL (case-insensitive) and
            // its level is 100.
            LoadControlElement hotWater = Home.device("Hot Water");
            return "MANUAL".equalsIgnoreCase(hotWater.getStatus().getActiveTrigger()) && hotWater.getStatus().getLevel() == 100;
        }));
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        ScenariosFragment scenarios = scenarios();
        assertTrue(Home.waitFor(() -> Home.row(scenarios.getView(), "Leaving Home") != null));
        View row = Home.row(scenarios.getView(), "Leaving Home");
        // Home.swipeAction opens the row's swipe layout and clicks the delete action. Nothing is
        // sent until the positive button of the confirmation dialog is clicked.
        Home.swipeAction(row.findViewById(R.id.scenario_swipe_layout), row.findViewById(R.id.scenario_delete_action));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("gone from the server", Home.waitFor(() -> !scenarioNames().contains("Leaving Home")));
        assertTrue("gone from the list", Home.waitFor(() -> Home.row(scenarios.getView(), "Leaving Home") == null));
    }

    @Test
    public void duplicateIsStoredAndOpensForEditing() throws Exception {
        ScenariosFragment scenarios = scenarios();
        assertTrue(Home.waitFor(() -> Home.row(scenarios.getView(), "Hot Water Boost") != null));
        View row = Home.row(scenarios.getView(), "Hot Water Boost");
        Home.swipeAction(row.findViewById(R.id.scenario_swipe_layout), row.findViewById(R.id.scenario_duplicate_action));

        // Two entries with the same name mean the original plus a copy stored under that name.
        assertTrue("the server holds two", Home.waitFor(() -> Collections.frequency(scenarioNames(), "Hot Water Boost") == 2));
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent from the queue, so one call both waits for it and captures it.
        Intent[] edit = new Intent[1];
        assertTrue("the edit screen opens", Home.waitFor(() -> (edit[0] = shadowOf(scenarios.getActivity()).getNextStartedActivity()) != null));
        assertEquals(AddScenarioActivity.class.getName(), edit[0].getComponent().getClassName());
        Scenario copy = edit[0].getParcelableExtra("scenario");
        assertEquals("Hot Water Boost", copy.getScenarioName());
        // "1002" is compared against as the original's id, so a different id shows that the edit
        // screen received the copy.
        assertNotEquals("for the copy, not the original", "1002", copy.getScenarioId());
    }

    @Test
    public void duplicateDeletedFromItsEditScreenLeavesTheOriginal() throws Exception {
        ScenariosFragment scenarios = scenarios();
        assertTrue(Home.waitFor(() -> Home.row(scenarios.getView(), "Hot Water Boost") != null));
        // The count is taken here and not assumed, so the end check compares against whatever the
        // seed holds.
        int before = Collections.frequency(scenarioNames(), "Hot Water Boost");
        View row = Home.row(scenarios.getView(), "Hot Water Boost");
        Home.swipeAction(row.findViewById(R.id.scenario_swipe_layout), row.findViewById(R.id.scenario_duplicate_action));
        // peek, not get, so the intent stays queued for Home.runStarted to launch.
        assertTrue("the edit screen opens", Home.waitFor(() -> shadowOf(scenarios.getActivity()).peekNextStartedActivity() != null));
        Home.runStarted(scenarios, edit -> {
            edit.findViewById(R.id.delete_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Settling inside the edit screen lets the delete request complete before the screen
            // is closed.
            Home.settle();
        });
        assertTrue("the copy is gone from the server", Home.waitFor(() -> Collections.frequency(scenarioNames(), "Hot Water Boost") == before));
        Home.settle();

        // Each row left opens a scenario the server still holds.
        List<String> ids = new ArrayList<>();
        // The ids are fetched once, after settling, so they reflect the list after the copy was
        // deleted.
        for (Scenario scenario : HomeAutomationApiClient.getInstance3().getApiService().getScenarios(Home.BERG).execute().body().getScenarios()) {
            ids.add(scenario.getScenarioId());
        }
        for (View body : Home.all(scenarios.getView())) {
            // Only visible scenario bodies are clicked. Each click's started intent is taken at
            // once, so intents never pile up between rows.
            if (body.getId() == R.id.scenario_body && body.isShown()) {
                body.performClick();
                String id = shadowOf(scenarios.getActivity()).getNextStartedActivity().<Scenario>getParcelableExtra("scenario").getScenarioId();
                assertTrue(id + " not in " + ids, ids.contains(id));
            }
        }
    }

    /**
     * Fetches synchronously and keeps duplicate names, which the frequency checks need.
     * IOException becomes an AssertionError so the method can be called inside waitFor lambdas,
     * which cannot throw checked exceptions.
     */
    static List<String> scenarioNames() {
        try {
            List<String> names = new ArrayList<>();
            for (Scenario scenario : HomeAutomationApiClient.getInstance3().getApiService().getScenarios(Home.BERG).execute().body().getScenarios()) {
                names.add(scenario.getScenarioName());
            }
            return names;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
