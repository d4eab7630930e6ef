/*
 * Shows the account's sites as a paged list in one of two modes, fixed at creation by the
 * newInstance flag: the full list, loaded at start, or search results driven by setSearchQuery.
 * Every request goes through one Retrofit callback. It reads the page offset back from the request
 * URL, stores fields and counters in the shared SolarFieldCache singleton, feeds the adapter and
 * adds or removes its header and footer. Paginator asks for more pages as the list scrolls, and
 * swipe-to-refresh reloads from offset zero. The host activity must implement Callbacks, and
 * onCreate, onCreateView and onActivityCreated must run in that order before loading starts.
 */
package com.evnelio.monitor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.response.SiteListResponse;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.monitor.utils.recycleview.EmptyViewRecyclerView;
import com.evnelio.monitor.utils.recycleview.Paginator;
import com.solaregde.apps.monitoring.R;

import core.AccountLimitState;
import app.monitor.views.FieldListAdapter;
import app.compare.SolarFieldCache;
import decorations.GridDividerDecoration;
import events.DeviceSensorManager;
import events.ToolbarElevationListener;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.UserDataSync;
import api.CallEnqueuer;
import pagination.PaginationBinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SiteListFragment extends Fragment implements Paginator.Listener,
                                                          SwipeRefreshLayout.OnRefreshListener, ToolbarElevationListener {
    /**
     * Bundle key for the search-mode flag, written by newInstance and read in onCreate.
     */
    private static final String ARG_IS_SHOWING_SEARCH_RESULTS =
        "ARG_IS_SHOWING_SEARCH_RESULTS";

    /**
     * No-op listener used before onAttach and after onDetach, so callbacks is never null and late
     * network results report to nothing.
     */
    private static Callbacks emptyCallbacks = new Callbacks() {
                @Override
                public void onSiteSelected(long siteId, SolarField field, boolean fromLocation) {
                }


                @Override
                public void onLoadingChanged(boolean progressVisible) {
                }
            };

    /**
     * Created in onActivityCreated; clearList and the response callback use it without a null
     * check, so they assume that has already run.
     */
    private Paginator paginator;
    /**
     * Set to null in onDetach; the response callback, isListEmpty and the click listener check for
     * that.
     */
    private FieldListAdapter adapter;
    private EmptyViewRecyclerView siteRecyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Loading row at the end of the list while more pages may follow; it is added and removed
     * rather than hidden.
     */
    private View footerView;
    /**
     * Row above the list showing the total site count; stays null if createHeaderView had no
     * context, and then updateHeaderText does nothing.
     */
    private TextView headerView;
    private ViewFlipper viewFlipper;
    private TextView errorText;
    /**
     * Screen width from UiUtils, recomputed on configuration changes and applied to the footer and
     * items.
     */
    private int columnWidth;
    private Typeface typeface;
    /**
     * Most recent list request; requestSiteList cancels it before starting another, and both
     * callback methods ignore cancelled calls.
     */
    private Call<SiteListResponse> siteListCall;
    private FrameLayout contentLayout;
    /**
     * Current search text; loadSites sets it to null in list mode so full-list requests carry no
     * filter.
     */
    private String searchQuery;
    private LimitationView limitationView;
    private AccountLimitState permissions = AccountLimitState.getInstance();
    /**
     * Lets the single-site shortcut in the response callback open a site at most once per fragment
     * instance.
     */
    private boolean autoOpenPending = true;
    /**
     * Mode read from the arguments in onCreate; decides which SolarFieldCache counters track
     * paging and how clicks find their field.
     */
    private boolean showingSearchResults = false;

    /**
     * The callbacks notified of site selections and loading changes.
     */
    private Callbacks callbacks = emptyCallbacks;

    /**
     * The current activated item position.
     */
    private int activatedPosition = ListView.INVALID_POSITION;

    /**
     * Maps a tapped row back to its site through the view holder's item id.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder holder = siteRecyclerView.getChildViewHolder(v);
            // In search mode the field comes from the cache's by-site-id map keyed by item id,
            // which relies on setHasStableIds(true) in setupRecyclerView.
            if(showingSearchResults) {
                callbacks.onSiteSelected(holder.getItemId(),
                                         (SolarField)SolarFieldCache.getInstance().getFieldsBySiteId()
                                                        .get(holder.getItemId()), false);
            }
            else {
                if(adapter != null) {
                    // In list mode the adapter resolves the field by adapter position.
                    callbacks.onSiteSelected(holder.getItemId(),
                                             adapter.getField(holder.getAdapterPosition()),
                                             false);
                }
                else {
                    // After onDetach the adapter is null, so only the id is passed on.
                    callbacks.onSiteSelected(holder.getItemId(), null, false);
                }
            }
        }
    };

    /**
     * Shared by loadSites and requestSiteList. Success and HTTP-error branches both fall through
     * to the common UI reset at the end; onFailure does the same reset and then shows an error.
     */
    private Callback<SiteListResponse> responseCallback = new Callback<SiteListResponse>() {
                @Override
                public void onResponse(Call<SiteListResponse> call,
                                       Response<SiteListResponse> response) {
                    // Drops results that arrive after the fragment stopped being active or whose
                    // call was cancelled by a newer request.
                    if(!UiUtils.isFragmentActive(SiteListFragment.this) ||
                       call.isCanceled()) {
                        return;
                    }

                    if(response.isSuccessful()) {
                        SiteListResponse data = response.body();
                        // A null adapter means onDetach has run; this early return also skips the
                        // UI reset further down.
                        if(adapter == null || data == null || data.getSolarFields() == null) {
                            return;
                        }

                        // The offset is taken from the request URL, so each response knows which
                        // page it answers even when responses arrive out of order.
                        int startIndex = Integer.valueOf(response.raw().request().url().queryParameter("startIndex"));

                        // Offset zero means a fresh load or refresh, so earlier rows are dropped
                        // before this page is added; in search mode clearList also resets the end
                        // index and paginator total.
                        if(startIndex == 0) {
                            if(showingSearchResults) {
                                clearList();
                            }
                            else {
                                SolarFieldCache.getInstance().clearFields();
                                adapter.clearFields();
                            }
                        }

                        if(showingSearchResults) {
                            // Total is forced to 0 only when nothing has been loaded yet and this
                            // page is empty; otherwise the server total is used, and the cache
                            // keeps it in its page-size field.
                            int total =
                                (SolarFieldCache.getInstance().getEndIndex() == 0 &&
                                 data.getSolarFields().size() == 0) ? 0 : data.getTotal();

                            SolarFieldCache.getInstance().setPageSize(total);
                            paginator.setTotalCount(total);

                            for(SolarField site : data.getSolarFields()) {
                                SolarFieldCache.getInstance().addField(site);
                            }

                            // End index advances by this page's length. Example: total 120 with
                            // pages of 50, 50 and 20 moves it 0, 50, 100, 120; at 120 it equals
                            // the stored total and the footer is removed.
                            int prevEndIndex = SolarFieldCache.getInstance().getEndIndex();
                            SolarFieldCache.getInstance()
                                           .setEndIndex(
                                               prevEndIndex + data.getSolarFields().size());
                            if(SolarFieldCache.getInstance().getEndIndex() ==
                               SolarFieldCache.getInstance().getPageSize()) {
                                adapter.removeFooter(footerView);
                            }

                            adapter.addFields(data.getSolarFields());

                            // The footer stays while the by-site-id map holds fewer sites than the
                            // total, and is added only if missing, so it never appears twice.
                            if(SolarFieldCache.getInstance().getFieldsBySiteId().size() <
                               SolarFieldCache.getInstance().getPageSize() &&
                               adapter.getFooterCount() == 0) {
                                adapter.addFooter(footerView);
                            }
                            else if(adapter.getFooterCount() >= 0) {
                                adapter.removeFooter(footerView);
                            }
                        }
                        else {
                            // In list mode the cache's selected-index field holds the server
                            // total; updateHeaderText and the end-of-list check below read it.
                            SolarFieldCache.getInstance().setSelectedIndex(data.getTotal());
                            paginator.setTotalCount(data.getTotal());

                            SolarFieldCache.getInstance().addFields(data.getSolarFields());
                            adapter.addFields(data.getSolarFields());
                            // Start index becomes the adapter's item count and is the offset of
                            // the next list-mode request.
                            SolarFieldCache.getInstance()
                                           .setStartIndex(adapter.getItemCount());

                            // Compared after this page is added, so it uses the offset reached by
                            // this page.
                            if(SolarFieldCache.getInstance().getStartIndex() ==
                               SolarFieldCache.getInstance().getSelectedIndex()) {
                                adapter.removeFooter(footerView);
                            }
                        }

                        // Runs on every page, so the header text is refreshed and the header row
                        // added only when absent.
                        updateHeaderText();
                        ensureHeaderShown();

                        boolean fragmentDetached = false;
                        // When the full list has exactly one site, it is opened directly on the
                        // first such response.
                        if(!showingSearchResults && autoOpenPending && data.getTotal() == 1 &&
                           data.getSolarFields() != null && data.getSolarFields().size() > 0) {
                            autoOpenPending = false;
                            openSite(data.getSolarFields().get(0));
                            // After this path, registration with DeviceSensorManager is skipped,
                            // even if openSite returned early.
                            fragmentDetached = true;
                        }

                        if(!fragmentDetached) {
                            DeviceSensorManager.getInstance().register(SiteListFragment.this);
                        }
                    }
                    else {
                        // 403 shows the no-permission error; any other error code shows the
                        // general error toast.
                        if(response.code() == 403) {
                            UiUtils.showNoViewPermissionError();
                        }
                        else {
                            ToastHelper.getInstance()
                                       .show(getResources().getString(
                                                 R.string.lbl_err_general_exception),
                                             Toast.LENGTH_LONG);
                        }
                    }


                    // Reached for success and HTTP errors alike: loading ends, the flipper moves
                    // to the content view, the paginator may load again and the swipe spinner
                    // stops.
                    if(callbacks != null) {
                        callbacks.onLoadingChanged(false);
                    }

                    if(viewFlipper.getCurrentView() != contentLayout) {
                        viewFlipper.showNext();
                    }

                    paginator.setLoading(false);
                    swipeRefresh.setRefreshing(false);
                }


                @Override
                public void onFailure(Call<SiteListResponse> call, Throwable t) {
                    // The stack trace is printed before the active check, so it appears even for
                    // cancelled calls.
                    t.printStackTrace();
                    if(!UiUtils.isFragmentActive(SiteListFragment.this) ||
                       call.isCanceled()) {
                        return;
                    }

                    paginator.setLoading(false);

                    if(callbacks != null) {
                        callbacks.onLoadingChanged(false);
                    }

                    if(viewFlipper.getCurrentView() != contentLayout) {
                        viewFlipper.showNext();
                    }

                    swipeRefresh.setRefreshing(false);

                    // Same UI reset as onResponse, after which UiUtils decides on and shows the
                    // error.
                    UiUtils.showUnknownErrorIfConnected();
                }
            };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SiteListFragment() {
    }


    /**
     * The flag is read from the arguments in onCreate.
     */
    public static SiteListFragment newInstance(boolean isShowingSearchResults) {
        // The flag goes into arguments so it survives when the fragment manager recreates the
        // fragment through the empty constructor.
        SiteListFragment fragment = new SiteListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_SHOWING_SEARCH_RESULTS, isShowingSearchResults);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Adds the header at most once; later pages only change its text.
     */
    private void ensureHeaderShown() {
        if(adapter != null) {
            if(adapter.getHeaderCount() == 0) {
                adapter.addHeader(headerView);
            }
        }
    }


    /**
     * Must run before onActivityCreated, which uses siteRecyclerView, viewFlipper and columnWidth
     * found here; errorText uses the typeface loaded in onCreate.
     */
    private void bindViews(View rootView) {
        viewFlipper = (ViewFlipper)rootView.findViewById(R.id.progress_viewSwitcher);
        ImageView emptyImage = (ImageView)rootView.findViewById(R.id.empty_image);

        // Search mode swaps in a search icon for the empty-state image.
        if(showingSearchResults) {
            emptyImage.setImageResource(R.drawable.ic_search_184dp);
        }

        swipeRefresh =
            (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);

        siteRecyclerView =
            (EmptyViewRecyclerView)rootView.findViewById(R.id.site_list);
        siteRecyclerView.setEmptyView(rootView.findViewById(android.R.id.empty));

        errorText =
            (TextView)rootView.findViewById(R.id.site_list_err);
        errorText.setTypeface(typeface);
        progressBar =
            (ProgressBar)rootView.findViewById(R.id.site_list_progress);
        contentLayout =
            (FrameLayout)rootView.findViewById(R.id.site_list_content);

        limitationView =
            (LimitationView)rootView.findViewById(R.id.limitation_view);
        limitationView.setListener(this);

        columnWidth = UiUtils.getScreenWidth(getContext());
    }


    /**
     * Loads the next page from the offset of the current mode: end index in search mode, start
     * index in list mode. The footer is added first only when rows already exist, so an empty list
     * shows no lone loading row.
     */
    private void requestSiteList() {
        if(adapter != null && adapter.getItemCount() > 0) {
            if(adapter.getFooterCount() == 0) {
                adapter.addFooter(footerView);
            }
        }

        int startIndex = showingSearchResults ?
                             SolarFieldCache.getInstance().getEndIndex() :
                             SolarFieldCache.getInstance().getStartIndex();

        // Cancelling the old call makes its callback return early through call.isCanceled(), so a
        // stale page is not appended.
        if(siteListCall != null) {
            siteListCall.cancel();
        }
        // Same fixed 50, name and ASC arguments as loadSites; only the offset differs.
        siteListCall =
            MainApiClient.getInstance().getSiteDataService().
                            getSiteList(50, startIndex, searchQuery, "name", "ASC");
        CallEnqueuer.enqueue(siteListCall, responseCallback);

        if(callbacks != null) {
            callbacks.onLoadingChanged(true);
        }
    }


    /**
     * Builds the header row in code; needs siteRecyclerView from bindViews, and its width is
     * columnWidth passed through dpToPx.
     */
    private void createHeaderView() {
        Context context = getContext();
        if(context == null) {
            return;
        }

        headerView = new TextView(siteRecyclerView.getContext());
        headerView.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_black));
        headerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightest_blue));
        int paddingSmall = (int)UiUtils.dpToPx(6, getContext());
        headerView.setPadding((int)UiUtils.dpToPx(16, getContext()), paddingSmall, paddingSmall,
                              paddingSmall);
        headerView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams((int)UiUtils.dpToPx(columnWidth, getContext()),
                                         ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(lp);
    }


    /**
     * The adapter is created before the activity check, so it exists even when the layout setup is
     * skipped.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        adapter = new FieldListAdapter(this, itemClickListener);
        adapter.setHasStableIds(true);

        if(getActivity() == null) {
            return;
        }

        // A grid with one span lays rows out as a single column; the divider decoration gets the
        // same span count.
        int spanCount = 1;
        recyclerView.setLayoutManager(
            new GridLayoutManager(getActivity(), spanCount));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
            new GridDividerDecoration(getActivity(), spanCount,
                                      ContextCompat.getDrawable(getContext(), R.drawable.grid_divider),
                                      (int)UiUtils.dpToPx(125, getContext()),
                                      (int)UiUtils.dpToPx(16, getContext())));

        recyclerView.setAdapter(adapter);
    }


    /**
     * Does nothing until onActivityCreated has inflated the footer.
     */
    private void setFooterWidth(int width) {
        if(footerView != null) {
            FrameLayout.LayoutParams footerLp =
                new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(footerLp);
        }
    }


    /**
     * Resets the query in the fragment and the cache and empties the list, without requesting
     * anything.
     */
    public void clearSearch() {
        searchQuery = null;
        SolarFieldCache.getInstance().onSettingChanged(searchQuery);
        clearList();
    }


    /**
     * True before the adapter exists and after onDetach, as well as for a list with no items.
     */
    public boolean isListEmpty() {
        return adapter == null || adapter.getItemCount() == 0;
    }


    /**
     * Resets the search-mode end index and the by-site-id map, sets the paginator total to 0 and
     * empties the adapter, header included. Needs onActivityCreated to have run, since paginator
     * and adapter are used without null checks.
     */
    private void clearList() {
        SolarFieldCache.getInstance().setEndIndex(0);
        SolarFieldCache.getInstance().clearFieldsBySiteId();
        paginator.setTotalCount(0);
        if(adapter.getFooterCount() > 0) {
            adapter.removeFooter(footerView);
        }
        adapter.clearFields();
        adapter.clearHeaders();
    }


    /**
     * Three outcomes: an account with a view or control limit only refreshes the limitation view;
     * an activity started with an appWidgetId extra gets the site through onSiteSelected with
     * fromLocation true; otherwise the detail screen is launched.
     */
    public void openSite(SolarField selectedSite) {
        if(selectedSite == null || !UiUtils.isFragmentActive(this)) {
            return;
        }

        if((permissions.hasViewLimit() || permissions.hasControlLimit())) {
            if(limitationView != null) {
                limitationView.updateViews();
            }
            return;
        }

        if(getActivity().getIntent().hasExtra("appWidgetId")) {
            callbacks.onSiteSelected(selectedSite.getSiteId(), selectedSite,
                                     true);
            return;
        }

        SiteListActivity.launchSiteDetail(getActivity(), selectedSite, true, true);
    }


    /**
     * Reloads from offset 0, so the response clears existing rows. With showProgress the flipper
     * moves from the content view back to the progress view; swipe refresh passes false and keeps
     * the list visible.
     */
    public void loadSites(boolean showProgress) {
        if(showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            if(viewFlipper.getCurrentView() == contentLayout) {
                viewFlipper.showPrevious();
            }
        }
        errorText.setVisibility(View.GONE);

        // Search mode resets its counters; list mode drops any query and also starts user-detail
        // and locale syncs.
        if(showingSearchResults) {
            SolarFieldCache.getInstance().setEndIndex(0);
            SolarFieldCache.getInstance().setPageSize(0);
        }
        else {
            searchQuery = null;

            UserDataSync.getInstance().syncUserDetails();
            UserDataSync.getInstance().syncLocales(null);
        }

        siteListCall =
            MainApiClient.getInstance().getSiteDataService().
                            getSiteList(50, 0, searchQuery, "name", "ASC");
        CallEnqueuer.enqueue(siteListCall, responseCallback);

        // Limitations are fetched only when the account already has a view or control limit.
        if(limitationView != null&& (AccountLimitState.getInstance().hasViewLimit() ||
                                       AccountLimitState.getInstance().hasControlLimit())) {
            limitationView.fetchLimitations();
        }

        if(callbacks != null) {
            callbacks.onLoadingChanged(true);
        }
    }


    /**
     * Repeating the current non-null query does nothing. A new query clears the list, shows the
     * progress view and requests from end index 0, which clearList has just set.
     */
    public void setSearchQuery(String searchQuery) {
        if(this.searchQuery != null && this.searchQuery.equals(searchQuery)) {
            return;
        }
        this.searchQuery = searchQuery;
        SolarFieldCache.getInstance().onSettingChanged(searchQuery);
        clearList();
        if(viewFlipper.getCurrentView() == contentLayout) {
            viewFlipper.showPrevious();
        }
        requestSiteList();
    }


    /**
     * Redraws all rows, recomputes the header text and resets the limitation view.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
        updateHeaderText();
        if(limitationView != null) {
            limitationView.resetViews();
        }
    }


    /**
     * Fills the translated header by replacing its %@ placeholder with the total: the
     * selected-index counter in list mode, the page-size counter in search mode. Example: a total
     * of 120 turns %@ into 120.
     */
    public void updateHeaderText() {
        if(headerView == null) {
            return;
        }

        if(!showingSearchResults) {
            headerView.setText(TranslationManager.getInstance()
                                                 .translate("API_List_Header")
                                                 .replace("%@", String.valueOf(
                                                     SolarFieldCache.getInstance()
                                                                    .getSelectedIndex())));
        }
        else {
            headerView.setText(TranslationManager.getInstance()
                                                 .translate("API_List_Header")
                                                 .replace("%@", String.valueOf(
                                                     SolarFieldCache.getInstance()
                                                                    .getPageSize())));
        }
    }


    // SwipeRefreshLayout.OnRefreshListener
    @Override
    public void onRefresh() {
        // When offline, the spinner is stopped at once and nothing is requested.
        if(UiUtils.checkNoInternet()) {
            if(swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
        else {
            loadSites(false);
        }
    }


    // Paginator.Listener
    @Override
    public void onLoadMore(int currentPage, int totalItemCount) {
        // Both arguments are ignored, because requestSiteList takes its offset from
        // SolarFieldCache.
        requestSiteList();
    }


    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The adapter must exist before the header and before loading; the footer and paginator
        // are created only when an activity is present.
        setupRecyclerView(siteRecyclerView);
        createHeaderView();
        if(getActivity() == null) {
            return;
        }

        footerView =
            getActivity().getLayoutInflater().inflate(R.layout.list_footer, null);
        setFooterWidth(columnWidth);

        paginator = new Paginator(5);
        paginator.setListener(this);

        // PaginationBinder links the list's scrolling to the paginator, which then calls
        // onLoadMore.
        PaginationBinder paginationBinder = new PaginationBinder();
        paginationBinder.attachRecyclerView(siteRecyclerView);
        paginationBinder.attachPaginator(paginator);

        setHasOptionsMenu(true);

        // List mode loads at once behind the progress view; search mode shows the content view
        // with its empty view and waits for setSearchQuery.
        if(!showingSearchResults) {
            loadSites(true);
        }
        else {
            viewFlipper.showNext();
        }
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if(!(activity instanceof Callbacks)) {
            // A host without Callbacks fails here at attach time rather than on the first click or
            // response.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks)activity;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width can change with the configuration, so footer and item widths are
        // recomputed.
        columnWidth = UiUtils.getScreenWidth(getContext());
        setFooterWidth(columnWidth);
        if(adapter != null) {
            adapter.setItemWidth(columnWidth);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            showingSearchResults =
                getArguments().getBoolean(ARG_IS_SHOWING_SEARCH_RESULTS, false);
        }
        // Loaded here because bindViews, called from onCreateView, applies it to errorText.
        typeface = ResourcesCompat.getFont(getContext(), R.font.roboto_regular);

        // List mode restarts its offset at 0; search-mode counters are reset by loadSites and
        // clearList instead.
        if(!showingSearchResults) {
            SolarFieldCache.getInstance().setStartIndex(0);
        }
        DeviceSensorManager.initialize();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_site_list, container, false);

        bindViews(rootView);
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Late responses then stop at the adapter null check, and emptyCallbacks absorbs any
        // further callback calls.
        adapter = null;
        callbacks = emptyCallbacks;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }


    // Implements ToolbarElevationListener
    @Override
    public void setToolbarElevated(boolean isElevated) {
        // Acts only while active and hosted by a SiteListActivity, whose toolbar it changes;
        // setElevation is called only from Lollipop on.
        if(!UiUtils.isFragmentActive(this) || !(getActivity() instanceof SiteListActivity)) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((SiteListActivity)getActivity()).getToolbar().setElevation(isElevated ? 0 : 5);
        }
    }


    /**
     * A callback interface that all activities containing this fragment must implement. This
     * mechanism allows activities to be notified of item selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onSiteSelected(long siteId, SolarField field, boolean fromLocation);


        /**
         * Called with true when a request starts and with false when it ends, whether it succeeded
         * or failed.
         */
        void onLoadingChanged(boolean progressVisible);
    }
}
