/*
 * Drives the reset-password screen: an address with no ending after the domain is refused with an
 * inline error, and the page switcher stays on its first child. After a well-formed address, the
 * send button moves the switcher to its second child.
 */
package jobs.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.evnelio.common.registration.ResetPasswordActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.ViewIds;

/** The reset-password screen checks the e-mail and then shows its "sent" page. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void aWrongAddressIsRefusedAndAGoodOneShowsTheSentPage() {
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        EditText email = activity.findViewById(ViewIds.email_field);
        TextInputLayout emailLayout = activity.findViewById(ViewIds.email_layout);
        ViewSwitcher pages = activity.findViewById(ViewIds.view_switcher);

        // This address has nothing after the domain, so send is refused and the switcher stays on
        // child 0, the form.
        email.setText("anna.berg@example");
        activity.findViewById(ViewIds.send_button).performClick();
        assertEquals("Invalid email address", String.valueOf(emailLayout.getError()));
        assertEquals(0, pages.getDisplayedChild());

        email.setText("anna.berg@example.com");
        // Editing the field on its own clears the earlier error, before any new click.
        assertNull(emailLayout.getError());
        activity.findViewById(ViewIds.send_button).performClick();
        assertEquals(1, pages.getDisplayedChild());
    }
}
