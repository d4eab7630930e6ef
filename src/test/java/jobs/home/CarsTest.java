package jobs.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evnelio.homeautomation.activities.CarsActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.selrero.HomeAutomationFragment;
import app.selrero.LoadControlFragment;

/** J34: the devices page's Cars menu opens CarsActivity, which lists the site's car. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    @Test
    public void carsMenuListsTheSiteCar() throws Exception {
        Home.logIn();
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        LoadControlFragment devices = Home.page(home, LoadControlFragment.class);
        assertTrue(Home.waitFor(() -> Home.texts(devices.getView()).contains("Garage Charger")));

        shadowOf(devices.getActivity()).clickMenuItem(R.id.menu_cars);
        Intent started = shadowOf(devices.getActivity()).getNextStartedActivity();
        assertTrue(CarsActivity.class.getName().equals(started.getComponent().getClassName()));
        Activity cars = Robolectric.buildActivity(CarsActivity.class, started).setup().get();

        boolean listed = Home.waitFor(() -> Home.texts(cars.getWindow().getDecorView()).contains("Family Car"));
        assertTrue(Home.texts(cars.getWindow().getDecorView()).toString(), listed);
    }
}
