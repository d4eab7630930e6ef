/*
 * Checks the cars list opened from the devices page's Cars menu. openCars gains control, taps the
 * menu item and builds CarsActivity from the intent it started. Adding walks from the list to the
 * catalogue screen and then to the form for a car not in it, through nested Home.runStarted calls;
 * the new car must then appear in the list and disappear again after the delete is confirmed. The
 * edit test clears the distance field, leaves, and reads the car from the API to show its energy
 * distance was not changed.
 */
package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evnelio.common.views.FloatingLabelInSpinner;
import com.evnelio.homeautomation.activities.CarsActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.HomeAutomationApiClient;
import app.selrero.LoadControlFragment;

/** The devices page's Cars menu opens CarsActivity, which lists the site's car; a car not in the catalogue is added and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    /** CarsActivity as the devices page's Cars menu starts it, with control gained. */
    static Activity openCars() throws Exception {
        LoadControlFragment devices = Home.devicesWithControl("Garage Charger");
        shadowOf(devices.getActivity()).clickMenuItem(R.id.menu_cars);
        Intent started = shadowOf(devices.getActivity()).getNextStartedActivity();
        // The started intent must name CarsActivity; if no activity was started, reading its
        // component throws.
        assertTrue(CarsActivity.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(CarsActivity.class, started).setup().get();
    }

    @Test
    public void carsMenuListsTheSiteCar() throws Exception {
        Activity cars = openCars();
        // The whole window's texts are searched, and the failure message lists them all.
        boolean listed = Home.waitFor(() -> Home.texts(cars.getWindow().getDecorView()).contains("Family Car"));
        assertTrue(Home.texts(cars.getWindow().getDecorView()).toString(), listed);
        Home.showsWords(cars.getWindow().getDecorView());
    }

    @Test
    public void addAndDeleteCarNotInTheCatalogue() throws Exception {
        Activity cars = openCars();
        assertTrue(Home.waitFor(() -> Home.texts(cars.getWindow().getDecorView()).contains("Family Car")));

        cars.findViewById(R.id.add_appliance_bt).performClick();
        Home.runStarted(cars, select -> {
            // The not-listed button leads from the catalogue screen to the form for a car that is
            // not in the catalogue.
            select.findViewById(R.id.not_listed_button).performClick();
            Home.runStarted(select, other -> {
                ((EditText) other.findViewById(R.id.manufacturerInput)).setText("Aurora");
                ((EditText) other.findViewById(R.id.modelInput)).setText("Tourer");
                ((EditText) other.findViewById(R.id.aliasInput)).setText("Work Van");
                ((EditText) other.findViewById(R.id.distanceInput)).setText("6");
                ((FloatingLabelInSpinner) other.findViewById(R.id.yearSpinner)).setSelection(2);
                Home.settle();
                other.findViewById(R.id.saveButton).performClick();
                // The form finishes once the car is saved, which is why the test waits for it
                // before leaving the nested screens.
                assertTrue(Home.waitFor(other::isFinishing));
            });
        });

        // The new car is found by its alias, the only name the list is checked for.
        boolean listed = Home.waitFor(() -> Home.row(cars.getWindow().getDecorView(), "Work Van") != null);
        assertTrue(Home.texts(cars.getWindow().getDecorView()).toString(), listed);

        // ... and deleted again, after confirming.
        View row = Home.row(cars.getWindow().getDecorView(), "Work Van");
        Home.swipeAction(row.findViewById(R.id.viewholder_appliance_item_container), row.findViewById(R.id.viewholder_appliance_item_delete_text));
        // The delete button is inside the latest dialog, so the confirmation must be the last
        // dialog shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_appliance_delete_btn).performClick();
        assertTrue("gone from the list", Home.waitFor(() -> Home.row(cars.getWindow().getDecorView(), "Work Van") == null));
    }

    @Test
    public void editCarWithTheDistanceClearedKeepsItsDistance() throws Exception {
        Activity cars = openCars();
        assertTrue(Home.waitFor(() -> Home.row(cars.getWindow().getDecorView(), "Family Car") != null));

        Home.row(cars.getWindow().getDecorView(), "Family Car").findViewById(R.id.viewholder_appliance_item_inner_row).performClick();
        Home.runStarted(cars, edit -> {
            EditText distance = edit.findViewById(R.id.miles_per_kwh_input);
            // The test waits until the form is filled in from the car; clearing the field earlier
            // could be overwritten when the car loads.
            assertTrue("the car is shown", Home.waitFor(() -> distance.length() > 0));
            distance.setText("");
            edit.findViewById(R.id.done_button).performClick();
            // The screen finishes although nothing is saved, so finishing alone does not prove a
            // save.
            assertTrue("not saved", Home.waitFor(edit::isFinishing));
        });

        // The car's energy distance is read from the server and compared with its value before the
        // edit, within 0.0001 because it is a float.
        assertTrue(HomeAutomationApiClient.getInstance3().getApiService().getSiteAppliances(Home.BERG).execute().body().getAppliances()
                .stream().anyMatch(a -> "Family Car".equals(a.getAlias()) && Math.abs(a.getEnergyDistance() - 0.0039f) < 0.0001f));
    }
}
