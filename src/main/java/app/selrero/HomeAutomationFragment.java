/*
 * Builds the home-automation screen: a ViewPager2 with tabs for the devices (load control),
 * storage and scenarios pages, above a view-only disclaimer whose link opens a gain-control
 * dialog. onCreateView reads the site and flags from the arguments or saved state and binds the
 * views. It then starts LoadDevicesManager; when that finishes, the permitted actions are fetched
 * and updatePermittedActions recomputes the flags and rebuilds the disclaimer and pager. Tab setup
 * finishes in a one-shot layout listener that sets titles, margins and the saved tab, and replays
 * any tab jump that arrived before the tabs existed. The chosen tab is saved to shared preferences
 * on destroy, and a granted gain-control result clears view-only mode, refreshes the pages and
 * broadcasts the approval.
 */
package app.selrero;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import core.AppContextHolder;
import com.evnelio.common.models.AccessLevel;
import com.evnelio.common.models.AccessLevelResponse;
import com.evnelio.common.models.LoadDevicesManager;
import com.evnelio.common.models.SolarField;
import res.ColorRes;
import core.DimenRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import com.evnelio.common.ui.ViewFonts.TextViewFonts.OpenSansRegularTextView;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.activities.HomeAutomationGainControlDialogActivity;

import java.io.Serializable;

import app.adapters.TabPagerAdapter;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.homeautomation.PermittedActionsCache;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import compat.ContextColors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns the pager adapter, tab layout and disclaimer view; child pages get their arguments lazily
 * through the adapter callback set up in setupViewPager.
 */
public class HomeAutomationFragment extends Fragment {

    /**
     * Static, so shared by every instance; handleResume requires it before requesting the access
     * level, and no code in this class assigns it.
     */
    public static boolean sAccessVerified = false;

    /**
     * Registered for "jump_to_tab" in onStart and unregistered in onStop; maps the "selected_tab"
     * extra "storage" or "devices" to the tab title "Storage" or "Devices" and selects the first
     * tab whose text matches.
     */
    public class JumpToTabReceiver extends BroadcastReceiver implements Serializable {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabName = intent.getStringExtra("selected_tab");

