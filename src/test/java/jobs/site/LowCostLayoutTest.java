package jobs.site;

import static jobs.site.SiteSession.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager2.widget.ViewPager2;

import app.monitor.views.TabsPagerAdapter;
import app.webview.SiteLayoutFragment;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.layout.views.SiteLayoutView;
import com.evnelio.monitor.ui.SiteDetailActivity;
import com.solaregde.apps.monitoring.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Issue 8: a low-cost site's Layout tab (Mesa Vista Ranch of anna.berg) shows its web page, not the native layout. */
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
        assertTrue(ranch.isLowCost());
        SiteDetailActivity activity = openSite(ranch);
        ViewPager2 pages = activity.findViewById(R.id.site_pages);
        SiteLayoutFragment[] layout = new SiteLayoutFragment[1];
        waitUntil("layout tab", () -> {
            TabsPagerAdapter adapter = (TabsPagerAdapter) pages.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                if (SiteLayoutFragment.class.equals(adapter.getTabClass(i))) {
                    activity.getTabLayout().getTabAt(i).select();
                    layout[0] = (SiteLayoutFragment) adapter.getFragmentAt(i);
                }
            }
            return layout[0] != null && layout[0].getView() != null;
        }, 10000);

        // The page the low-cost answer gives for a phone, loaded with the session cookie.
        String page = MainApiClient.getInstance().getSiteJsonDataService().getLowCost(ranch.getSiteId())
                .execute().body().getLowCostLayout().getMobile().getUrl();
        WebView web = waitFor(() -> find((ViewGroup) layout[0].getView(), WebView.class), 1000);
        waitUntil("page loaded", () -> page.equals(shadowOf(web).getLastLoadedUrl()), 10000);
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie").contains("SPRING_SECURITY_REMEMBER_ME_COOKIE="));
        assertNull(find((ViewGroup) layout[0].getView(), SiteLayoutView.class));
    }

    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
        }
        return null;
    }
}
