package jobs.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.HomeAutomationApiClient;
import app.selrero.HomeAutomationFragment;
import app.selrero.StorageFragment;

/** J32: the storage page shows the site's battery; EditBatteryNameActivity renames it. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void storageShowsTheBatteryAndRenamesIt() throws Exception {
        Home.logIn();
        HomeAutomationFragment home = Home.openSmartHome(Home.BERG);
        StorageFragment storage = Home.page(home, StorageFragment.class);
        TextView name = storage.getView().findViewById(R.id.batteryNameText);
        boolean ok = Home.waitFor(() -> name.isShown() && "Garage Battery".contentEquals(name.getText()));
        assertTrue(Home.texts(storage.getView()) + " / " + name.getText() + " shown " + name.isShown(), ok);

        storage.getView().findViewById(R.id.batteryNameRow).performClick();
        Home.runStarted(storage, edit -> {
            ((EditText) edit.findViewById(R.id.batteryNameInput)).setText("Shed Battery");
            edit.findViewById(R.id.toolbarActionText).performClick();
        });

        assertEquals("Shed Battery", name.getText().toString());
        assertTrue("the server has the new name", Home.waitFor(() -> storageJson().contains("Shed Battery")));
    }

    private static String storageJson() {
        try {
            return new Gson().toJson(HomeAutomationApiClient.getInstance3().getApiService().getStorage(Home.BERG).execute().body());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