            // A broadcast that arrives before bindViews has set tabLayout is dropped, not
            // deferred.
            if(tabLayout != null) {
                // Any other tab name leaves this empty, so no tab matches and nothing is selected.
                String tabValue = "";
                if (tabName.equals("storage")) {
                    tabValue = "Storage";
                } else if (tabName.equals("devices")) {
                    tabValue = "Devices";
                }

                // Tabs are not built yet; the jump is replayed once the pager is laid out
                if(tabLayout.getTabCount() == 0) {
                    // The replay in setupViewPager broadcasts the tab that was asked for here.
                    pendingTabJump = true;
                    pendingTabName = tabName;
                }

                // The loop does not run while there are no tabs, so at that stage only the pending
                // jump is recorded.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {

                    // Matching is on the displayed text, so this relies on the adapter's page
                    // titles being exactly "Storage" or "Devices".
                    if (tabLayout.getTabAt(i).getText() != null && tabValue.equals(tabLayout.getTabAt(i).getText())) {
                        tabLayout.getTabAt(i).select();
                        break;
                    }
                }
            }
        }
    }

    /**
     * One receiver instance is created with the fragment and reused across every start/stop cycle.
     */
    private JumpToTabReceiver tabJumpReceiver = new JumpToTabReceiver();
    /**
     * Set only by the receiver while the tab count is zero, and cleared by the layout listener in
     * setupViewPager when it replays the jump.
     */
    private boolean pendingTabJump = false;
    private String pendingTabName;

    /**
     * Created lazily in setupViewPager, which is why most methods check it for null before use.
     */
    private TabPagerAdapter pagerAdapter;
    private OpenSansRegularTextView disclaimerText;
    /**
     * Comes from the arguments or the saved state, and is passed to every page through the
     * put*Arguments methods.
     */
    private SolarField solarField;
    /**
     * Boxed value used as the analytics label and value; onSaveInstanceState stores it with
     * putLong.
     */
    private Long siteId;
    /**
     * Decides whether addStorageFragment adds the storage page.
     */
    private boolean showStorage;
    private RemoteMessage remoteMessage;
    private boolean resumeOnSelect;
    /**
     * Forced to true whenever home-automation control is enabled but access has not been granted,
     * and cleared only by a granted gain-control result; the devices and scenarios pages receive
     * it as "VIEW_ONLY_MODE".
     */
    private boolean viewOnlyMode;
    /**
     * Both flags are recomputed by loadFeatureFlags from PermittedActionsCache.
     */
    private boolean homeAutomationEnabled;
    private boolean configureAccessEnabled;
    /**
     * True between onResume and onPause; handleResume checks it before the access-level request.
     */
    private boolean isVisible;
    private boolean pendingLayout = false;
    private AccessLevel accessLevel;
    private View rootView;
    private Call<AccessLevelResponse> accessLevelCall;
    /**
     * Compared case-insensitively with "OWNER" in handleResume to decide whether the access level
     * is requested.
     */
    private String accountType;

    private com.google.android.gms.analytics.Tracker analyticsTracker;
    private FirebaseAnalytics firebaseAnalytics;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    /**
     * Added unconditionally and first, so the devices page always sits at pager position 0.
     */
    private void addDevicesFragment() {
        pagerAdapter.addFragment(LoadControlFragment.class);
    }

    /**
     * Runs only after LoadDevicesManager has finished init, so the scenarios-support check sees
     * data for the current site.
     */
    private void addScenariosFragment() {
        if (LoadDevicesManager.getInstance().isScenariosSupported()) {
            pagerAdapter.addFragment(ScenariosFragment.class);
        }
    }

    /**
     * Called from the init-finished callback. The flags are loaded first because updateDisclaimer
     * and the view-only check below read them. The options menu is invalidated so the activity
     * rebuilds it with the new permissions. The pager is rebuilt after viewOnlyMode is settled, so
     * pages built now get the current value.
     */
    private void updatePermittedActions() {
        loadFeatureFlags();
        updateDisclaimer();

        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        // This can only switch view-only mode on; switching it off happens in onActivityResult.
        boolean gainControlRequired = homeAutomationEnabled && !PermittedActionsCache.getInstance().isAccessGranted();
        if (gainControlRequired) {
            viewOnlyMode = true;
        }

        setupViewPager();

        if (viewPager != null && pagerAdapter != null) {
            // Defers pagerAdapter.refresh until the next layout pass, after setupViewPager has
            // attached the adapter.
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the refresh run once instead of on every
                    // later layout.
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    pagerAdapter.refresh();
                }
            });
        }
    }

    /**
     * Control counts as enabled only when the account has AccountHomeAutomationControl and lacks
     * UserManageHomeAutomation; for example, holding both gives false, which hides the disclaimer
     * and skips the view-only forcing.
     */
    private void loadFeatureFlags() {
        this.homeAutomationEnabled = PermittedActionsCache.getInstance().isPermitted("AccountHomeAutomationControl") &&
                                    !PermittedActionsCache.getInstance().isPermitted("UserManageHomeAutomation");
        this.configureAccessEnabled = PermittedActionsCache.getInstance().isPermitted("ConfigureSiteHomeAutomationAccessLevel");
    }

    /**
     * Requests the site's access level for the fixed role "INSTALLER"; the call is kept in a field
     * and the result goes to accessLevelCallback.
     */
    private void requestAccessLevel() {
        accessLevelCall = HomeAutomationApiClient.getInstance3().getApiService().getAccessLevel(siteId, "INSTALLER");
        CallEnqueuer.enqueue(accessLevelCall, accessLevelCallback);
    }

    /**
     * A failure prints the stack trace, shows an error only when connected, and logs "Get Access
     * Level" to both analytics services. A successful response with a body shows the owner-access
     * dialog on the devices page. An unsuccessful HTTP response is only logged, and a successful
     * one with a null body does nothing.
     */
    private Callback<AccessLevelResponse> accessLevelCallback = new Callback<AccessLevelResponse>() {
        @Override
        public void onFailure(Call<AccessLevelResponse> call, Throwable t) {
            t.printStackTrace();
            UiUtils.showUnknownErrorIfConnected();

            analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Get Access Level").setLabel(t.getMessage()).setValue(siteId).build());
            Bundle firebaseBundle = new Bundle();
            firebaseBundle.putString("info", t.getMessage());
            // String concatenation turns a null siteId into the text "null" instead of throwing.
            firebaseBundle.putString("label", siteId + "");
            firebaseAnalytics.logEvent("Error_Get_Access_Level", firebaseBundle);
        }

        @Override
        public void onResponse(Call<AccessLevelResponse> call, Response<AccessLevelResponse> response) {
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    accessLevel = response.body().getAccessLevel();
                    LoadControlFragment loadControlFragment = (LoadControlFragment) findFragmentByClass(LoadControlFragment.class);
                    if (accessLevel != null) {
                        // The level's toString() is passed as the dialog's mode; a missing level
                        // is sent as "none".
                        loadControlFragment.showOwnerAccessDialog(accessLevel.toString(), getContext());
                    } else {
                        loadControlFragment.showOwnerAccessDialog("none", getContext());
                    }
                }
            } else {
                // The HTTP status message becomes the analytics label here, where onFailure uses
                // the exception message.
                analyticsTracker.send(new HitBuilders.EventBuilder("Error", "Get Access Level").setLabel(response.message()).setValue(siteId).build());
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString("info", response.message());
                firebaseBundle.putString("label", siteId + "");
                firebaseAnalytics.logEvent("Error_Get_Access_Level", firebaseBundle);
            }
        }
    };

    /**
     * Linear scan returning the instance at the first position whose registered class equals
     * aClass; it returns null when the adapter does not exist yet or no position matches.
     */
    private Fragment findFragmentByClass(Class<?> aClass) {
        if (pagerAdapter == null) {
            return null;
        }

        Fragment result = null;

        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            if (aClass.equals(pagerAdapter.getFragmentClass(i))) {
                result = pagerAdapter.getFragment(i);
                break;
            }
        }

        return result;
    }

    /**
     * The text and visibility are always rebuilt, but the height animation runs only when
     * home-automation control is enabled.
     */
    private void updateDisclaimer() {
        setupDisclaimerText();
        if (homeAutomationEnabled) {
            animateDisclaimerHeight();
        }
    }

    /**
     * Builds "<view only>. <gain control>" from two translations and turns the trailing link part
     * into an accent-coloured, tappable span. Both spans are placed by counting back from the end.
     * For example, translations "View only" (9 chars) and "Gain control" (12) give a 23-char text
     * with spans over 11..23.
     */
    private void setupDisclaimerText() {
        disclaimerText.setVisibility(homeAutomationEnabled ? View.VISIBLE : View.GONE);

        // This local shadows the viewOnlyMode field; it holds only the translated label.
        final String viewOnlyMode = TranslationManager.getInstance().translate(TranslationManager.viewOnlyMode);
        final String linkText = TranslationManager.getInstance().translate(TranslationManager.gainControl);

        final SpannableString text = new SpannableString(String.format("%s. %s", viewOnlyMode, linkText));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(), HomeAutomationGainControlDialogActivity.class);
                // Request code 8 is the one onActivityResult handles.
                startActivityForResult(intent, 8);

                // Puts the same spanned text back after the click.
                disclaimerText.setText(text);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from super but removes the default underline.
                ds.setUnderlineText(false);
            }
        };

        int linkTextStart = text.length() - linkText.length();
        int linkTextEnd = text.length();

        text.setSpan(clickableSpan, linkTextStart, linkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorRes.ACCENT)), linkTextStart, linkTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        disclaimerText.setText(text);
        // Without LinkMovementMethod the ClickableSpan never receives taps; the transparent
        // highlight stops the pressed link from flashing a colour.
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
        disclaimerText.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Arguments are built when the adapter asks for them, so the page gets viewOnlyMode as it is
     * at that moment. "time_zone" is added only when the field has both a location and a time
     * zone.
     */
    private void putDevicesArguments(LoadControlFragment fragmentDevices) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("solar_field", solarField);
        arguments.putBoolean("VIEW_ONLY_MODE", viewOnlyMode);
        arguments.putString("account_type", accountType);
        if (solarField.getLocation() != null && solarField.getLocation().getTimeZone() != null) {
            arguments.putString("time_zone", solarField.getLocation().getTimeZone());
        }
        fragmentDevices.setArguments(arguments);
    }

    private void putScenariosArguments(ScenariosFragment fragmentScenarios) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("solar_field", solarField);
        arguments.putBoolean("VIEW_ONLY_MODE", viewOnlyMode);
        arguments.putString("account_type", accountType);
        fragmentScenarios.setArguments(arguments);
    }

    /**
     * The storage page's "site_id" comes from solarField rather than the siteId field; it also
     * receives the remote message from the original arguments.
     */
    private void putStorageArguments(StorageFragment fragmentStorage) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("solar_field", solarField);
        arguments.putLong("site_id", solarField.getSiteId());
        arguments.putParcelable("remote_message", remoteMessage);
        fragmentStorage.setArguments(arguments);
    }

    /**
     * The tab layout's first child is the strip holding the tab views. Indexes 0..2 follow the add
     * order in setupViewPager, so when storage is absent, index 1 is the scenarios tab.
     * ViewGroup.getChildAt returns null for a missing index, which the null checks below cover.
     */
    private void applyTabMargins() {
        View devicesTab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
        View storageTab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        View scenariosTab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);

        // Weight 1 makes the tabs share the width equally; the 30 margins are raw pixels, and one
        // params object is given to every tab.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.topMargin = 30;
        layoutParams.leftMargin = 30;
        layoutParams.rightMargin = 30;

        if (devicesTab != null) {
            devicesTab.setLayoutParams(layoutParams);
        }
        if (storageTab != null) {
            storageTab.setLayoutParams(layoutParams);
        }
        if (scenariosTab != null) {
            scenariosTab.setLayoutParams(layoutParams);
        }
    }

    /**
     * Used by TabLayoutMediator each time it creates a tab, so titles come from the adapter
     * position.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getPageTitle(position));
    }

    /**
     * The stored value is a page-type code (DEVICES/STORAGE/SCENARIOS_FRAGMENT_POS), not a pager
     * index, so the matching page is searched by type. If the code is 0 or unknown, or that page
     * is gone, position 0 is used. For example, a saved 2 with pages [devices, scenarios] finds no
     * StorageFragment and falls back to devices.
     */
    private void restoreSelectedTab() {

        if (viewPager == null || pagerAdapter == null)
            return;

        // getContext() must be non-null here; the method runs from the layout listener after the
        // view exists.
        int savedTabSelection = getContext().getSharedPreferences(TAG, 0).getInt(PREFS_CURRENT_FRAGMENT_SELECTION, 0);
        int fragmentTabIndex = 0;

        switch (savedTabSelection) {
            case STORAGE_FRAGMENT_POS:
                for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                    Fragment fragment = pagerAdapter.getFragment(i);
                    // getFragment can return null for a page the adapter has not created, so such
                    // positions are skipped.
                    if (fragment != null && fragment instanceof StorageFragment) {
                        viewPager.setCurrentItem(i);
                        highlightSelectedTab(i);
                        return;
                    }
                }
                break;

            case DEVICES_FRAGMENT_POS:
                for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                    Fragment fragment = pagerAdapter.getFragment(i);
                    if (fragment != null && fragment instanceof LoadControlFragment) {
                        viewPager.setCurrentItem(i);
                        highlightSelectedTab(i);
                        if(resumeOnSelect) {
                            fragment.onResume();
                        }
                        return;
                    }
                }
                break;

            case SCENARIOS_FRAGMENT_POS:
                for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                    Fragment fragment = pagerAdapter.getFragment(i);
                    if (fragment != null && fragment instanceof ScenariosFragment) {
                        viewPager.setCurrentItem(i);
                        highlightSelectedTab(i);
                        return;
                    }
                }
                break;
        }

        viewPager.setCurrentItem(fragmentTabIndex);
        highlightSelectedTab(fragmentTabIndex);
    }

    /**
     * The tab bar is hidden when there is a single page; titles are reapplied only to tabs whose
     * view exists, and the content descriptions come last.
     */
    private void setupTabs() {
        tabLayout.setVisibility(pagerAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            if (tabLayout.getTabAt(i).view != null) {
                tabLayout.getTabAt(i).setText(pagerAdapter.getPageTitle(i));
            }
        }

        setTabContentDescriptions();
    }

    /**
     * Maps the current page's type to its code (0 when none matches) and stores it under the same
     * preferences file and key that restoreSelectedTab reads.
     */
    private void saveSelectedTab() {
        if (viewPager == null || pagerAdapter == null) {
            return;
        }

        int fragmentPosition = viewPager.getCurrentItem();
        Fragment fragment = pagerAdapter.getFragment(fragmentPosition);

        int fragmentSelection = 0;
        if (fragment instanceof LoadControlFragment) {
            fragmentSelection = DEVICES_FRAGMENT_POS;
        } else if (fragment instanceof StorageFragment) {
            fragmentSelection = STORAGE_FRAGMENT_POS;
        } else if (fragment instanceof ScenariosFragment) {
            fragmentSelection = SCENARIOS_FRAGMENT_POS;
        }

        // commit() writes synchronously, so the value is on disk before onDestroy returns.
        getContext().getSharedPreferences(TAG, 0).edit().putInt(PREFS_CURRENT_FRAGMENT_SELECTION, fragmentSelection).commit();
    }

    /**
     * Fixed tabs on large tablets or in landscape, scrollable otherwise; the margins are reapplied
     * after every mode change.
     */
    private void updateTabMode(int orientation) {
        if (tabLayout == null) {
            return;
        }

        boolean useFixedTabs =
                UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext()) || orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (useFixedTabs) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        applyTabMargins();
    }

    /**
     * The class name doubles as the shared-preferences file name.
     */
    private static final String TAG = HomeAutomationFragment.class.getName();
    private static final String PREFS_CURRENT_FRAGMENT_SELECTION = "current_fragment_selection";
    /**
     * These are stored codes, not pager positions; 0 is the "nothing saved" default.
     */
    private static final int DEVICES_FRAGMENT_POS = 1;
    private static final int STORAGE_FRAGMENT_POS = 2;
    private static final int SCENARIOS_FRAGMENT_POS = 3;

    /**
     * Returns early when the fragment is not attached, because the adapter needs a live host. The
     * add order devices, storage, scenarios fixes the tab indexes that applyTabMargins and
     * highlightSelectedTab assume.
     */
    private void setupViewPager() {
        if (!isAdded()) {
            return;
        }

        if (pagerAdapter == null) {
            // The adapter is created once and kept, and pages get their Bundle through this
            // callback when it builds them.
            pagerAdapter = new TabPagerAdapter(this, new TabPagerAdapter.ArgumentsCallback() {
                @Override
                public void provideArguments(Fragment pagerFragment) {
                    if (pagerFragment instanceof LoadControlFragment) {
                        putDevicesArguments((LoadControlFragment) pagerFragment);
                    } else if (pagerFragment instanceof StorageFragment) {
                        putStorageArguments((StorageFragment) pagerFragment);
                    } else if (pagerFragment instanceof ScenariosFragment) {
                        putScenariosArguments((ScenariosFragment) pagerFragment);
                    }
                }
            });
        }

        addDevicesFragment();
        addStorageFragment();
        addScenariosFragment();

        tabLayout.setVisibility(pagerAdapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);

        if (viewPager.getAdapter() == null) {
            // A page limit of 4 keeps pages up to four positions away attached, so getFragment can
            // find their instances for the restore and lookup code.
            viewPager.setOffscreenPageLimit(4);
            viewPager.setAdapter(pagerAdapter);
        } else {
            // On a rebuild the existing adapter is kept and only notified, so the pager is not
            // reattached.
            pagerAdapter.notifyDataSetChanged();
        }

        // Keeps the tabs in sync with the pager pages and titles each one through configureTab.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position)).attach();

        // Tabs exist only after the mediator attaches and a layout pass runs, so titles, margins,
        // the saved selection and any pending jump are handled here once.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupTabs();
                viewPager.setVisibility(View.VISIBLE);

                applyTabMargins();
                restoreSelectedTab();
                if (pendingTabJump) {
                    pendingTabJump = false;
                    // Re-sending the remembered tab as a broadcast lets JumpToTabReceiver select
                    // it now that the tabs exist.
                    Intent intent = new Intent("jump_to_tab");
                    intent.putExtra("selected_tab", pendingTabName);
                    getActivity().sendBroadcast(intent);
                }
            }
        });

        // On each selection the tab is highlighted, a storage click is logged, and the disclaimer
        // is hidden on the storage tab or once access is granted, and shown otherwise.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                highlightSelectedTab(tab.getPosition());

                if ((pagerAdapter != null) && (pagerAdapter.getFragmentClass(tab.getPosition()) != null)
                        && (pagerAdapter.getFragment(tab.getPosition()) instanceof StorageFragment)) {

                    firebaseAnalytics.logEvent("Storage_Tab_Clicked", new Bundle());
                }

                disclaimerText.setVisibility(pagerAdapter.getFragment(tab.getPosition()) instanceof StorageFragment || PermittedActionsCache.getInstance().isAccessGranted() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Adds the storage page only when the arguments asked for it.
     */
    public void addStorageFragment() {
        if (showStorage) {
            pagerAdapter.addFragment(StorageFragment.class);
        }
    }

    /**
     * The disclaimer is looked up on rootView, which onCreateView passes in as view, so both
     * lookups hit the same tree. It must be bound before updateDisclaimer runs. Swiping is turned
     * off, so pages change only through the tabs.
     */
    public void bindViews(View view) {
        tabLayout = view.findViewById(IdRes.TAB_LAYOUT);
        viewPager = view.findViewById(IdRes.VIEW_PAGER);
        disclaimerText = rootView.findViewById(IdRes.DISCLAIMER_TEXT);

        updateDisclaimer();
        updateTabMode(view.getResources().getConfiguration().orientation);
        viewPager.setUserInputEnabled(false);
    }

    public void handlePause() {
        isVisible = false;
    }

    /**
     * For one specific application package, the screen is locked to portrait on phones and left
     * unspecified on large tablets. The access-level request then runs only when the current page
     * is devices, the account is an owner, the configure permission is present and sAccessVerified
     * is set.
     */
    public void handleResume() {
        isVisible = true;

        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.example.homeowner");
        if (getActivity() != null && isHomeowner) {
            boolean isHybridTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
            getActivity().setRequestedOrientation(isHybridTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (pagerAdapter != null && pagerAdapter.getFragmentClass(viewPager.getCurrentItem()) != null
                && pagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof LoadControlFragment) {

            if (isVisible && accountType != null && accountType.equalsIgnoreCase("OWNER") &&
                    configureAccessEnabled && sAccessVerified) {
                requestAccessLevel();
            }
        }
    }

    /**
     * Handles only request code 8 with non-null data and RESULT_OK. The cache is updated even when
     * access was refused, and updateDisclaimer then collapses the disclaimer, with a toast, once
     * access is granted. Analytics are sent for every OK result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            switch (requestCode) {
                case 8:
                    if (resultCode == Activity.RESULT_OK) {
                        boolean accessGranted = data.getBooleanExtra("ARG_ACCESS_GRANTED", false);
                        PermittedActionsCache.getInstance().setAccessGranted(accessGranted);
                        updateDisclaimer();

                        analyticsTracker.send(new HitBuilders.EventBuilder("Home Automation", "Gain Access Pressed")
                                .setValue(siteId)
                                .build());

                        Bundle firebaseBundle = new Bundle();
                        firebaseBundle.putString("label", siteId + "");
                        firebaseAnalytics.logEvent("HA_Gain_Access_Pressed", firebaseBundle);

                        // Only a granted result leaves view-only mode, refreshes the pages so they
                        // pick up the new value, and broadcasts "gain_control_approved".
                        if (accessGranted) {
                            viewOnlyMode = false;
                            if (pagerAdapter != null) {
                                pagerAdapter.refresh();
                            }
                            if (getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                            Intent intent = new Intent("gain_control_approved");
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Recomputes the tab mode when the orientation changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTabMode(newConfig.orientation);
    }

    /**
     * Arguments take precedence over the saved state; the remote message and a fresh account type
     * come only from the arguments. The flags are loaded before the view-only check because it
     * reads homeAutomationEnabled. The pager is not built here but in the init-finished callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        analyticsTracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());

        if (getArguments().containsKey("solar_field")) {
            solarField = getArguments().getParcelable("solar_field");
            siteId = getArguments().getLong("site_id");
            showStorage = getArguments().getBoolean("is_show_storage");
            remoteMessage = getArguments().getParcelable("remote_message");
            accountType = LocaleProvider.getInstance().getAccountType(AppContextHolder.getInstance().getContext());
        } else if (savedInstanceState.containsKey("solar_field")) {
            solarField = savedInstanceState.getParcelable("solar_field");
            siteId = savedInstanceState.getLong("site_id");
            showStorage = savedInstanceState.getBoolean("is_show_storage");
            accountType = savedInstanceState.getString("account_type");
        }

        loadFeatureFlags();

        if (savedInstanceState != null) {
            // Reads a "VIEW_ONLY_MODE" key from the saved state, defaulting to false when the key
            // is absent.
            viewOnlyMode = savedInstanceState.getBoolean("VIEW_ONLY_MODE", false);
        }

        boolean gainControlRequired = homeAutomationEnabled && !PermittedActionsCache.getInstance().isAccessGranted();
        if (gainControlRequired) {
            viewOnlyMode = true;
        }

        rootView = inflater.inflate(LayoutRes.HOME_AUTOMATION_FRAGMENT, container, false);
        bindViews(rootView);

        // Permitted actions are fetched and the pager built only after the manager has initialised
        // for this site.
        LoadDevicesManager.getInstance().init(solarField.getSiteId(), new LoadDevicesManager.OnInitFinished() {
            @Override
            public void onFinishInit() {
                PermittedActionsCache.getInstance().fetchPermittedActions(solarField.getSiteId());
                Log.d("HomeAutomationDebug", "updatePermittedActions");
                updatePermittedActions();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The selected tab is saved here, while the pager and adapter still exist.
        saveSelectedTab();
    }

    @Override
    public void onPause() {
        super.onPause();
        handlePause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handleResume();
    }

    /**
     * These keys match the ones the savedInstanceState branch of onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("solar_field", solarField);
        outState.putLong("site_id", siteId);
        outState.putBoolean("is_show_storage", showStorage);
        outState.putString("account_type", accountType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jump_to_tab");
        // Registered on every start; onStop undoes it.
        getActivity().registerReceiver(tabJumpReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is only logged.
        try {
            getActivity().unregisterReceiver(tabJumpReceiver);
        }catch (IllegalArgumentException e) {
            Log.d("HomeAutomationFragment", "Can't unregister broadcast receiver - reason: " + e.getMessage());
        }
    }

    /**
     * Reads solarField from the saved state again when the key is present.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("solar_field")) {
                solarField = savedInstanceState.getParcelable("solar_field");
            }
        }
    }

    /**
     * The target is the DISCLAIMER_HEIGHT dimension while access is not granted, and 0 once it is.
     * Nothing animates when the current height already equals the target. Collapsing also shows
     * the "control access granted" toast. Each of the 300 ms frames writes the height into the
     * layout params and requests a layout.
     */
    private void animateDisclaimerHeight() {

        // This local shadows the isVisible field and means only whether the disclaimer should be
        // shown.
        boolean isVisible = !PermittedActionsCache.getInstance().isAccessGranted();
        final int currentHeight = disclaimerText.getHeight();
        int newHeight;

        if (isVisible) {
            newHeight = (int) getContext().getResources().getDimension(DimenRes.DISCLAIMER_HEIGHT);
        } else {
            newHeight = 0;
        }

        if (disclaimerText.getHeight() != newHeight) {
            if (!isVisible) {
                ToastHelper.getInstance().show(TranslationManager.getInstance().translate(TranslationManager.controlAccessGranted),
                        1);
            }

            ValueAnimator valueAnimator = ValueAnimator.ofInt(currentHeight, newHeight);
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    disclaimerText.getLayoutParams().height = value.intValue();
                    disclaimerText.requestLayout();
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Descriptions are set both on the tab and on the first child of its view, keyed by the page
     * class rather than the position, so they stay correct when storage or scenarios is absent.
     */
    private void setTabContentDescriptions() {
        if (pagerAdapter == null || tabLayout == null) {
            return;
        }

        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            Class<?> fragmentClass = pagerAdapter.getFragmentClass(i);
            if (LoadControlFragment.class.equals(fragmentClass)) {
                tabLayout.getTabAt(i).setContentDescription("Devices");
                if (tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0) {
                    tabLayout.getTabAt(i).view.getChildAt(0).setContentDescription("Devices");
                }
            } else if (StorageFragment.class.equals(fragmentClass)) {
                tabLayout.getTabAt(i).setContentDescription("Storage");
                if (tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0) {
                    tabLayout.getTabAt(i).view.getChildAt(0).setContentDescription("Storage");
                }
            } else if (ScenariosFragment.class.equals(fragmentClass)) {
                tabLayout.getTabAt(i).setContentDescription("Scenarios");
                if (tabLayout.getTabAt(i).view instanceof ViewGroup && tabLayout.getTabAt(i).view.getChildCount() > 0) {
                    tabLayout.getTabAt(i).view.getChildAt(0).setContentDescription("Scenarios");
                }
            }
        }
    }

    /**
     * Gives the strip child at the selected index the selected background and the others the
     * unselected one; missing children (null from getChildAt) are skipped, so one or two tabs
     * work.
     */
    private void highlightSelectedTab(int selectedTabPosition) {
        View tab1 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
        View tab2 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        View tab3 = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);

        if (tab1 != null) {
            tab1.setBackgroundResource(selectedTabPosition == 0 ? DrawableRes.TAB_SELECTED : DrawableRes.TAB_UNSELECTED);
        }
        if (tab2 != null) {
            tab2.setBackgroundResource(selectedTabPosition == 1 ? DrawableRes.TAB_SELECTED : DrawableRes.TAB_UNSELECTED);
        }
        if (tab3 != null) {
            tab3.setBackgroundResource(selectedTabPosition == 2 ? DrawableRes.TAB_SELECTED : DrawableRes.TAB_UNSELECTED);
        }
    }
}
