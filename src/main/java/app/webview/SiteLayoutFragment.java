/*
 * Shows a site's layout either as a native SiteLayoutView or, in the low-cost and SMI modes, as a
 * WebView page loaded with the session's cookies. onCreate reads the mode flags, site data and URL
 * from the arguments or saved state and builds a Cookie header, and onCreateView adds the matching
 * view. The first onResume calls loadContent, which fetches optimizers, fetches or reuses the
 * low-cost URL, or loads the web page directly. Later resumes, pauses and connectivity changes use
 * the shared visibleToUser, layoutRequested and loadError flags to re-show, refresh or retry.
 */
package app.webview;
import core.ViewIds;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.LowCostLayout;
import com.evnelio.common.models.LowCostSingleton;
import com.evnelio.common.models.SiteLowCostResponse;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.AdvantageResponse;
import com.evnelio.common.models.response.Zone;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.ConnectivityListener;
import com.evnelio.common.utils.ConnectivityMonitor;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.layout.views.SiteLayoutView;

import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import optimizer.OptimizerStore;

import api.CallEnqueuer;

import okhttp3.Cookie;

import core.AppContextHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SiteLayoutFragment extends Fragment implements
        ConnectivityListener, SiteLayoutView.LayoutStateListener {
    /**
     * Keys used both for the fragment arguments and for the saved-state bundle, so onCreate can
     * read either source with the same names.
     */
    private static final String ARG_PARAM_URL = "com.evnelio.monitor.ui.webviewactivity.PARAM_URL";
    private static final String ARG_IS_LOW_COST = "ARG_IS_LOW_COST";
    private static final String ARG_IS_SMI = "ARG_IS_SMI";
    private static final String ARG_SOLAR_FIELD = "solar_field";
    private static final String ARG_ZONES = "ARG_ZONES";
    private static final String ARG_IMAGE_SITE = "ARG_IMAGE_SITE";

    private String url;
    private View webView;
    private boolean lowCost;
    private boolean smi;
    private Zone[] zones;
    private SolarField solarField;
    private Uri siteImage;
    /**
     * Taken from solarField in onCreate; stays null when no solar field was supplied, and is sent
     * as is to both site requests.
     */
    private Long siteId;
    private SiteLayoutView layoutView;
    /**
     * Set in onCreateView when zones is non-null, before addLayoutView passes it to the layout
     * view.
     */
    private boolean hasZones = false;
    /**
     * Set by the WebView client on any load error; it keeps the page hidden after onPageFinished
     * and lets loadUrlWhenReady retry the load.
     */
    private boolean loadError;
    private boolean tablet;
    private boolean visibleToUser;
    /**
     * Becomes true on the first showLayout so later resumes only re-show content; the low-cost
     * path clears it on an unusable response so the next resume asks again.
     */
    private boolean layoutRequested = false;
    /**
     * -1 means no refresh has been granted yet; otherwise the time in milliseconds of the last one
     * granted by shouldRefresh.
     */
    private long lastCheckTime = -1;
    /**
     * Carries a Cookie header built from every stored session cookie and is sent with each loadUrl
     * call.
     */
    private Map<String, String> requestHeaders;
    private ProgressBar progressBar;

    /**
     * Builds the native layout view hidden; fetchAdvantageOptimizers makes it visible. Index 0
     * puts it beneath the inflated children such as the progress bar, since FrameLayout draws
     * later children on top.
     */
    private void addLayoutView(FrameLayout container) {
        this.layoutView = new SiteLayoutView(getContext());
        layoutView.setVisibility(View.GONE);
        layoutView.setupSite(siteId, solarField, this, hasZones, zones,
                siteImage);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.removeView(layoutView);
        container.addView(layoutView, 0, params);
    }

    /**
     * Creates the WebView for the web modes, kept invisible until a page finishes without error
     * and placed at index 0 under the progress bar.
     */
    private void addWebView(FrameLayout container) {
        webView = new WebView(getContext());
        WebView wv = (WebView) webView;
        wv.setAlwaysDrawnWithCacheEnabled(true);
        wv.setPersistentDrawingCache(3);

        wv.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.removeView(webView);
        container.addView(webView, 0, params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(1, null);
        }

        // A failed load leaves the WebView hidden and the spinner showing until loadUrlWhenReady
        // retries.
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadError) {
                    view.setVisibility(View.VISIBLE);
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            // In low-cost mode every navigation that is not a redirect goes to an external
            // ACTION_VIEW activity; redirects and all SMI navigation stay in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if(lowCost){
                    Uri uri = Uri.parse(request.getUrl().toString());
                    if (!request.isRedirect()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            // Older overload: in low-cost mode a link stays in the WebView only when isSameDomain
            // matches it to the fragment's url, so even a different path on the same host opens
            // externally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (lowCost) {
                    Uri uri = Uri.parse(url);
                    if (!isSameDomain(uri.toString(), SiteLayoutFragment.this.url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadError = true;
            }
        });
    }

    /**
     * Native layout mode only. The layout shows at once while optimizers for siteId load
     * asynchronously; on success they go into OptimizerStore, cleared in onCreate, and the layout
     * is notified only while visibleToUser, while on failure it is notified regardless.
     */
    private void fetchAdvantageOptimizers() {
        // Hide loader and show the layout view
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (layoutView != null) {
            layoutView.setVisibility(View.VISIBLE);
        }

        MainApiClient.getInstance().getLayoutJsonService().getAdvantageOptimizers(siteId)
                .enqueue(new Callback<AdvantageResponse>() {
                    @Override
                    public void onResponse(Call<AdvantageResponse> call,
                                           Response<AdvantageResponse> response) {
                        if (response.isSuccessful()) {
                            AdvantageResponse advantageResponse = response.body();
                            OptimizerStore.setOptimizers(advantageResponse.getOptimizers());
                        }
                        if (visibleToUser)
                            layoutView.onLayoutShown();

                    }

                    @Override
                    public void onFailure(Call<AdvantageResponse> call, Throwable t) {
                        layoutView.onLayoutShown();

                    }
                });
    }

    /**
     * Loads url with the Cookie header built in onCreate; does nothing while no WebView exists, as
     * in the native layout mode.
     */
    private void loadWebUrl() {
        if (webView != null) {
            ((WebView) webView).loadUrl(url, requestHeaders);
        }
    }

    /**
     * Clears all WebView cookies, then copies the SSO cookies in and loads the page. On API 21+
     * clearing is asynchronous, so the remaining steps run in its callback and the load cannot
     * start before the old cookies are gone.
     */
    private void configureWebView() {
        if (webView == null) {
            return;
        }

        WebSettings webSettings = ((WebView) webView).getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(false);
        final CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    cookieManager.setAcceptThirdPartyCookies((WebView) webView, true);
                    syncCookies(cookieManager);
                    cookieManager.setAcceptCookie(true);
                    loadWebUrl();
                }
            });
        } else {
            cookieManager.removeAllCookie();
            cookieManager.setAcceptCookie(true);
            syncCookies(cookieManager);
            loadWebUrl();
        }
    }

    /**
     * Only the native layout mode forwards the hidden state to the layout view; the web modes just
     * clear visibleToUser.
     */
    private void hideLayout() {
        visibleToUser = false;
        if (layoutView != null && !lowCost && !smi) {
            layoutView.setVisibleToUser(false);
            layoutView.onLayoutHidden();
        }
    }

    /**
     * Rebuilds the web content inside the existing root; inflating with a root returns that root,
     * so v is the fragment's own view and must be a FrameLayout.
     */
    private void inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        View v = layoutInflater.inflate(LayoutIds.siteLayoutFragment, viewGroup);
        progressBar = (ProgressBar) v.findViewById(ViewIds.progressBar);
        addWebView((FrameLayout) v);
        configureWebView();
    }

    /**
     * Marks the content as requested first, then low-cost fetches or reuses its URL, SMI loads url
     * directly, and the native mode fetches optimizers.
     */
    private void loadContent() {
        layoutRequested = true;
        if (lowCost) {
            loadLowCost();
        } else {
            if (smi) {
                configureWebView();
            } else {
                fetchAdvantageOptimizers();
            }
        }
    }

    /**
     * The first call starts loading; later calls, when UiUtils.checkNoInternet returns false,
     * either re-show the native layout, reselecting its period when shouldRefresh allows, or retry
     * a failed web load.
     */
    private void showLayout() {
        visibleToUser = true;
        if (!layoutRequested) {
            loadContent();
        } else {
            if (layoutView != null && !lowCost && !smi) {
                layoutView.setVisibleToUser(true);
            }

            if (!UiUtils.checkNoInternet()) {
                if (layoutView != null && !lowCost && !smi) {
                    layoutView.onLayoutShown();
                    if (shouldRefresh()) {
                        layoutView.reselectPeriod();
                    }
                } else {
                    loadUrlWhenReady();
                }
            }
        }
    }

    /**
     * Retries only when visible, after a recorded error and with a non-empty url; clearing
     * loadError first lets a new failure set it again.
     */
    private void loadUrlWhenReady() {
        if (visibleToUser && loadError && !TextUtils.isEmpty(url)) {
            loadError = false;
            loadWebUrl();
        }
    }

    /**
     * Writes the cookies to the WebView store for the url's host, then flushes them; below API 21
     * it syncs through CookieSyncManager and waits 500 ms instead.
     */
    private void syncCookies(CookieManager cookieManager) {
        List<Cookie> cookies = SessionCookieStore.getInstance().loadCookies(AppContextHolder
                .getInstance().getContext());
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        for (Cookie c : cookies) {
            // Only add the SSO session cookies
            if (c.name().startsWith("EvneLio_SSO")) {
                cookieManager.setCookie(host, c.name() + "=" + c.value());
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(webView.getContext()).sync();
            SystemClock.sleep(500);
        }
    }

    // Compares both URLs from their first ".com" on, within the same base domain
    public boolean isSameDomain(String url0, String url1) {
        // For hosts a.x.com and b.x.com both base domains are x.com, so equal text from ".com" on
        // gives true and differing paths give false; a URL with no ".com" after its first
        // character gives false.
        if (url0 == null || url1 == null) {
            return false;
        }
        String host0 = Uri.parse(url0).getHost();
        String host1 = Uri.parse(url1).getHost();
        if (host0 == null || host1 == null
                || !baseDomain(host0).equalsIgnoreCase(baseDomain(host1))) {
            return false;
        }
        int ind0 = url0.indexOf(".com");
        int ind1 = url1.indexOf(".com");
        if (ind0 > 0 && ind1 > 0) {
            return TextUtils.equals(url0.substring(ind0), url1.substring(ind1));
        }
        return false;
    }

    /**
     * Keeps the last two dot-separated labels, so a.b.x.com becomes x.com; a host with at most one
     * dot, or whose only dot is first, is returned unchanged.
     */
    private static String baseDomain(String host) {
        int last = host.lastIndexOf('.');
        if (last <= 0) {
            return host;
        }
        int prev = host.lastIndexOf('.', last - 1);
        return prev < 0 ? host : host.substring(prev + 1);
    }

    /**
     * Grants a refresh when none was granted yet or more than 300000 ms (five minutes) have
     * passed, stamping the time only then: the first call returns true, a call two minutes later
     * false.
     */
    public synchronized boolean shouldRefresh() {
        boolean b = false;
        if (lastCheckTime == -1 || System.currentTimeMillis() - lastCheckTime > 5 * 60 * 1000) {
            b = true;
        }

        if (b) {
            markCheckTime();
        }
        return b;
    }

    public void setTopOffset(int topMargin) {
        if (layoutView != null) {
            layoutView.setBottomMargin(topMargin);
        }
    }

    public void setVisibleToUser(boolean visibleToUser) {
        this.visibleToUser = visibleToUser;
    }

    /**
     * Registered only between onStart and onStop; a connectivity change retries a failed web load.
     */
    @Override
    public void onConnectivityChanged() {
        loadUrlWhenReady();
    }

    private void markCheckTime() {
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Clears url first; a response already cached in LowCostSingleton is reused, otherwise the
     * layout is fetched.
     */
    private void loadLowCost() {
        url = "";
        if(LowCostSingleton.getInstance().getLowCostResponse() == null) {
            fetchLowCostLayout();
        }else{
            loadLayoutUrlFromResponse();
        }
    }

    /**
     * Picks the tablet or mobile URL by the flag set in onCreate, then starts the cookie setup and
     * load.
     */
    private void loadLayoutUrlFromResponse() {
        LowCostLayout lowCostLayout = LowCostSingleton.getInstance().getLowCostResponse()
                .getLowCostLayout();
        url = tablet ? lowCostLayout.getTablet().getUrl() : lowCostLayout.getMobile().getUrl();
        configureWebView();
    }

    public void refreshLayout() {
        if (layoutView != null) {
            layoutView.refreshAdapters();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only the web modes rebuild their view here; the native layout view is kept.
        if (lowCost || smi) {
            inflateView(LayoutInflater.from(requireActivity()), (ViewGroup) getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadError = false;

        tablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());

        OptimizerStore.clear();

        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(requireActivity());
        }

        // Fresh creation reads the arguments and rewrites one host in the URL; a restore reads the
        // bundle from onSaveInstanceState, whose url is already rewritten.
        if (savedInstanceState == null) {
            if (getArguments().containsKey(ARG_PARAM_URL)) {
                url = (getArguments().getString(ARG_PARAM_URL)).replace(
                        "monitoring.vendor.example", "api.vendor.example");
            }
            lowCost = getArguments().getBoolean(ARG_IS_LOW_COST, false);
            smi = getArguments().getBoolean(ARG_IS_SMI, false);
            solarField = getArguments().getParcelable(ARG_SOLAR_FIELD);
            zones = (Zone[]) getArguments().getParcelableArray(ARG_ZONES);
            siteImage = getArguments().getParcelable(ARG_IMAGE_SITE);
            if (solarField != null) {
                siteId = solarField.getSiteId();
            }
        } else {
            url = savedInstanceState.getString(ARG_PARAM_URL);
            lowCost = savedInstanceState.getBoolean(ARG_IS_LOW_COST);
            smi = savedInstanceState.getBoolean(ARG_IS_SMI);
            solarField = savedInstanceState.getParcelable(ARG_SOLAR_FIELD);
            Parcelable[] savedZones = savedInstanceState.getParcelableArray(ARG_ZONES);
            // getParcelableArray returns Parcelable[], which cannot be cast to Zone[], so the
            // elements are copied into a new Zone[].
            zones = savedZones == null ? null
                    : Arrays.copyOf(savedZones, savedZones.length, Zone[].class);
            siteImage = savedInstanceState.getParcelable(ARG_IMAGE_SITE);
            if (solarField != null) {
                siteId = solarField.getSiteId();
            }
        }

        // The header holds every stored cookie joined by MainApiClient, unlike syncCookies, which
        // copies only the SSO ones.
        StringBuilder cookieBuilder = new StringBuilder(256);
        MainApiClient.joinParams(SessionCookieStore.getInstance()
                .loadCookies(AppContextHolder.getInstance().getContext()), cookieBuilder);
        requestHeaders = new HashMap<String, String>();
        requestHeaders.put("Cookie", cookieBuilder.toString());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        if (zones != null) {
            hasZones = true;
        }
        View view = layoutInflater.inflate(LayoutIds.siteLayoutFragment,
                viewGroup, false);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);
        // layoutView is non-null here only when this instance built one in an earlier
        // onCreateView.
        if (layoutView != null && bundle != null) {
            layoutView.restoreState(bundle);
        }
        if (lowCost || smi) {
            addWebView((FrameLayout) view);
        } else {
            addLayoutView((FrameLayout) view);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideLayout();
    }

    /**
     * Resuming and pausing map onto showLayout and hideLayout, so content is first requested on
     * the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        showLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(ARG_PARAM_URL, url);
        bundle.putBoolean(ARG_IS_LOW_COST, lowCost);
        bundle.putBoolean(ARG_IS_SMI, smi);
        bundle.putParcelable(ARG_SOLAR_FIELD, solarField);
        bundle.putParcelableArray(ARG_ZONES, zones);
        bundle.putParcelable(ARG_IMAGE_SITE, siteImage);

        if (layoutView != null) {
            layoutView.saveState(bundle);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConnectivityMonitor.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    /**
     * Callbacks from the layout view, which gets this fragment as listener in addLayoutView;
     * toasts appear only while visibleToUser.
     */
    @Override
    public void onLayoutNotFound() {
        if (visibleToUser)
            ToastHelper.getInstance().showToast("Layout not found", Toast.LENGTH_SHORT);
    }

    @Override
    public void onLayoutLoadFailed() {
        if (visibleToUser)
            ToastHelper.getInstance().showToast("Error loading layout", Toast.LENGTH_SHORT);
    }

    @Override
    public void onSiteLoadFailed() {
        if (visibleToUser)
            ToastHelper.getInstance().showToast("Error loading layout", Toast.LENGTH_SHORT);
    }

    /**
     * A usable body is cached in LowCostSingleton before its URL loads; otherwise the spinner
     * hides and an error toast may show. A transport failure only logs and, when offline, shows a
     * no-connection toast, leaving layoutRequested set.
     */
    private void fetchLowCostLayout() {
        Call<SiteLowCostResponse> call = MainApiClient.getInstance().getSiteJsonDataService().getLowCost(siteId);
        CallEnqueuer.enqueue(call, new Callback<SiteLowCostResponse>() {
            @Override
            public void onResponse(Call<SiteLowCostResponse> call,
                                   Response<SiteLowCostResponse> response) {
                if (response.isSuccessful() && response.body() != null &&  response.body().getLowCostLayout() != null) {
                    LowCostSingleton.getInstance().init(response.body());
                    loadLayoutUrlFromResponse();
                } else {
                    // Allows the next resume to request the layout again.
                    layoutRequested = false;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    onLayoutLoadFailed();
                }
            }

            @Override
            public void onFailure(Call<SiteLowCostResponse> call, Throwable t) {
                FileLogger.logDebug("failure: " + t.getMessage());
                if (!NetworkChecker.getInstance().isOnline(AppContextHolder
                        .getInstance().getContext())) {
                    ToastHelper.getInstance().showToast(TranslationManager.getInstance()
                            .translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT);
                }
            }
        });
    }
}
