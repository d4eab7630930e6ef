/*
 * Opens a low-cost site's Layout tab and checks that it loads a web page instead of the native
 * layout view. The expected URL comes from MainApiClient's low-cost call and is compared with the
 * page the WebView shadow last loaded. The headers sent with that load must carry the session's
 * remember-me cookie. find looks only at the layout fragment's direct children.
 */
package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.webview.SiteLayoutFragment;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.layout.views.SiteLayoutView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A low-cost site's Layout tab (Mesa Vista Ranch of anna.berg) shows its web page, not the native layout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LowCostLayoutTest {

    @After
    public void tearDown() {
        systemClock();
    }

    @Test
    public void aLowCostSitesLayoutTabLoadsItsMobilePageWithTheSession() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        SolarField ranch = site("Mesa Vista Ranch");
        // Guards the fixture: the rest of the test holds only for a site flagged low-cost.
        assertTrue(ranch.isLowCost());
        SiteLayoutFragment layout = tab(openSite(ranch), SiteLayoutFragment.class);

        // The page the low-cost answer gives for a phone, loaded with the session cookie.
        String page = MainApiClient.getInstance().getSiteJsonDataService().getLowCost(ranch.getSiteId())
                .execute().body().getLowCostLayout().getMobile().getUrl();
        // The web view is added after the tab opens, so it is polled for up to a second.
        WebView web = waitFor(() -> find((ViewGroup) layout.getView(), WebView.class), 1000);
        waitUntil("page loaded", () -> page.equals(shadowOf(web).getLastLoadedUrl()), 10000);
        // The extra headers passed with the page load must include a Cookie header holding the
        // remember-me cookie.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie").contains("SPRING_SECURITY_REMEMBER_ME_COOKIE="));
        assertNull(find((ViewGroup) layout.getView(), SiteLayoutView.class));
    }

    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        // Searches one level only, so a view nested deeper is not found and the result is null.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }
}
