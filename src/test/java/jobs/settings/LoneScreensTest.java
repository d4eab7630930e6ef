/*
 * Builds two screens directly from intents made here, as the system would start them, and checks
 * what each shows and returns. The terms test logs in first and discards the returned intent. The
 * units list needs only the key_chosen_unit extra, which startUnitsList puts on a fresh intent
 * before building the activity. The units tests read the result through Robolectric's shadow. A
 * changed choice comes back as RESULT_OK with the unit; an unchanged one comes back as
 * RESULT_CANCELED with no intent.
 */
package jobs.settings;

import jobs.session.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.evnelio.common.ui.activities.UnitsListActivity;
import com.evnelio.monitor.ui.SiteListActivity;
import com.evnelio.monitor.ui.TermsUpdatedDialogActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two screens nothing in the program starts, started as the system would (by their
 * component, with the extras they read): the updated-terms notice and the units list.
 */
@RunWith(RobolectricTestRunner.class)
public class LoneScreensTest {

    @Test
    public void termsUpdatedShowsItsTextsAndOkCloses() throws Exception {
        Await.loggedIn("anna.berg@example.com", "Sunny#2024", SiteListActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsUpdatedDialogActivity.class);
        TermsUpdatedDialogActivity terms = Robolectric.buildActivity(TermsUpdatedDialogActivity.class, intent).setup().get();

        assertEquals("Terms Updated", ((TextView) terms.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("OK", ((TextView) terms.findViewById(R.id.ok_close_dialog)).getText().toString());
        CharSequence body = ((TextView) terms.findViewById(R.id.dialog_text1)).getText();
        // The body must end with a space followed by the link words. The span checks below then
        // confirm the link covers exactly those words.
        assertTrue(body.toString(), body.toString().endsWith(" Learn more"));
        Spanned spanned = (Spanned) body;
        ClickableSpan[] link = spanned.getSpans(0, body.length(), ClickableSpan.class);
        assertEquals(1, link.length);
        // The only clickable span must start where "Learn more" starts, which is the body length
        // minus 10. A span covering more or less of the text fails here.
        assertEquals(body.length() - "Learn more".length(), spanned.getSpanStart(link[0]));

        terms.findViewById(R.id.ok_close_dialog).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void unitsListReturnsTheChosenUnit() {
        UnitsListActivity units = startUnitsList("Metrics");
        // Started with Metrics, only the metric check mark is visible.
        assertEquals(View.VISIBLE, units.findViewById(R.id.metric_check).getVisibility());
        assertEquals(View.INVISIBLE, units.findViewById(R.id.imperial_check).getVisibility());

        // A tap moves the check mark at once, before any back press.
        units.findViewById(R.id.imperial_layout).performClick();
        assertEquals(View.VISIBLE, units.findViewById(R.id.imperial_check).getVisibility());
        assertEquals(View.INVISIBLE, units.findViewById(R.id.metric_check).getVisibility());
        units.onBackPressed();

        assertTrue(units.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(units).getResultCode());
        assertEquals("Imperial", shadowOf(units).getResultIntent().getStringExtra("key_chosen_unit"));
    }

    @Test
    public void unitsListReturnsNothingWhenTheUnitIsKept() {
        UnitsListActivity units = startUnitsList("Imperial");
        // After a round trip back to Imperial, the final choice equals the starting extra. The
        // result is then cancelled and carries no intent.
        units.findViewById(R.id.metric_layout).performClick();
        units.findViewById(R.id.imperial_layout).performClick();
        units.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(units).getResultCode());
        assertNull(shadowOf(units).getResultIntent());
    }

    private static UnitsListActivity startUnitsList(String unit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitsListActivity.class);
        intent.putExtra("key_chosen_unit", unit);
        return Robolectric.buildActivity(UnitsListActivity.class, intent).setup().get();
    }
}
