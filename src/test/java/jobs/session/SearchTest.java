/*
 * Drives the search flow under Robolectric. A logged-in site list opens the search screen from its
 * menu, and a typed query is submitted with the keyboard's search action. The results list must
 * hold the matching site and not another one. Each screen is built by hand from the intent the
 * previous one started, so the test passes intents along instead of relying on real navigation.
 * clickRowWith then walks the search screen's view tree to tap the matching row, and the detail
 * intent this starts must carry that site's parcel.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.SolarField;
import com.evnelio.monitor.ui.SearchActivity;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.solaregde.apps.monitoring.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search sites: from the site list's search, a site found by name opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsASiteByNameAndOpensIt() throws Exception {
        Intent intent = Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        SiteListActivity list = Robolectric.buildActivity(SiteListActivity.class, intent).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_search);
        // Robolectric records the started intent instead of launching it, so the search activity
        // is built from that intent and sees the same extras.
        Intent searchIntent = Await.started(SearchActivity.class);
        assertNotNull(searchIntent);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();

        EditText input = search.findViewById(R.id.search_input);
        input.setText("lakeside");
        // The query is submitted through the input's editor action, the path the keyboard's search
        // key takes.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        View results = search.findViewById(R.id.site_list);
        // Results arrive asynchronously, so the wait looks for the matching row first. The second
        // read then shows whether the non-matching site was filtered out.
        Await.until("result shown", () -> Await.texts(results).contains("Lakeside Cabin"));
        List<String> shown = Await.texts(results);
        assertFalse(shown.toString(), shown.contains("Berg Residence"));

        clickRowWith(search.getWindow().getDecorView(), "Lakeside Cabin");
        Intent detail = Await.started(SiteDetailActivity.class);
        assertNotNull(detail);
        assertEquals(2003L, ((SolarField) detail.getParcelableExtra("solar_field")).getSiteId());
    }

    /** Clicks the list row (the RecyclerView child) holding the text. */
    private static boolean clickRowWith(View view, String text) {
        // Depth-first search where the first TextView whose characters equal the text wins.
        // contentEquals compares any CharSequence, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            // Climbs from the text view to the ancestor whose parent is the RecyclerView, which is
            // the row item, so the click goes to the row as a whole.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickRowWith(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
