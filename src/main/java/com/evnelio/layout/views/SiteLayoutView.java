/*
 * Shows a solar site's layout in one of two modes: a physical map of placed groups and inverters,
 * or a logical tree of production meters, inverters and module groups. Each mode is drawn through
 * builder classes into its own zoomable map view. setupSite stores the site data. onLayoutShown
 * then fetches the field overview, or fills the zone spinner, or directly requests the logical
 * layout; the logical response builds logicalModel, applies energy and colors, and then either
 * requests the physical layout or draws the logical tree. Taps reported by the map views go to
 * handleTap, which fills the info panel and requests device info; touch gestures go to
 * onItemTouch, which expands groups or inverters through extra logical-layout or energy requests.
 * The LayoutManager singleton holds the shared components, selection, expanded items, time span,
 * padding and spacing. Each request kind keeps its pending call in a field so the next request of
 * that kind can cancel it.
 */
package com.evnelio.layout.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.ComponentInfo;
import com.evnelio.common.models.layout.EnergyTimeSpan;
import com.evnelio.common.models.layout.LayoutEnergyRequest;
import com.evnelio.common.models.layout.LogicalLayoutResponse;
import com.evnelio.common.models.layout.PhysicalLayoutResponse;
import com.evnelio.common.models.response.FieldOverviewResponse;
import com.evnelio.common.models.response.Zone;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.layout.utils.LayoutSpinner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import app.webview.DimenIds;
import app.webview.LayoutIds;
import app.webview.StringIds;
import core.ViewIds;

import app.layout.builder.GridGroupBuilder;
import app.layout.builder.LayoutListener;
import app.layout.builder.LayoutManager;
import app.layout.builder.ListGroupBuilder;
import app.layout.builder.ProductionMeterBuilder;
import app.layout.builder.Selectable;
import app.layout.builder.SingleModuleBuilder;
import app.layout.builder.TouchListener;

import app.layout.LogicalGroupComponent;
import app.layout.LayoutBuilder;
import app.layout.LogicalGroup;
import app.layout.MeterComponent;
import app.layout.PhysicalGroup;
import app.layout.PhysicalInverter;
import app.layout.PhysicalLayout;
import app.layout.PhysicalModule;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;

import optimizer.OptimizerStore;

import app.layout.items.InverterView;
import app.layout.items.ModuleView;
import app.layout.items.PanelGroupLayout;
import app.layout.items.ProductionMeterView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;

/**
 * Implements the map, touch and layout callbacks so that both map views report scale events, taps,
 * touches and panel activation back to this class. The physical view is wired in initialize; the
 * logical view is wired only when it is first shown.
 */
public class SiteLayoutView extends FrameLayout implements ZoomableMapView.MapCallbacks, TouchListener, LayoutListener {

    /**
     * The layout spinner maps position 0 to PHYSICAL and every other position to LOGICAL, and
     * refreshAdapters maps them back the same way.
     */
    public enum LayoutMode {
        PHYSICAL, LOGICAL
    }

    /**
     * Host callbacks. onLayoutNotFound fires on an HTTP 404 for either layout. onSiteLoadFailed
     * fires when the field overview fails. onLayoutLoadFailed fires on other errors, on null
     * bodies, and when a physical layout arrives before any logical model exists.
     */
    public interface LayoutStateListener {
        void onLayoutNotFound();

        void onSiteLoadFailed();

        void onLayoutLoadFailed();
    }

    /**
     * Passed to setWillNotDrawRecursive by onLayoutShown and onLayoutHidden, so the host must call
     * setVisibleToUser before either of them.
     */
    private boolean visibleToUser = false;

    private View progressView;
    private View emptyView;
    private ImageView layoutTypeIcon;
    private AdditionalInfoView infoView;

    /**
     * siteId is the numeric id used for the field overview request. siteIdText is the string form
     * sent to every layout, energy and info request, and the logical response can overwrite it
     * with the server's site id.
     */
    private Long siteId;
    private String siteIdText;
    /**
     * logicalSiteId is the zone id of the loaded logical layout: -1 for a site-wide load and null
     * while the site-map entry is selected. physicalSiteId is the zone id of the loaded physical
     * layout. The layout spinner compares the two to decide whether the physical map must be
     * reloaded.
     */
    private Long logicalSiteId, physicalSiteId;
    /**
     * Set by setupSite and forced to TRUE by requestLogicalLayout whenever a zone id other than -1
     * is requested. It chooses between the zone and site-wide request variants.
     */
    private Boolean hasPhysical;
    /**
     * Copied from the logical response. While it is true, onItemTouch ignores every expand
     * gesture.
     */
    private Boolean expanded;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private PhysicalLayoutView physicalView;
    private LogicalLayoutView logicalView;
    private FrameLayout contentFrame;
    /**
     * Computed in observeLayoutSize as the content frame height minus marginLarge, and used to cap
     * the info panel height.
     */
    private int maxOverlayHeight = 0;
    /**
     * defaultBottomMargin comes from marginMedium in initialize. lastBottomMargin starts at -1 so
     * that the first setBottomMargin call with a real margin is always applied.
     */
    private float defaultBottomMargin = 0;
    private float lastBottomMargin = -1;

    private FrameLayout progressLayout;

    private LayoutSpinner layoutSpinner;
    private LayoutSpinner zoneSpinner;
    private ImageView siteImage;
    private LayoutSpinner periodSpinner;
    private LinearLayout periodContainer;
    private LinearLayout zoneContainer;
    private LinearLayout layoutSpinnerContainer;

    private LayoutInflater layoutInflater;

    /**
     * There is one pending call per request kind. A new request of the same kind cancels the
     * stored call first, and each onFailure checks isCanceled so that a cancelled call shows no
     * error.
     */
    private Call<LogicalLayoutResponse> logicalLayoutCall;
    private Call<PhysicalLayoutResponse> physicalLayoutCall;
    private Call<Map<Long, ComponentEnergy>> energyCall;
    private Call<Map<Long, ComponentInfo>> infoCall;
    private Call<FieldOverviewResponse> fieldOverviewCall;


    /**
     * Built from a LogicalLayoutResponse. It stays null until the first logical response and is
     * set back to null on a zone change; isLayoutEmpty and the energy totals read it.
     */
    private LayoutBuilder logicalModel;

    /**
     * Whenever this is non-null, updateMapPosition offsets its inverters and groups instead of the
     * logical model's.
     */
    private PhysicalLayout physicalModel;

    /**
     * Needed by drawGroup and drawPhysicalInverter for the latitude flag and by updateTotalEnergy
     * for the site name. It is kept across recreation through saveState and restoreState.
     */
    private SolarField solarField;

    /**
     * Zone spinner positions are shifted by one, because position 0 is the site-map entry.
     */
    private Zone[] zones;

    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Category and action labels sent with Tracker events; the Firebase events use their own
     * names.
     */
    private String ANALYTICS_CATEGORY = "Native Layout";
    private String CHANGE_LAYOUT_ACTION = "Change Layout";
    private String CHANGE_PERIOD_ACTION = "Change Period";
    private String EXPAND_GROUP_ACTION = "Expand Group";
    private String EXPAND_INVERTER_ACTION = "Expand Inverter";
    private String COLLAPSE_INVERTER_ACTION = "Collapse Inverter";

    private String GET_LOGICAL_LAYOUT_ACTION = "Get Logical Layout";
    private String GET_LOGICAL_LAYOUT_WITH_REPORTERS_ACTION = "Get Logical Layout With Reporters";
    private String GET_PHYSICAL_LAYOUT_ACTION = "Get Physical Layout";
    private String GET_LAYOUT_ENERGY_ACTION = "Get Layout Energy";
    private String GET_LAYOUT_INFO_ACTION = "Get Layout Info";
    /**
     * Stays null until the layout spinner delivers its first selection.
     */
    private LayoutMode layoutMode;

    private LayoutStateListener stateListener;

    // Set when the period spinner selection is changed programmatically, so the next selection is ignored
    private boolean expandGroupDirectly = false;

    /**
     * The only constructor. initialize resets the LayoutManager singleton, so every new instance
     * starts from empty shared state.
     */
    public SiteLayoutView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Bound to zoomOutButton. In physical mode it flips the LayoutManager editing flag and lays
     * the children out again; in logical mode a click does nothing.
     */
    private View.OnClickListener editToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layoutMode == LayoutMode.PHYSICAL) {
                LayoutManager.getInstance().setEditing(!LayoutManager.getInstance().isEditing());
                physicalView.layoutChildren();
            }
        }
    };

    /**
     * Bound to zoomInButton. It pans to the selected view, or fits the whole content when nothing
     * is selected.
     */
    private View.OnClickListener recenterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            centerOnView(getLayoutView());
        }
    };

    /**
     * Binds the info panel to the tapped view, chosen by tapType as the inline comments mark each
     * case, and then requests measurements for one or more ids. Branches that return early (a null
     * or unplaced module, a compact inverter) skip the lockSelection call at the end. Tap types
     * other than the four handled here only lock the selection.
     */
    private void handleTap(View view, int tapType) {
        // Module tapped
        if (tapType == 3) {
            ModuleView moduleView = (ModuleView) view;
            PhysicalModule module = moduleView.getModule();
            // A module that is missing or not placed on the map shows nothing.
            if (module == null || !module.isPlaced()) {
                return;
            }
            // The module's component supplies the name, serial and id, and that id is used to find
            // the matching PhysicalGroup in LayoutManager.
            BaseComponent groupInv = module.getComponent();
            if (groupInv != null) {
                PhysicalGroup group = LayoutManager.getInstance().getGroupByIndex(groupInv.getId());
                infoView.bindDevice(groupInv.getName(), groupInv.getSerialNumber(), group, view);
                // Any pending info request is cancelled before either branch runs, so a late
                // response for the previously tapped device cannot overwrite this panel.
                if (infoCall != null) {
                    infoCall.cancel();
                }
                List<Long> idList = new ArrayList<>();
                idList.add(groupInv.getId());
                // A string view only expands the panel and fetches nothing. Any other module goes
                // through requestLayoutInfo, which expands the panel and fetches measurements.
                if (moduleView.isStringView()) {
                    infoView.applyExpandedState(true, tapType);
                } else {
                    requestLayoutInfo(idList, tapType);
                }
            }
        }

        // Inverter tapped
        else if (tapType == 0) {
            InverterView inverterView = (InverterView) view;
            // Compact inverters ignore taps entirely.
            if (inverterView.isCompact()) {
                return;
            } else {
                BaseComponent item = inverterView.getInverter();
                infoView.bindDevice(item.getName(), item.getSerialNumber(), null, view);
                List<Long> idList = new ArrayList<>();
                idList.add(item.getId());
                requestLayoutInfo(idList, tapType);
            }
        }

        // Production meter tapped
        else if (tapType == 4) {
            BaseComponent item = ((ProductionMeterView) view).getProductionMeter();
            infoView.bindDevice(item.getDisplayName(), item.getSerialNumber(), null, view);
            List<Long> idList = new ArrayList<>();
            idList.add(item.getId());
            requestLayoutInfo(idList, tapType);
        }

        // Inverter group tapped
        else if (tapType == 2) {
            PanelGroupLayout view2 = (PanelGroupLayout) view;
            PhysicalGroup group = view2.getGroup();
            // Group taps are handled only in physical mode, and only when the group has inverter
            // ids.
            if (group != null && layoutMode == LayoutMode.PHYSICAL) {
                List<Long> idList = group.getInvertersIds();
                if (idList != null && !idList.isEmpty()) {
                    // With one inverter the panel shows that inverter's name and serial; if the
                    // lookup returns null the panel is not rebound, but the info request still
                    // goes out. With several inverters the name and serial are blank and only the
                    // group is bound.
                    if (idList.size() == 1) {
                        LogicalGroupComponent inverter = (LogicalGroupComponent) LayoutManager.getInstance().getComponent(idList.get(0));
                        if (inverter != null) {
                            infoView.bindDevice(inverter.getName(), inverter.getSerialNumber(), group, view);
                        }
                    } else {
                        infoView.bindDevice("", "", group, view);
                    }
                    requestLayoutInfo(idList, tapType);
                }
            }
        }

        // Freezes the selection in whichever map view is current, which is the physical view
        // whenever layoutMode is PHYSICAL.
        getLayoutView().lockSelection();
    }

    /**
     * Expands a physical group from a touch gesture. It first closes the info panel and clears the
     * selection. If the group's modules are already known, it toggles directly. Otherwise it
     * checks every inverter of the group, and if any one still lacks children, it fetches the
     * logical layout for those inverters and merges the result into logicalModel before expanding.
     */
    private void expandGroup(View view, MotionEvent motionEvent) {
        onActivated();
        LayoutManager.getInstance().selectView(null, -1);
        PanelGroupLayout parent = (PanelGroupLayout) view;
        PhysicalGroup physicalGroup = parent.getGroup();
        if(physicalGroup == null){
            return;
        }

        // The group's initialized flag caches the result of the children check below, so later
        // taps skip straight to the toggle.
        if(parent.isAllModulesInitialized()){
            expandGroupDirectly(parent, motionEvent);
            return;
        }
        boolean allComponentsInitialized = true;
        List<Long> inverters = physicalGroup.getInvertersIds();
        // An inverter counts as loaded only when its children list size equals its declared child
        // count. For example, 4 declared children with 2 loaded triggers a fetch; an inverter id
        // unknown to LayoutManager triggers one too.
        for(Long inverterId  : inverters){
            LogicalGroupComponent inverter = (LogicalGroupComponent) LayoutManager.getInstance().getComponent(inverterId);
            if(inverter == null || inverter.getChildren().size() != inverter.getNumChildren()){
                allComponentsInitialized = false;
                break;
            }
        }
        if(allComponentsInitialized){
            parent.setAllModulesInitialized(true);
            expandGroupDirectly(parent, motionEvent);
        } else{
            // A fetch needs the network; when offline the gesture is dropped.
            if (UiUtils.checkNoInternet()) {
                return;
            }
            EnergyTimeSpan appliedTimeSpan = LayoutManager.getInstance().getTimeSpan();
            setLoadingVisible(true);
            // The request carries the current time span, so the reporter data it returns matches
            // the period shown in the spinner.
            logicalLayoutCall = MainApiClient.getInstance().getLayoutJsonService().
                    getLogicalLayout(siteIdText, physicalGroup.getInvertersIds(), appliedTimeSpan);
            logicalLayoutCall.enqueue(new Callback<LogicalLayoutResponse>() {
                @Override
                public void onResponse(Call<LogicalLayoutResponse> call, Response<LogicalLayoutResponse> response) {
                    setLoadingVisible(false);
                    if (response != null && response.isSuccessful()) {
                        LogicalLayoutResponse responseObj = response.body();
                        if (responseObj != null) {
                            // The partial response is wrapped in its own LayoutBuilder and merged
                            // with updateFrom, so the already loaded model is extended rather than
                            // replaced.
                            LayoutBuilder logicalModelUpdate = new LayoutBuilder(responseObj);
                            logicalModel.updateFrom(logicalModelUpdate);
                            applyEnergyMap(responseObj.getReportersData());
                            parent.setAllModulesInitialized(true);
                            // Registers the group as an expanded item in LayoutManager; the
                            // collapse branch of expandGroupDirectly removes it again.
                            LayoutManager.getInstance().addItem(parent);
                            infoView.setExpandedState(false);
                            // Round-trip time in milliseconds, taken from the raw response
                            // timestamps. For example, a request sent at 1000 and answered at 1350
                            // is reported as 350.
                            long executionTime = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
                            // A non-null motionEvent is labelled a double tap, and a null one a
                            // single tap.
                            mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, EXPAND_GROUP_ACTION)
                                    .setLabel(motionEvent == null ? "Single Tap" : "Double Tap")
                                    .setValue(executionTime).build());
                            Bundle params = new Bundle();
                            params.putString("action", motionEvent == null ? "Single Tap" : "Double Tap");
                            params.putString("value", String.valueOf(executionTime));
                            mFirebaseAnalytics.logEvent("Layout_Expand_Group", params);
                        }
                    }
                }

                @Override
                public void onFailure(Call<LogicalLayoutResponse> call, Throwable t) {
                    // A cancelled call belongs to a newer request that now owns the loading
                    // overlay, so it changes no UI.
                    if (!call.isCanceled()) {
                        setLoadingVisible(false);
                        t.printStackTrace();
                        mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_LOGICAL_LAYOUT_WITH_REPORTERS_ACTION)
                                .setLabel(t.getMessage()).build());
                        Bundle params = new Bundle();
                        params.putString("info", t.getMessage());
                        mFirebaseAnalytics.logEvent("Error_Get_Logical_Layout_With_Reporters", params);

                        // When the network is gone, the failure is logged but the generic error
                        // toast is skipped.
                        if (UiUtils.checkNoInternet()) {
                            return;
                        }
                        Toast.makeText(getContext(), TranslationManager.getInstance().translate("API_Unknown_Error"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    /**
     * Toggles a group whose modules are all known. Expanding needs the network and fetches energy
     * for the group's modules, and the view is added as an expanded item only when that response
     * arrives. Collapsing is done locally and immediately.
     */
    private void expandGroupDirectly(PanelGroupLayout item, MotionEvent motionEvent) {
        boolean expand = !item.isExpanded();
        if(item.getGroup() == null){
            return;
        }
        List<PhysicalModule> modules = item.getGroup().getModuleList();
        if(modules == null){
            return;
        }
        if (expand) {
            // Only the expand direction checks connectivity, because collapsing sends no request.
            if (UiUtils.checkNoInternet()) {
                return;
            }
            requestEnergyForTap(item, modules , motionEvent);
        } else {
            onActivated();
            LayoutManager.getInstance().removeItem(item);
            infoView.setExpandedState(true);
        }
    }

    /**
     * Handles an inverter gesture in the logical tree in one of three ways. An inverter with no
     * declared children shows a toast. One whose children are not loaded yet fetches its logical
     * layout, merges it and expands. One already loaded toggles between an energy-backed expand
     * and a local collapse.
     */
    private void expandInverterFromLogical(View view, MotionEvent motionEvent) {
        InverterView item = (InverterView) view;
        LogicalGroupComponent inverter = item.getInverter();
        if (inverter != null) {
            if (inverter.getNumChildren() == 0) {
                ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_LAYOUT_ERROR_INVERTER_HAS_NO_STRINGS"), Toast.LENGTH_SHORT);
            } else if (inverter.getChildren().isEmpty()) {
                if (UiUtils.checkNoInternet()) {
                    return;
                }
                setLoadingVisible(true);

                List<Long> inverterIds = new ArrayList<>();
                inverterIds.add(inverter.getId());

                EnergyTimeSpan appliedTimeSpan = LayoutManager.getInstance().getTimeSpan();
                // The logicalLayoutCall field is shared with requestLogicalLayout and expandGroup,
                // so this cancels whichever logical load is still pending.
                if (logicalLayoutCall != null) {
                    logicalLayoutCall.cancel();
                }
                logicalLayoutCall = MainApiClient.getInstance().getLayoutJsonService().getLogicalLayout(siteIdText, inverterIds, appliedTimeSpan);
                logicalLayoutCall.enqueue(new Callback<LogicalLayoutResponse>() {
                    @Override
                    public void onResponse(Call<LogicalLayoutResponse> call, Response<LogicalLayoutResponse> response) {
                        setLoadingVisible(false);
                        if (response != null && response.isSuccessful()) {
                            LogicalLayoutResponse responseObj = response.body();
                            if (responseObj != null) {
                                LayoutBuilder logicalModelUpdate = new LayoutBuilder(responseObj);
                                // Merges the single-inverter response into the existing model, as
                                // expandGroup does.
                                logicalModel.updateFrom(logicalModelUpdate);
                                applyEnergyMap(responseObj.getReportersData());
                                LayoutManager.getInstance().addItem(item);
                                // Re-runs the whole logical placement without the fit animation,
                                // so siblings shift to make room for the newly expanded row.
                                loadLogicalLayout(false);
                                infoView.setExpandedState(false);
                                long executionTime = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
                                mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, EXPAND_INVERTER_ACTION)
                                        .setLabel(motionEvent == null ? "Single Tap" : "Double Tap")
                                        .setValue(executionTime).build());
                                Bundle params = new Bundle();
                                params.putString("action", motionEvent == null ? "Single Tap" : "Double Tap");
                                params.putString("value", String.valueOf(executionTime));
                                mFirebaseAnalytics.logEvent("Layout_Expand_Inverter", params);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<LogicalLayoutResponse> call, Throwable t) {
                        if (!call.isCanceled()) {
                            setLoadingVisible(false);
                            t.printStackTrace();
                            mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_LOGICAL_LAYOUT_WITH_REPORTERS_ACTION)
                                    .setLabel(t.getMessage()).build());
                            Bundle params = new Bundle();
                            params.putString("info", t.getMessage());
                            mFirebaseAnalytics.logEvent("Error_Get_Logical_Layout_With_Reporters", params);

                            if (UiUtils.checkNoInternet()) {
                                return;
                            }
                            ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_Unknown_Error"), Toast.LENGTH_SHORT);
                        }
                    }
                });
            } else {
                // The view's own expanded flag chooses the direction of the toggle.
                boolean isInverterExpanded = item.isExpanded();
                if(!isInverterExpanded){
                    if(UiUtils.checkNoInternet()){
                        return;
                    }
                    requestEnergyForTap(item, inverter.getModules(), motionEvent);
                }else {
                    // Collapse: removes the item from LayoutManager, lays the tree out again and
                    // widens the info panel. No request is made.
                    LayoutManager.getInstance().removeItem(item);
                    loadLogicalLayout(false);
                    infoView.setExpandedState(true);
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, COLLAPSE_INVERTER_ACTION)
                            .setLabel(motionEvent == null ? "Single Tap" : "Double Tap").build());
                    Bundle params = new Bundle();
                    params.putString("action", motionEvent == null ? "Single Tap" : "Double Tap");
                    mFirebaseAnalytics.logEvent("Layout_Collapse_Inverter", params);

                }
            }
        }
    }

    /**
     * Mutable accumulator threaded through layoutGroup, layoutInverter and layoutModule, with a
     * fresh instance for each nesting level. count is the number of items visited so far, and
     * startX and endX are the first and last item positions. firstCenter and lastCenter are those
     * positions plus 38. startingX is the left edge of the next item's slot, moduleCount is the
     * running module total, and innerStart and innerEnd copy the child row's extent.
     */
    private class LayoutMeasure {
        public int count = 0;
        public int childCount = 0;
        public int visibleCount = 0;
        public int rowSize = 0;
        public int endX = 0;
        public int startX = 0;
        public int currentX = 0;
        public int y = 0;
        public int itemWidth = 0;
        public int startingX = 0;
        public int firstCenter = 0;
        public int lastCenter = 0;
        public int moduleCount = 0;
        public int innerStart = 0;
        public int innerEnd = 0;
    }

    /**
     * The order of the steps matters. LayoutManager is reset before any view registers with it,
     * translations are ensured before inflateViews builds the translated spinner labels, and the
     * buttons and physical view are wired only after inflation has found them.
     */
    private void initialize(Context context) {

        LayoutManager.getInstance().reset();

        mTracker = AnalyticsProvider.getInstance().getTracker();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
        LayoutManager.getInstance().selectView(null, -1);
        // Must run before inflateViews, because inflateViews calls setupLayoutSpinner, which reads
        // translated labels.
        TranslationManager.getInstance().ensureTranslations(AppContextHolder.getInstance().getContext());
        defaultBottomMargin = AppContextHolder.getInstance().getContext().getResources().getDimension(DimenIds.marginMedium);
        inflateViews(context);

        // zoomInButton triggers re-centering and zoomOutButton toggles editing.
        zoomInButton.setOnClickListener(recenterClickListener);
        zoomOutButton.setOnClickListener(editToggleClickListener);

        // Only the physical view is wired here; the logical view gets the same callbacks the first
        // time logical mode is shown.
        physicalView.setMapCallbacks(this);
        physicalView.setGestureCallbacks(this);
        physicalView.setAdditionalInfoHandler(this);
    }

    /**
     * The spinner position and the EnergyTimeSpan ordinal are used as the same index:
     * setTimeSpan(i) on selection, and setSelection(ordinal) on rollback and in refreshAdapters.
     */
    private void setupPeriodSpinner() {
        setupPeriodAdapter();

        periodSpinner.setSelection(0);
        periodSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Swallows one callback, either after a programmatic rollback or when no logical
                // model with inverters is loaded yet.
                if(expandGroupDirectly || isLayoutEmpty()){
                    expandGroupDirectly = false;
                    return;
                }
                // Offline: the spinner is reverted to the span still held by LayoutManager, and
                // the flag is set so the resulting callback is ignored. For example, with WEEK (1)
                // active, picking MONTH (2) offline selects 1 again.
                if(UiUtils.checkNoInternet()){
                    int previousIndex =  LayoutManager.getInstance().getTimeSpan().ordinal();
                    expandGroupDirectly = true;
                    periodSpinner.setSelection(previousIndex);
                    return;
                }
                // The old span is captured before setTimeSpan(i), so a failed request can roll
                // back to it and analytics can label the change with it.
                EnergyTimeSpan previousTimeSpan = LayoutManager.getInstance().getTimeSpan();
                setLoadingVisible(true);
                LayoutManager.getInstance().setTimeSpan(i);
                // Energy is requested for every component id LayoutManager currently tracks,
                // expanded modules included.
                LayoutEnergyRequest request = new LayoutEnergyRequest(LayoutManager.getInstance().getComponentIds());
                requestEnergyForPeriod(request, previousTimeSpan);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Switching modes swaps the visible map view and the type icon, records the mode in
     * LayoutManager, and loads whatever the new mode still lacks.
     */
    private void setupLayoutSpinner() {
        setupLayoutAdapter();

        layoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LayoutManager.getInstance().selectView(null, -1);
                onActivated();

                // A null layoutMode marks the first callback after setup; that callback leaves the
                // loading overlay alone.
                if (layoutMode != null) {
                    setLoadingVisible(false);
                }
                layoutMode = (position == 0) ? LayoutMode.PHYSICAL : LayoutMode.LOGICAL;
                logicalView.setVisibility(layoutMode == LayoutMode.LOGICAL ? View.VISIBLE : View.GONE);
                physicalView.setVisibility(layoutMode == LayoutMode.PHYSICAL ? View.VISIBLE : View.GONE);
                layoutTypeIcon.setVisibility(layoutMode == LayoutMode.PHYSICAL ? View.VISIBLE : View.GONE);
                LayoutManager.getInstance().setViewMode(layoutMode);
                mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, CHANGE_LAYOUT_ACTION)
                        .setLabel((layoutMode == LayoutMode.PHYSICAL) ? "Physical" : "Logical")
                        .build());
                Bundle params = new Bundle();
                params.putString("action", (layoutMode == LayoutMode.PHYSICAL) ? "Physical" : "Logical");
                mFirebaseAnalytics.logEvent("Layout_Change_Layout", params);

                // The first time logical mode is shown, the logical view is wired and drawn with
                // the fit animation. Zone changes clear its initialized flag, so the tree is
                // redrawn for the new zone.
                if (layoutMode == LayoutMode.LOGICAL && !logicalView.isInitialized()) {
                    if (!TextUtils.isEmpty(siteIdText)) {
                        logicalView.setMapCallbacks(SiteLayoutView.this);
                        logicalView.setGestureCallbacks(SiteLayoutView.this);
                        logicalView.setAdditionalInfoHandler(SiteLayoutView.this);
                        logicalView.setInitialized(true);
                        loadLogicalLayout(true);
                    } else {
                        Toast.makeText(AppContextHolder.getInstance().getContext(), "ERROR!!! NO physical layout!!! can't display logic layout", Toast.LENGTH_SHORT);
                    }
                } else if (hasPhysical && logicalSiteId != null && !logicalSiteId.equals(physicalSiteId)) {
                    physicalView.removeAllViewsInLayout();
                    setLoadingVisible(true);
                    requestPhysicalLayout(siteIdText, logicalSiteId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * Does nothing without zones. Position 0 is the site-map entry showing the site image, and any
     * position above 0 loads zones[position - 1]; for example, position 2 loads zones[1].
     */
    private void setupZoneSpinner() {
        if (zones != null) {
            setupZoneAdapter();

            zoneSpinner.setSelection(0);
            zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Any choice marks the logical view as uninitialized, so the next logical
                    // display draws the newly selected content.
                    logicalView.setInitialized(false);
                    if (position > 0) {
                        setSpinnersState(true);
                        siteImage.setVisibility(View.GONE);
                        // Shared components and both models are dropped before the new zone's
                        // logical layout is requested, so nothing from the old zone is merged into
                        // the new one.
                        LayoutManager.getInstance().reset();
                        setLoadingVisible(true);
                        logicalModel = null;
                        physicalModel = null;
                        requestLogicalLayout(siteIdText, zones[position - 1].getId());
                        zoomInButton.setVisibility(VISIBLE);
                        layoutTypeIcon.setVisibility(layoutMode == LayoutMode.PHYSICAL ? View.VISIBLE : View.GONE);
                    } else {
                        // Back to the site map: spinners are disabled, both views emptied and the
                        // image shown. physicalSiteId becomes -1 and logicalSiteId null, so the
                        // next zone pick looks like a fresh load.
                        setSpinnersState(false);
                        physicalSiteId = -1L;
                        physicalView.removeAllViewsInLayout();
                        logicalView.removeAllViewsInLayout();
                        siteImage.setVisibility(View.VISIBLE);
                        zoomInButton.setVisibility(GONE);
                        layoutTypeIcon.setVisibility(GONE);
                        logicalSiteId = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Inflates the layout resource into this view, passing this as the parent so the children are
     * attached here, then looks up every child view. The two spinners are set up last because
     * their listeners use views found earlier in this method.
     */
    private void inflateViews(Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(LayoutIds.siteLayoutView, SiteLayoutView.this);

        contentFrame = (FrameLayout) rootView.findViewById(ViewIds.contentFrame);
        physicalView = (PhysicalLayoutView) rootView.findViewById(ViewIds.physicalLayoutView);
        logicalView = (LogicalLayoutView) rootView.findViewById(ViewIds.logicalLayoutView);

        zoomInButton = (ImageButton) rootView.findViewById(ViewIds.zoomInButton);
        zoomOutButton = (ImageButton) rootView.findViewById(ViewIds.zoomOutButton);
        layoutTypeIcon = (ImageView) rootView.findViewById(ViewIds.layoutTypeIcon);

        layoutSpinner = (LayoutSpinner) rootView.findViewById(ViewIds.layoutSpinner);
        periodSpinner = (LayoutSpinner) rootView.findViewById(ViewIds.periodSpinner);
        zoneSpinner = (LayoutSpinner) rootView.findViewById(ViewIds.zoneSpinner);
        siteImage = (ImageView) rootView.findViewById(ViewIds.siteImage);
        periodContainer = (LinearLayout) rootView.findViewById(ViewIds.periodContainer);
        // The containers forward clicks to their spinners and close the info panel first.
        periodContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onActivated();
                periodSpinner.performClick();
            }
        });
        layoutSpinnerContainer = (LinearLayout) rootView.findViewById(ViewIds.layoutSpinnerContainer);
        layoutSpinnerContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onActivated();
                layoutSpinner.performClick();
            }
        });
        // The touch listeners return false, so the spinners still handle the event; they only
        // close the info panel when the finger lifts.
        periodSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActivated();
                }
                return false;
            }
        });
        layoutSpinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActivated();
                }
                return false;
            }
        });
        // Unlike the other two containers, a click here does not close the info panel.
        zoneContainer = (LinearLayout) rootView.findViewById(ViewIds.zoneContainer);
        zoneContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                zoneSpinner.performClick();
            }
        });

        progressLayout = (FrameLayout) rootView.findViewById(ViewIds.progressLayout);
        progressView = rootView.findViewById(ViewIds.progressView);
        emptyView = rootView.findViewById(ViewIds.emptyView);

        infoView = (AdditionalInfoView) rootView.findViewById(ViewIds.additionalInfoView);
        infoView.setHandler(this);

        setupPeriodSpinner();
        setupLayoutSpinner();
    }

    /**
     * True when no logical model is loaded or it has no inverters. Logical drawing and period
     * changes are skipped in that case.
     */
    private boolean isLayoutEmpty() {
        return logicalModel == null || logicalModel.getInverters() == null || logicalModel.getInverters().isEmpty();
    }

    /** LOGICAL LAYOUT **/

    private void loadLogicalLayout(final boolean animate) {
        // Places every logical node in up to three rows. Meters, if any, are laid out over their
        // inverters, the inverters over their module groups, and the root inverter is centered
        // above the top row. Positions come from LayoutMeasure passes. Listeners then wait until
        // every expected view has been drawn before fitting the map.
        FileLogger.logDebug("loadLogicalLayout start");
        if (isLayoutEmpty()) {
            return;
        }
        FileLogger.logDebug("loadLogicalLayout layout isn't empty");

        // Padding and spacing are reset to a 250 dp baseline here, and fitViewToRect later
        // overwrites them with the measured content size.
        LayoutManager.getInstance().setSpacing((int) UiUtils.dpToPx(250.0F, AppContextHolder.getInstance().getContext()));
        LayoutManager.getInstance().setPadding((int) UiUtils.dpToPx(250.0F, AppContextHolder.getInstance().getContext()));

        float leftOffset = LogicalLayoutView.leftOffset / 2.0F;

        int inverters = logicalModel.getInverterCount();
        int meters = logicalModel.getMeterCount();
        int modules;

        float mX;
        float chW;
        // With meters, each meter's pass runs its own nested inverter pass, so nodeMeasure ends up
        // spanning the meters; without meters it spans the inverters directly.
        if (meters > 0) {
            LayoutMeasure nodeMeasure = new LayoutMeasure();
            for (MeterComponent meter : logicalModel.getMeters()) {
                layoutGroup(meter, nodeMeasure);
            }
            // The root inverter is centered between the first and last node centers, minus 60. For
            // example, firstCenter 100 and lastCenter 500 give 400 / 2 + 100 - 60 = 240, with chW
            // 200. Here the halving is integer division, unlike the float version below.
            mX = (nodeMeasure.lastCenter - nodeMeasure.firstCenter) / 2 + nodeMeasure.firstCenter - 60;
            chW = (nodeMeasure.lastCenter - nodeMeasure.firstCenter) / 2;
            modules = nodeMeasure.moduleCount;
        } else {
            LayoutMeasure nodeMeasure = new LayoutMeasure();
            for (PhysicalInverter inverter : logicalModel.getInverters()) {
                layoutInverter(inverter, nodeMeasure, null);
            }
            mX = nodeMeasure.firstCenter + (nodeMeasure.lastCenter - nodeMeasure.firstCenter) / 2.0F - 60.0F;
            chW = (nodeMeasure.lastCenter - nodeMeasure.firstCenter) / 2.0F;
            modules = nodeMeasure.moduleCount;
        }

        // The root inverter is always drawn unrotated. An existing view is moved and given the new
        // counts; otherwise a new one is built as the root at baseHeight.
        PhysicalInverter rootInv = logicalModel.getDefaultInverter();
        rootInv.getRectangle().setRotation(0.0);
        InverterView uvInv = rootInv.getReporter();
        if (uvInv != null) {
            uvInv.setX(mX);
            uvInv.setLogicalStringWidth(chW);
            // The root's visible and total child counts are both the number of inverters.
            uvInv.setNumOfVisibleChildren(inverters);
            uvInv.setNumOfChildren(inverters);
            uvInv.setInverter(999L);
        } else {
            drawLogicalInverter(rootInv, 0, mX, LogicalLayoutView.baseHeight, logicalView, chW, leftOffset, 0.0F, 0, inverters, true, true);
        }

        // A one-shot pre-draw pass fits the view before the first frame and then removes itself.
        logicalView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
             @Override
             public boolean onPreDraw() {
                logicalView.getViewTreeObserver().removeOnPreDrawListener(this);
                fitViewToRect(logicalView);
                return true;
             }
        });

        logicalView.setContentBounds(0, 0, LayoutManager.getInstance().getPadding(), LayoutManager.getInstance().getSpacing());

        final int expectedModules = modules;
        final int expectedInverters = inverters;
        // Stays registered until the drawn counts match the expected ones: all modules, the
        // inverters plus the root, and all meters. For example, 3 inverters with 12 modules and no
        // meters waits for 12 groups and 4 inverters. It then fits the view, records the map
        // height, and animates only when asked.
        logicalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (logicalView != null) {
                    if (logicalView.getLogicalGroupsDrawn() == expectedModules && logicalView.getLogicalInvertersDrawn() == expectedInverters + 1 && logicalView.getProductionMetersDrawn() == meters) {
                        // removeOnGlobalLayoutListener exists from API 16; older platforms only
                        // have removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            logicalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            logicalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        fitViewToRect(logicalView);
                        logicalView.setOriginalMapHeight(LayoutManager.getInstance().getSpacing());
                        if (animate) {
                            logicalView.fitContent();
                        }
                    }
                }
            }
        });
    }

    /** END LOGICAL LAYOUT **/

    /** PHYSICAL LAYOUT **/

    private void drawPhysicalLayout() {
        // Draws every inverter and group at its stored rectangle, then waits until every group and
        // inverter has been drawn to fit the map and reveal the content.
        for (PhysicalInverter inv : physicalModel.getInverters()) {
            drawPhysicalInverter(inv, inv.getRectangle().getX(), inv.getRectangle().getY(), physicalView);
        }

        // The site-wide module count is passed to every group builder.
        int moduleCount = physicalModel.getModuleCount();
        for (PhysicalGroup grp : physicalModel.getGroups()) {
            drawGroup(grp, grp.getRectangle().getX(), grp.getRectangle().getY(), false, moduleCount, physicalView);
        }

        physicalView.setContentBounds(0, 0, LayoutManager.getInstance().getPadding(), LayoutManager.getInstance().getSpacing());

        physicalView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
             @Override
             public boolean onPreDraw() {
                physicalView.getViewTreeObserver().removeOnPreDrawListener(this);
                fitViewToRect(physicalView);
                return true;
             }
        });

        final int expectedInverters = physicalModel.getInverterCount();

        physicalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // physicalModel is checked again because a zone change can null it before this
                // layout pass arrives.
                if (physicalModel != null && physicalModel.getGroups() != null && physicalView.getGroupsDrawn() == physicalModel.getGroups().size() && physicalView.getInvertersDrawn() == expectedInverters) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        physicalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        physicalView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    fitViewToRect(physicalView);
                    physicalView.setOriginalMapHeight(LayoutManager.getInstance().getSpacing());
                    physicalView.fitContent();

                    // Content is revealed only once the physical map is complete and fitted.
                    showContent();
                }
            }
        });
    }

    /** END PHYSICAL LAYOUT **/

    private void showContent() {
        // Shows progressView and hides both the loading overlay and the empty view.
        progressView.setVisibility(View.VISIBLE);
        setLoadingVisible(false);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Fits a map view around its children's bounds. Width and height are taken from right and
     * bottom, so any left or top gap is included, with a 250 dp fallback for empty bounds, and 200
     * is added above and below. For example, bounds (40, 100, 640, 500) become (40, -100, 640,
     * 700); the nodes are then shifted by (-40, +100) and the content measures 600 by 800.
     */
    private void fitViewToRect(ZoomableMapView view) {
        Rect bounds = LayoutManager.getInstance().getChildBounds(view);

        int width = (int)((bounds.width() == 0) ? UiUtils.dpToPx(250.0F, AppContextHolder.getInstance().getContext()) : bounds.right);
        int height = (int)((bounds.height() == 0) ? UiUtils.dpToPx(250.0F, AppContextHolder.getInstance().getContext()) : bounds.bottom);

        bounds.set(bounds.left, bounds.top - 200, width, height + 200);

        // Moves all nodes so the top-left of the new bounds lands at the origin, and stores the
        // width and height as LayoutManager padding and spacing.
        updateMapPosition(bounds.left, bounds.top, bounds.width(), bounds.height(), view);

        view.setContentBounds(0, 0, bounds.width(), bounds.height());

        // May zoom in when the fitted content leaves room on screen.
        view.zoomInIfRoomy();
    }

    /** SETUP ADAPTERS **/

    /**
     * Sets up the period drop down list.
     */
    private void setupPeriodAdapter() {
        String[] periods;
        // Entry order follows the EnergyTimeSpan order, because the period listener and
        // refreshAdapters use spinner positions as ordinals.
        periods = new String[]{
                EnergyTimeSpan.DAY.toPrettyString(),
                EnergyTimeSpan.WEEK.toPrettyString(),
                EnergyTimeSpan.MONTH.toPrettyString(),
                EnergyTimeSpan.YEAR.toPrettyString(),
                EnergyTimeSpan.ALL.toPrettyString()
        };
        ArrayAdapter<String> periodAdapter =
                new ArrayAdapter<String>(getContext(), LayoutIds.spinnerItem, periods);

        periodAdapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
        periodSpinner.setAdapter(periodAdapter);
    }

    private void setupLayoutAdapter() {
        // Index 0 is the physical entry and index 1 the logical one, matching the LayoutMode
        // mapping in the layout listener. refreshAdapters rebuilds this list to pick up changed
        // translations.
        String[] layouts = new String[]{
                TranslationManager.getInstance().translate("API_LAYOUT_PHYSICAL_LAYOUT"),
                TranslationManager.getInstance().translate("API_LAYOUT_LOGICAL_LAYOUT"),
        };
        ArrayAdapter<String> layoutAdapter =
                new ArrayAdapter<String>(getContext(), LayoutIds.spinnerItem, layouts);

        layoutAdapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
        layoutSpinner.setAdapter(layoutAdapter);
    }

    private void setupZoneAdapter() {
        // The translated site-map label comes first, then the zone names in array order, so
        // spinner position = zone index + 1.
        List<String> zoneList = new ArrayList<>();
        zoneList.add(TranslationManager.getInstance().translate("API_Layout_Site_Map__MAX_20"));
        for (Zone zone : zones) {
            zoneList.add(zone.getName());
        }

        ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(getContext(), LayoutIds.zoneSpinnerItem, zoneList);
        zoneAdapter.setDropDownViewResource(LayoutIds.zoneSpinnerDropdownItem);
        zoneSpinner.setAdapter(zoneAdapter);
    }

    /** END SETUP ADAPTERS **/


    /** UPDATE MAP VIEW **/

    private void updateMapPosition(int offsetX, int offsetY, int width, int height, ZoomableMapView view) {
        // Uses the physical model's inverters and groups whenever one is loaded, whichever view is
        // being fitted, and otherwise the logical model's inverters and devices.
        Collection<PhysicalInverter> inverters;
        if (physicalModel != null) {
            inverters = physicalModel.getInverters();
        } else {
            inverters = logicalModel.getInverters();
        }

        Collection groups;
        if (physicalModel != null) {
            groups = physicalModel.getGroups();
        } else {
            groups = logicalModel.getDevices();
        }

        // Nodes are shifted by the negated offset, and only when there is one; the new size is
        // stored either way.
        if (offsetX != 0 || offsetY != 0) {
            LayoutManager.getInstance().refreshAndOffset(offsetX * -1, offsetY * -1, view, inverters, groups);
        }

        LayoutManager.getInstance().setPadding(width);
        LayoutManager.getInstance().setSpacing(height);
    }

    /** END UPDATE MAP VIEW **/

    /** MAP VIEW CALLBACKS AND INTERFACE METHODS **/

    private void centerOnView(ZoomableMapView view) {

        // Pans the current map to the selected view, or fits all content when nothing is selected.
        // A module's position is taken in window coordinates, with y measured from the top of the
        // physical view. Any other view uses its own x and y.
        int x;
        int y;

        View selectedView = LayoutManager.getInstance().getSelectedView();
        if (selectedView != null) {

            if (selectedView instanceof ModuleView) {

                int[] viewCoords = new int[2];
                selectedView.getLocationInWindow(viewCoords);

                int[] mapCoords = new int[2];
                physicalView.getLocationInWindow(mapCoords);

                int realX = viewCoords[0];
                int realY = viewCoords[1];

                // For example, a module at window (300, 900) with the physical view's top at
                // window y 200 pans to (300, 700).
                int offsetX = realX;
                int offsetY = realY - mapCoords[1];

                x = offsetX;
                y = offsetY;
            } else {

                x = (int)selectedView.getX();
                y = (int)selectedView.getY();


            }

            view.panToPoint(x, y);

        } else {

           view.fitContent();
        }
    }

    @Override
    public void onScaleStart() {
    }

    @Override
    public void onItemClick(View view, int tapType) {
        // Plain taps go straight to handleTap; expansion is handled only in onItemTouch.
        handleTap(view, tapType);
    }

    @Override
    public void onItemTouch(View view, int tapType, MotionEvent motionEvent) {
        // Expand gestures apply only when the loaded layout is not expanded. In logical mode an
        // inverter (type 0) expands when the model itself is not expanded; in physical mode a
        // group (type 2) expands unless its panel is a logical one.
        if (layoutMode == LayoutMode.LOGICAL && !logicalModel.isExpanded() && tapType == 0 && !expanded) {
            expandInverterFromLogical(view, motionEvent);
        } else if (layoutMode == LayoutMode.PHYSICAL && tapType == 2 && !((PanelGroupLayout)view).isLogical() && !expanded) {
            expandGroup(view, motionEvent);
        }
    }

    @Override
    public void onItemsSelected(List<View> subModules, int tapType) {
        // Only the first selected view is handled, so the list must not be empty.
        View view = subModules.get(0);
        handleTap(view, tapType);
    }

    /** END MAP VIEW CALLBACKS AND INTERFACE METHODS **/


    /** WEB REQUESTS  **/

    private void requestPhysicalLayout(String siteId, Long layoutIndex) {
        // Requests a zone's physical layout when hasPhysical is set, otherwise the site-wide one.
        // A successful response is used only if a logical model already exists; otherwise it falls
        // to the failure branch and reports onLayoutLoadFailed.
        FileLogger.logDebug("getPhysicalLayout");

        if (physicalLayoutCall != null) {
            physicalLayoutCall.cancel();
        }
        if(hasPhysical) {
            this.physicalLayoutCall = MainApiClient.getInstance().getLayoutJsonService().getPhysicalLayout(siteId, layoutIndex);
        }else {
            this.physicalLayoutCall = MainApiClient.getInstance().getLayoutJsonService().getPhysicalLayout(siteId);
        }
        physicalLayoutCall.enqueue(new Callback<PhysicalLayoutResponse>() {
            @Override
            public void onResponse(Call<PhysicalLayoutResponse> call, Response<PhysicalLayoutResponse> response) {
                if (response != null && response.isSuccessful() && logicalModel != null) {
                    PhysicalLayoutResponse responseObj = response.body();
                    if (responseObj != null) {
                        physicalModel = new PhysicalLayout(responseObj);
                        // The zone is recorded so the layout spinner can tell whether the physical
                        // map matches the logical zone.
                        physicalSiteId = layoutIndex;
                        if (TextUtils.isEmpty(siteIdText)) {
                            siteIdText = String.valueOf(physicalModel.getResponse().getSiteId());
                        }
                        // The physical model reuses the logical model's reporter energy, so both
                        // views show the same period without another request.
                        Map<Long, ComponentEnergy> energyMap = logicalModel.getReportersData();
                        if (energyMap != null) {
                            physicalModel.updateInverters(energyMap);
                            physicalModel.updateModules(energyMap);
                        }
                        // Draws the new model; the layout listener in drawPhysicalLayout reveals
                        // it once complete.
                        refreshLayout();
                        setLoadingVisible(false);
                    } else {
                        Log.e("TESTTTTT", "getPhysicalLayout -> response.body() null");
                        stateListener.onLayoutLoadFailed();
                        setLoadingVisible(false);
                    }
                } else {
                    setLoadingVisible(false);
                    // A 404 means the layout does not exist and is reported separately from other
                    // HTTP errors.
                    if (response.code() == 404) {
                        stateListener.onLayoutNotFound();
                        Log.e("TESTTTTT", "getPhysicalLayout -> unsuccessful 404 layout not found");
                    } else {
                        stateListener.onLayoutLoadFailed();
                        Log.e("TESTTTTT", "getPhysicalLayout -> unsuccessful");
                    }
                }
            }


            @Override
            public void onFailure(Call<PhysicalLayoutResponse> call, Throwable t) {
                Log.e("TESTTTTT", "getPhysicalLayout -> onFailure");
                // A cancelled call comes from a newer physical request and shows nothing, though
                // it is still logged.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    setLoadingVisible(false);
                    stateListener.onLayoutLoadFailed();
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_PHYSICAL_LAYOUT_ACTION)
                            .setLabel(t.getMessage()).build());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    mFirebaseAnalytics.logEvent("Error_Get_Physical_Layout", params);
                }
            }
        });
    }

    private void requestLogicalLayout(String siteId, long zoneId) {
        // Cancelling here also aborts any pending inverter or group expansion, since they share
        // this field.
        if (logicalLayoutCall != null) {
            logicalLayoutCall.cancel();
        }

        FileLogger.logDebug("getServerMap");
        // Any zone id other than -1 marks the site as having a physical layout, and selects the
        // zone-specific request variant.
        if(zoneId != -1L){
            hasPhysical = Boolean.TRUE;
        }
        EnergyTimeSpan appliedTimeSpan = LayoutManager.getInstance().getTimeSpan();
        if(hasPhysical) {
            logicalLayoutCall = MainApiClient.getInstance().getLayoutJsonService().getLogicalLayout(siteId, Long.valueOf(zoneId), null, appliedTimeSpan);
        }else{
            this.logicalLayoutCall = MainApiClient.getInstance().getLayoutJsonService().getLogicalLayout(siteId,null, appliedTimeSpan);
        }
        logicalLayoutCall.enqueue(new Callback<LogicalLayoutResponse>() {
            @Override
            public void onResponse(Call<LogicalLayoutResponse> call, Response<LogicalLayoutResponse> response) {
                if (response != null && response.isSuccessful()) {
                    FileLogger.logDebug("getServerMap on successful response");
                    LogicalLayoutResponse responseObj = response.body();
                    if (responseObj != null) {
                        // Replaces the model entirely, unlike the expansion paths, which merge
                        // into it.
                        logicalModel = new LayoutBuilder(responseObj);
                        siteIdText = String.valueOf(responseObj.getSiteId());
                        logicalSiteId = zoneId;
                        expanded = responseObj.isExpanded();
                        // This local copy shadows the field: a null value is reported to
                        // Crashlytics and treated as false, and the field itself is not changed.
                        Boolean hasPhysical = responseObj.getHasPhysical();
                        if (hasPhysical == null) {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Layout Exception: hasPhysical is null: "+ responseObj.toString()));
                            hasPhysical = Boolean.FALSE;
                        }
                        infoView.setDisplayFlags(expanded, hasPhysical);
                        // The model is updated before energy, totals and colors are applied to its
                        // components.
                        logicalModel.update();

                        applyEnergyMap(responseObj.getReportersData());
                        updateTotalEnergy();
                        applyColors();

                        // If a physical layout exists and the view is not in logical mode, the
                        // physical map is requested next and reuses this model's energy.
                        if (hasPhysical && layoutMode != LayoutMode.LOGICAL) {
                            physicalView.removeAllViewsInLayout();
                            requestPhysicalLayout(siteId, zoneId);
                        } else {
                            // A non-null spinner background serves as a one-time marker. The first
                            // logical-only load switches the spinner to logical and clears the
                            // background, so later loads skip this step.
                            if (!(layoutSpinner.getBackground() == null) && !hasPhysical) {
                                layoutSpinner.setSelection(1);
                                layoutSpinner.setBackground(null);
                            } else if (layoutMode == LayoutMode.LOGICAL) {
                                // Already in logical mode: the tree is drawn with the fit
                                // animation only if this zone has not been drawn yet.
                                if (!logicalView.isInitialized()) {
                                    if (!TextUtils.isEmpty(siteIdText)) {
                                        logicalView.removeAllViewsInLayout();
                                        logicalView.setMapCallbacks(SiteLayoutView.this);
                                        logicalView.setGestureCallbacks(SiteLayoutView.this);
                                        logicalView.setAdditionalInfoHandler(SiteLayoutView.this);
                                        logicalView.setInitialized(true);
                                        loadLogicalLayout(true);
                                    } else {
                                        Toast.makeText(AppContextHolder.getInstance().getContext(), "ERROR!!! NO physical layout!!! can't display logic layout", Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        }
                        // Runs on every successful body, including when the physical request is
                        // still pending.
                        showContent();
                    } else {
                        Log.e("TESTTTTT", "getLogicalLayout -> response.body() null");
                        stateListener.onLayoutLoadFailed();
                        setLoadingVisible(false);
                    }
                } else {
                    setLoadingVisible(false);
                    if (response.code() == 404) {
                        stateListener.onLayoutNotFound();
                        Log.e("TESTTTTT", "getLogicalLayout -> unsuccessful 404 layout not found");
                    } else {
                        stateListener.onLayoutLoadFailed();
                        Log.e("TESTTTTT", "getLogicalLayout -> unsuccessful");
                    }
                }
            }

            @Override
            public void onFailure(Call<LogicalLayoutResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    FileLogger.logDebug("getServerMap - getLogicalLayout -> onFailure");
                    t.printStackTrace();
                    setLoadingVisible(false);
                    stateListener.onLayoutLoadFailed();
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_LOGICAL_LAYOUT_ACTION)
                            .setLabel(t.getMessage()).build());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    mFirebaseAnalytics.logEvent("Error_Get_Logical_Layout", params);
                } else {
                    FileLogger.logDebug("getServerMap - getLogicalLayout -> canceled");
                }
            }
        });
    }

    /**
     * Offline, this only closes the info panel. Otherwise it expands the panel for the tap type
     * and fetches info for all the ids, but shows only the first id's measurements. For example, a
     * group with inverters [11, 12] shows 11.
     */
    private void requestLayoutInfo(List<Long> idList, int tapType) {
        if(UiUtils.checkNoInternet()){
            onActivated();
            return;
        }
        infoView.applyExpandedState(true, tapType);
        if (infoCall != null) {
            infoCall.cancel();
        }
        infoCall = MainApiClient.getInstance().getLayoutJsonService().getInfo(siteIdText, idList);
        infoCall.enqueue(new Callback<Map<Long, ComponentInfo>>() {
            @Override
            public void onResponse(Call<Map<Long, ComponentInfo>> call, Response<Map<Long, ComponentInfo>> response) {
                // Unsuccessful responses and empty maps leave the panel without measurements, with
                // no error shown.
                if (response.isSuccessful() && response.body() != null) {
                    Map<Long, ComponentInfo> infoMap = response.body();
                    if (infoMap != null && infoMap.size() > 0) {
                        infoView.setMeasurements(infoMap.get(idList.get(0)));
                    }
                }

            }

            @Override
            public void onFailure(Call<Map<Long, ComponentInfo>> call, Throwable t) {
                if (!call.isCanceled()) {
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_LAYOUT_INFO_ACTION)
                            .setLabel(t.getMessage()).build());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    mFirebaseAnalytics.logEvent("Error_Get_Layout_Info", params);

                    // When the network is gone, the panel closes instead of showing the generic
                    // error toast.
                    if (UiUtils.checkNoInternet()) {
                        onActivated();
                        return;
                    }
                    Log.e("TESTTTTT", "getInfo -> onFailure");
                    t.printStackTrace();
                    ToastHelper.getInstance().show(TranslationManager.getInstance().translate("API_Unknown_Error"), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Sends the span LayoutManager now holds, which is the new one. Success applies the energy and
     * logs the change under the previous span. An unsuccessful response with any code other than
     * 498 rolls the span and spinner back and sets the skip flag; a 498 keeps the new span. Every
     * response hides the loading overlay.
     */
    private void requestEnergyForPeriod(LayoutEnergyRequest request, EnergyTimeSpan previousTimeSpan) {
        // Cancels any pending energy request, including one started by an expand gesture.
        if (energyCall != null) {
            energyCall.cancel();
        }
        energyCall = MainApiClient.getInstance().getLayoutJsonService().getEnergy(siteIdText, LayoutManager.getInstance().getTimeSpan().toString(), request);
        energyCall.enqueue(new Callback<Map<Long, ComponentEnergy>>() {
            @Override
            public void onResponse(Call<Map<Long, ComponentEnergy>> call, Response<Map<Long, ComponentEnergy>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Map<Long, ComponentEnergy> energyMap = response.body();
                    applyEnergyMap(energyMap);
                    updateTotalEnergy();
                    long executionTime = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, CHANGE_PERIOD_ACTION)
                            .setLabel(previousTimeSpan.toString())
                            .setValue(executionTime).build());
                    Bundle params = new Bundle();
                    params.putString("action", previousTimeSpan.toString());
                    params.putString("value", String.valueOf(executionTime));
                    mFirebaseAnalytics.logEvent("Layout_Change_Period", params);
                } else if (response.code() != 498) {
                    expandGroupDirectly = true;
                    LayoutManager.getInstance().setTimeSpan(previousTimeSpan.ordinal());
                    periodSpinner.setSelection(previousTimeSpan.ordinal());
                }
                setLoadingVisible(false);
            }

            @Override
            public void onFailure(Call<Map<Long, ComponentEnergy>> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    setLoadingVisible(false);
                    // A transport failure rolls back like an HTTP error, and the flag makes the
                    // spinner callback this causes a no-op.
                    expandGroupDirectly = true;
                    LayoutManager.getInstance().setTimeSpan(previousTimeSpan.ordinal());
                    periodSpinner.setSelection(previousTimeSpan.ordinal());
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_LAYOUT_ENERGY_ACTION)
                            .setLabel(t.getMessage()).build());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    mFirebaseAnalytics.logEvent("Error_Get_Layout_Energy", params);
                }
            }
        });

    }

    /**
     * Requests energy for every id LayoutManager tracks plus the modules being expanded, so
     * existing nodes and the new ones share one period.
     */
    private void requestEnergyForTap(View view, List<PhysicalModule> modules, MotionEvent motionEvent) {
        List<Long> list = LayoutManager.getInstance().getComponentIds();
        for (PhysicalModule module : modules) {
            list.add(module.getId());
        }
        setLoadingVisible(true);
        LayoutEnergyRequest request = new LayoutEnergyRequest(list);
        energyCall = MainApiClient.getInstance().getLayoutJsonService().getEnergy(siteIdText, LayoutManager.getInstance().getTimeSpan().toString(), request);
        energyCall.enqueue(new Callback<Map<Long, ComponentEnergy>>() {
            @Override
            public void onResponse(Call<Map<Long, ComponentEnergy>> call, Response<Map<Long, ComponentEnergy>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Map<Long, ComponentEnergy> energyMap = response.body();
                    applyEnergyMap(energyMap);
                    updateTotalEnergy();
                    infoView.setExpandedState(false);
                    // The view becomes an expanded item only if it is Selectable. Inverter views
                    // also re-run the logical placement, because their module rows change width.
                    if (view instanceof Selectable) {
                        LayoutManager.getInstance().addItem((Selectable) view);
                        String action;
                        long executionTime = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
                        if (view instanceof InverterView) {
                            loadLogicalLayout(false);
                            action = EXPAND_INVERTER_ACTION;
                            Bundle params = new Bundle();
                            params.putString("action", motionEvent == null ? "Single Tap" : "Double Tap");
                            params.putString("value", String.valueOf(executionTime));
                            mFirebaseAnalytics.logEvent("Layout_Expand_Inverter", params);
                        } else {
                            action = EXPAND_GROUP_ACTION;
                            Bundle params = new Bundle();
                            params.putString("action", motionEvent == null ? "Single Tap" : "Double Tap");
                            params.putString("value", String.valueOf(executionTime));
                            mFirebaseAnalytics.logEvent("Layout_Expand_Group", params);

                        }
                        mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, action)
                                .setLabel(motionEvent != null ? "Double Tap" : "Single Tap")
                                .setValue(executionTime).build());
                    }
                }
                // Runs for every response, so unsuccessful ones also clear the overlay, but
                // without expanding.
                setLoadingVisible(false);
            }

            @Override
            public void onFailure(Call<Map<Long, ComponentEnergy>> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    setLoadingVisible(false);
                    mTracker.send(new HitBuilders.EventBuilder(ANALYTICS_CATEGORY, GET_LAYOUT_ENERGY_ACTION)
                            .setLabel(t.getMessage()).build());
                    Bundle params = new Bundle();
                    params.putString("info", t.getMessage());
                    mFirebaseAnalytics.logEvent("Error_Get_Layout_Energy", params);
                }
            }
        });
    }

    /**
     * Fetches the solar field when none was supplied or restored, and fills siteId and siteIdText
     * if they are missing. A site without a physical layout then loads its site-wide logical
     * layout with -1; one with a physical layout gets the zone spinner. A successful body without
     * a solar field changes nothing.
     */
    private void requestFieldOverview() {
        if (fieldOverviewCall != null) {
            fieldOverviewCall.cancel();
        }
        fieldOverviewCall = MainApiClient.getInstance().getSiteDataService().getFieldOverview(this.siteId);
        fieldOverviewCall.enqueue(new Callback<FieldOverviewResponse>() {
            @Override
            public void onResponse(Call<FieldOverviewResponse> call, Response<FieldOverviewResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    solarField = response.body().getSolarField();
                    if (solarField != null) {
                        if (siteId == null) {
                            siteId = solarField.getSiteId();
                        }
                        if (TextUtils.isEmpty(siteIdText)) {
                            siteIdText = String.valueOf(siteId);
                        }
                        if (!hasPhysical) {
                            logicalSiteId = -1L;
                            requestLogicalLayout(siteIdText, logicalSiteId);
                        } else {
                            setupZoneSpinner();
                            setLoadingVisible(false);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Log.e("LayoutFragment", "getSiteById unsuccessfull");
                    setLoadingVisible(false);
                    stateListener.onSiteLoadFailed();
                }
            }

            @Override
            public void onFailure(Call<FieldOverviewResponse> call, Throwable t) {
                Log.e("LayoutFragment", "getSiteById failure");
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    setLoadingVisible(false);
                    stateListener.onSiteLoadFailed();
                }
            }
        });
    }

    /** END WEB REQUESTS  **/


    private ZoomableMapView getLayoutView(){
        // Before the first layout spinner selection, layoutMode is null and this returns the
        // logical view.
        return ((layoutMode == LayoutMode.PHYSICAL) ? physicalView : logicalView);
    }

    /**
     * -1 marks an unplaced coordinate, which defaults to 11 dp for x and 76 dp for y. The possibly
     * defaulted x is always written back to the rectangle, and y only when it was -1. The
     * builder's latitude flag is true for latitude >= 0.
     */
    private void drawGroup(PhysicalGroup group, double x, double y, boolean showContent, int moduleCount, ZoomableMapView view) {
        double itemWidth = UiUtils.dpToPx(11.0F, AppContextHolder.getInstance().getContext());
        double itemHeight = UiUtils.dpToPx(76.0F, AppContextHolder.getInstance().getContext());


        if (x == -1) {
            x = itemWidth;
        }
        group.getRectangle().setX(x);
        if (y == -1) {
            group.getRectangle().setY(itemHeight);
            y = itemHeight;
        }
        GridGroupBuilder builder = new GridGroupBuilder(getContext(), x, y, view, group, solarField.getLocation().getLatitude() >= 0, moduleCount, logicalModel.isExpanded());
        builder.setAnimated(showContent);
        builder.build();
    }

    /**
     * Only ids that LayoutManager knows receive energy; others are ignored. Both views are laid
     * out again only if at least one matched. For example, a map for ids 5 and 9 where only 5 is
     * known updates one component and relayouts.
     */
    private void applyEnergyMap(Map<Long, ComponentEnergy> energyMap) {
        if (energyMap != null) {
            boolean updated = false;
            for (Map.Entry<Long, ComponentEnergy> entry : energyMap.entrySet()) {
                BaseComponent component = LayoutManager.getInstance().getComponent(entry.getKey());
                if (component != null) {
                    updated = true;
                    component.setComponentEnergy(entry.getValue());
                }
            }
            if (updated) {
                physicalView.layoutChildren();
                logicalView.layoutChildren();
            }
        }
    }

    // Assigns the model's colors to the inverters in turn
    private void applyColors() {
        // Colors wrap around with modulo. Inverters without a component are skipped and do not
        // advance the index. For example, 3 colors over 5 inverters give color indexes 0, 1, 2, 0,
        // 1.
        Collection<PhysicalInverter> inverters = logicalModel.getInverters();
        if (inverters != null) {
            List<String> colors = logicalModel.getHierarchyColors();
            int index = 0;
            for (PhysicalInverter inverter : inverters) {
                if (inverter.getComponent() != null) {
                    inverter.getComponent().setColor(colors.get(index % colors.size()));
                    index++;
                }
            }
        }
    }

    /**
     * Must run before onLayoutShown. Setting the listener also enables setLoadingVisible, which
     * stays a no-op while the listener is null.
     */
    public void setupSite(Long siteId, SolarField site, LayoutStateListener listener, Boolean hasPhysical, Zone[] zones, Uri pngMap) {
        this.siteId = siteId;
        this.siteIdText = String.valueOf(siteId);
        this.solarField = site;
        this.hasPhysical = hasPhysical;
        this.zones = zones;
        this.stateListener = listener;
    }

    /**
     * Rebuilds all spinner lists with the current translations and restores their selections from
     * layoutMode and the LayoutManager span. It also clears the shared UiUtils.decimalFormat
     * before laying out the current map and relabeling the info panel.
     */
    public void refreshAdapters() {
        setupLayoutAdapter();
        layoutSpinner.setSelection((layoutMode == LayoutMode.PHYSICAL) ? 0 : 1);
        setupPeriodAdapter();
        periodSpinner.setSelection(LayoutManager.getInstance().getTimeSpan().ordinal());
        if (zones != null) {
            setupZoneAdapter();
        }
        UiUtils.decimalFormat = null;
        getLayoutView().layoutChildren();
        if (infoView != null) {
            infoView.applyLabels();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can resize the content frame, so the overlay cap is measured
        // again.
        observeLayoutSize();
    }

    /**
     * Waits for the first layout pass with a non-zero content height, handles it once, then keeps
     * the map inside its bounds.
     */
    private void observeLayoutSize() {
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentFrame != null && contentFrame.getHeight() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        contentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // For example, a 1200 px frame with a 48 px marginLarge caps the info panel at
                    // 1152.
                    maxOverlayHeight = (int) (contentFrame.getHeight() - getResources().getDimension(DimenIds.marginLarge));
                    infoView.setMaxHeight(maxOverlayHeight);

                    getLayoutView().constrainToBounds();
                }
            }
        });
    }


    /** EDIT MODULES / INVERTERS **/

    private void layoutInverter(PhysicalInverter inverter, LayoutMeasure nodeMeasure, Integer pGX) {
        // Lays out one inverter. Its module children are placed in a row using a separate
        // LayoutMeasure, the inverter is centered over the visible part of that row, and startingX
        // advances past it. Inverters without a component are skipped completely.
        LogicalGroupComponent model = inverter.getComponent();
        if (model != null) {
            nodeMeasure.count++;
            nodeMeasure.childCount = model.getNumChildren();
            nodeMeasure.visibleCount = 0;
            nodeMeasure.rowSize = 90;
            nodeMeasure.itemWidth = 76;

            // Under a meter, only the first inverter starts at the meter's startingX; later ones
            // continue from this measure's own advanced startingX.
            if (pGX != null && nodeMeasure.count == 1) {
                nodeMeasure.startingX = pGX;
                Log.d("TESTT", "drawInverter count: " + nodeMeasure.count + " startingX=parentStartingX=" + nodeMeasure.startingX);
            }

            int inverterOrder = (int) model.getRelativeOrder();

            LayoutMeasure moduleMeasure = new LayoutMeasure();
            moduleMeasure.itemWidth = 90;
            // The module row starts at this inverter's slot, and its y depends on whether a meter
            // row sits above.
            moduleMeasure.currentX = nodeMeasure.startingX;
            moduleMeasure.y = (int) ((logicalModel.getMeterCount() > 0) ? LogicalLayoutView.thirdRowOffset : LogicalLayoutView.rowHeightWithGap);
            List<LogicalGroup> modules = model.getChildren();
            if (modules != null) {
                for (LogicalGroup module : modules) {
                    layoutModule(module, moduleMeasure);

                    if (module.isVisible()) {
                        nodeMeasure.visibleCount++;
                    }
                }
                nodeMeasure.moduleCount += modules.size();
            }
            nodeMeasure.innerStart = moduleMeasure.startX;
            nodeMeasure.innerEnd = moduleMeasure.endX;

            // Row length counts visible modules only: 90 each plus 80 between. For example, 3
            // visible modules give 270 + 160 = 430, and the inverter goes at startingX + 215 - 38.
            int rowLength = nodeMeasure.rowSize * nodeMeasure.visibleCount + Math.max(nodeMeasure.visibleCount - 1, 0) * 80;
            if (nodeMeasure.visibleCount > 0) {
                nodeMeasure.currentX = nodeMeasure.startingX + rowLength / 2 - 38;
            } else {
                nodeMeasure.currentX = nodeMeasure.startingX;
            }
            nodeMeasure.y = (int) ((logicalModel.getMeterCount() > 0) ? LogicalLayoutView.secondRowOffset : LogicalLayoutView.rowHeight);

            // The first inverter fixes startX and firstCenter, while every inverter moves endX and
            // lastCenter, so after the loop the two span the first to the last inverter.
            if (nodeMeasure.count == 1) {
                nodeMeasure.startX = nodeMeasure.currentX;
                nodeMeasure.firstCenter = nodeMeasure.startX + 38;
            }
            nodeMeasure.endX = nodeMeasure.currentX;
            nodeMeasure.lastCenter = nodeMeasure.endX + 38;

            // Measured from the first to the last module position, which includes invisible
            // modules, since layoutModule advances for every module.
            int rowWidth = moduleMeasure.endX - moduleMeasure.startX;
            float leftOffset = LogicalLayoutView.leftOffsetWithGap / 2.0F;
            float leftOffsetW = LogicalLayoutView.leftOffset / 2.0F;

            InverterView uvInv = inverter.getReporter();
            if (uvInv != null) {
                uvInv.setX(nodeMeasure.currentX);
                uvInv.setChildLayout(rowWidth / 2.0F, nodeMeasure.visibleCount, model.getNumChildren(), leftOffset, leftOffsetW, inverterOrder, logicalModel.isExpanded());
            } else {
                drawLogicalInverter(inverter, inverterOrder, nodeMeasure.currentX, nodeMeasure.y, logicalView, rowWidth / 2.0F, leftOffset, leftOffsetW, nodeMeasure.visibleCount, model.getNumChildren(), false, logicalModel.isExpanded());
            }

            // Advances to the next slot: 76 + 80 = 156 when no module is visible, otherwise
            // rowLength + 80, for example 430 + 80 = 510.
            if (nodeMeasure.visibleCount == 0) {
                nodeMeasure.startingX += (nodeMeasure.itemWidth + 80);
            } else {
                nodeMeasure.startingX += (rowLength + 80);
            }
        }
    }

    /**
     * Lays out one production meter. A nested inverter pass runs from the meter's startingX, the
     * meter is centered over the result in the middle row, and startingX advances by the span it
     * used.
     */
    private void layoutGroup(MeterComponent node, LayoutMeasure nodeMeasure) {
        float leftOffset = LogicalLayoutView.thirdRowInset / 2.0F;
        float middlePosY = LogicalLayoutView.middleOffset;
        int rowLength = 0;
        nodeMeasure.count++;
        // childCount takes the node's level, and that value is passed on to the view as its child
        // count.
        nodeMeasure.childCount = node.getLevel();
        nodeMeasure.rowSize = 76;
        nodeMeasure.itemWidth = 76;

        int nodeOrder = (int) node.getRelativeOrder();

        LayoutMeasure inverterMeasure = new LayoutMeasure();
        List<PhysicalInverter> inverters = node.getInverters();
        if (inverters != null) {
            int innerStart = -1;
            int innerEnd = -1;
            for (PhysicalInverter inverter : inverters) {
                layoutInverter(inverter, inverterMeasure, nodeMeasure.startingX);
                // innerStart is taken from the first inverter's module row and innerEnd from the
                // last, which gives the full module extent under this meter.
                if (innerStart == -1) {
                    innerStart = inverterMeasure.innerStart;
                }
                innerEnd = inverterMeasure.innerEnd;
            }
            // Counts every inverter, visible or not.
            nodeMeasure.visibleCount = inverters.size();

            if (innerEnd >= 0 && innerStart >= 0) {
                // Row length is the wider of two spans: the module extent plus 90, or the inverter
                // span plus its item width. For example, modules from 0 to 800 give 890, and
                // inverters at 177 and 687 give 586, so 890 wins.
                rowLength = Math.max(innerEnd - innerStart + 90, inverterMeasure.endX - inverterMeasure.startX + inverterMeasure.itemWidth);
            } else {
                rowLength = 0;
            }
        }
        // The meter's row length follows the row length of its nested inverters
        int maxRowLength = inverterMeasure.endX - inverterMeasure.startX + inverterMeasure.itemWidth;
        nodeMeasure.moduleCount += inverterMeasure.moduleCount;
        if (nodeMeasure.visibleCount > 0 && rowLength > 0) {
            // Never placed left of 0. For example, inverters starting at 177 with a 586-wide span
            // give 177 + 293 - 38 = 432.
            nodeMeasure.currentX = Math.max(inverterMeasure.startX + maxRowLength / 2 - 38, 0);
        } else {
            nodeMeasure.currentX = nodeMeasure.startingX;
        }
        nodeMeasure.y = (int) middlePosY;

        if (nodeMeasure.count == 1) {
            nodeMeasure.startX = nodeMeasure.currentX;
            nodeMeasure.firstCenter = nodeMeasure.startX + 38;
        }
        nodeMeasure.endX = nodeMeasure.currentX;
        nodeMeasure.lastCenter = nodeMeasure.endX + 38;

        int rowWidth = inverterMeasure.endX - inverterMeasure.startX;

        ProductionMeterView view = node.getBoundNode();
        if (view != null) {
            view.setX(nodeMeasure.currentX);
            view.setLineGeometry(rowWidth / 2.0F, nodeMeasure.visibleCount, nodeMeasure.childCount, leftOffset, leftOffset, nodeOrder);
        } else {
            drawLogicalGroupNode(node, nodeOrder, nodeMeasure.currentX, middlePosY, logicalView, rowWidth / 2.0F, leftOffset, leftOffset, nodeMeasure.visibleCount, nodeMeasure.childCount);
        }

        // A meter whose row length stayed 0 takes a fixed 76 + 80 slot.
        if (rowLength == 0) {
            nodeMeasure.startingX += (nodeMeasure.itemWidth + 80);
        } else {
            nodeMeasure.startingX += (rowLength + 80);
        }
    }

    private void layoutModule(LogicalGroup module, LayoutMeasure nodeMeasure) {
        // Places each module at currentX and then moves on by itemWidth + 80, whether or not the
        // module is visible. For example, with a width of 90, modules land at 0, 170 and 340.
        nodeMeasure.count++;

        PanelGroupLayout view = module.getPanelLayout();
        if (view != null) {
            view.setPositionAndExpand(nodeMeasure.currentX, module.isVisible());
        } else {
            drawLogicalOptimizer(module, nodeMeasure.currentX, nodeMeasure.y, logicalView, (int) module.getRelativeOrder(), module.getId());
        }

        if (nodeMeasure.count == 1) {
            nodeMeasure.startX = nodeMeasure.currentX;
        }
        nodeMeasure.endX = nodeMeasure.currentX;
        nodeMeasure.currentX = nodeMeasure.endX + nodeMeasure.itemWidth + 80;
    }

    /** END EDIT MODULES / INVERTERS **/


    /** DRAW ELEMENTS **/

    private void setSpinnersState(boolean enabled) {
        layoutSpinner.setEnabled(enabled);
        periodSpinner.setEnabled(enabled);
        periodContainer.setClickable(enabled);
        layoutSpinnerContainer.setClickable(enabled);
        layoutSpinner.setAlpha(enabled ? 1.0F : 0.5F);
        periodSpinner.setAlpha(!enabled ? 0.5F : 1.0F);
    }

    private void drawPhysicalInverter(PhysicalInverter inv, double x, double y, ZoomableMapView view) {
        double itemWidth = UiUtils.dpToPx(9.0F, AppContextHolder.getInstance().getContext());
        double itemHeight = UiUtils.dpToPx(8.0F, AppContextHolder.getInstance().getContext());
        // -1 coordinates default to 9 dp by 8 dp in the rectangle, but the builder is given x and
        // y as passed. Its latitude flag is true only for latitude > 0.
        double rectX = x != -1 ? x : itemWidth;
        inv.getRectangle().setX(rectX);
        if (y == -1) {
            inv.getRectangle().setY(itemHeight);
        }
        SingleModuleBuilder builder = new SingleModuleBuilder(getContext(), x, y, view, inv, solarField.getLocation().getLatitude() > 0);
        builder.build();
    }

    private void drawLogicalOptimizer(LogicalGroup component, float x, float y, LogicalLayoutView view, int order, long id) {
        long initAction = component.getRelativeOrder();
        // A null optimizer list counts as 0. The relative order is passed to the builder both as
        // the int order and as the long initAction.
        int size = (component.getOptimizers() != null ? component.getOptimizers().size() : 0);
        ListGroupBuilder builder = new ListGroupBuilder(getContext(), x, y, view, component, size, order, id, initAction, logicalModel.isExpanded());
        builder.setHighlighted(false);
        builder.build();
    }

    private void drawLogicalInverter(PhysicalInverter inv, int order, double x, double y, ZoomableMapView view, float
                                     chW, float leftOffset, float leftOffsetPX, int rowSize, int numOfChildren, boolean rootInverter, boolean isExpanded) {
        // Same -1 defaulting as drawPhysicalInverter; rootInverter selects the centered top node
        // built in loadLogicalLayout.
        double itemWidth = UiUtils.dpToPx(9.0F, AppContextHolder.getInstance().getContext());
        double itemHeight = UiUtils.dpToPx(8.0F, AppContextHolder.getInstance().getContext());

        double rectX = x != -1 ? x : itemWidth;
        inv.getRectangle().setX(rectX);
        if (y == -1) {
            inv.getRectangle().setY(itemHeight);
        }
        SingleModuleBuilder builder = new SingleModuleBuilder(getContext(), x, y, view, inv, order, chW, leftOffset, leftOffsetPX, rowSize, numOfChildren, rootInverter, isExpanded);
        builder.build();
    }

    private void drawLogicalGroupNode(MeterComponent node, int order, double x, double y, ZoomableMapView view, float
                                      chW, float leftOffset, float leftOffsetPX, int rowSize, int numOfChildren) {
        // Same -1 defaulting for a meter node, drawn through ProductionMeterBuilder.
        double itemWidth = UiUtils.dpToPx(9.0F, AppContextHolder.getInstance().getContext());
        double itemHeight = UiUtils.dpToPx(8.0F, AppContextHolder.getInstance().getContext());

        double rectX = x != -1 ? x : itemWidth;
        node.getRectangle().setX(rectX);
        if (y == -1) {
            node.getRectangle().setY(itemHeight);
        }

        ProductionMeterBuilder builder = new ProductionMeterBuilder(getContext(), x, y, view, node, order, chW, leftOffset, leftOffsetPX, rowSize, numOfChildren);
        builder.build();
    }

    /** END DRAW ELEMENTS **/

    /** LAYOUT STATE **/
    public void restoreState(Bundle savedInstanceState) {
        // Restores the solar field written by saveState and fills any missing site ids from it.
        // With a field restored, onLayoutShown skips the field overview request, but no layout is
        // reloaded here.
        if (savedInstanceState.containsKey("solar_field")) {
            solarField = (SolarField) savedInstanceState.getParcelable("solar_field");
            if (solarField != null) {
                if (siteId == null) {
                    siteId = solarField.getSiteId();
                }
                if (TextUtils.isEmpty(siteIdText)) {
                    siteIdText = String.valueOf(siteId);
                }
            }
        }
    }

    public void saveState(Bundle savedInstanceState) {
        // Only the solar field is kept; models, selection and period are rebuilt by the next load.
        if (solarField != null) {
            savedInstanceState.putParcelable("solar_field", solarField);
        }
    }

    public void refreshLayout() {
        // Resets spacing and padding to the 250 dp baseline before drawing, because the previous
        // fit left measured values there. It draws only when both the physical model and the solar
        // field exist.
        LayoutManager.getInstance().setSpacing((int) UiUtils.dpToPx(250.0F, AppContextHolder.getInstance().getContext()));
        LayoutManager.getInstance().setPadding((int) UiUtils.dpToPx(250.0F, AppContextHolder.getInstance().getContext()));
        if (physicalModel != null && solarField != null) {
            drawPhysicalLayout();
        }
    }

    /** END LAYOUT STATE **/

    /** FRAGMENT EVENTS **/

    public void onLayoutShown() {
        // Loads in one of three ways. Without a solar field it requests the overview. With a field
        // but no model loaded it either requests the site-wide logical layout or shows the site
        // image and zone spinner. With models already loaded it only refreshes state.
        if (solarField == null) {
            requestFieldOverview();
        } else if (physicalModel == null && logicalModel == null) {
            LayoutManager.getInstance().reset();
            // Without a physical layout there are no zones to pick, so the spinner is hidden and
            // the site-wide layout, id -1, is loaded.
            if (!hasPhysical) {
                zoneSpinner.setVisibility(View.GONE);
                logicalSiteId = -1L;
                requestLogicalLayout(siteIdText, logicalSiteId);
            } else {
                // These spinners stay disabled until a zone is chosen, at which point
                // setSpinnersState enables them.
                layoutSpinner.setEnabled(false);
                periodSpinner.setEnabled(false);
                if (solarField.getImageName() != null) {
                    String photo = solarField.getImageName();
                    String url = photo;
                    // Returns before setting up the zone spinner and the size observer.
                    if (getContext() == null) {
                        return;
                    }
                    try {
                        // The URL is formatted from a string resource with the base URL, site id,
                        // encoded image name and a size query that doubles the view height. For a
                        // 400 by 300 view the query asks for maxWidth=400 and maxHeight=600. UTF-8
                        // is always supported by the platform, so the catch keeps the unencoded
                        // name only in theory.
                        url = String.format(getContext().getString(StringIds.textId), MainApiClient.getInstance().baseUrl, solarField.getSiteId(), URLEncoder.encode(photo, "UTF-8") + "?maxWidth=" + getWidth() + "&maxHeight=" + getHeight() * 2);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    MainApiClient.getPicasso().load(url).into(siteImage);
                }
                setupZoneSpinner();
                setLoadingVisible(false);
                emptyView.setVisibility(View.GONE);
            }
        }

        // Runs on every path that gets this far: re-measures the overlay cap, closes the info
        // panel, and applies the draw flags for the current visibility.
        observeLayoutSize();
        onActivated();
        setWillNotDrawRecursive(getLayoutView(), visibleToUser);
    }

    public void onLayoutHidden() {
        // On invisible, deselect
        LayoutManager.getInstance().selectView(null, -1);
        // Closes the info panel and, if visibleToUser was cleared beforehand, stops the panel
        // groups from drawing.
        onActivated();
        setWillNotDrawRecursive(getLayoutView(), visibleToUser);
    }

    private void setLoadingVisible(boolean shown) {
        // Stays a no-op until both the views are inflated and setupSite has supplied a listener.
        if (progressLayout != null && stateListener != null) {
            progressLayout.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    /**
     * Walks the whole view tree and sets willNotDraw = !visibleToUser on every PanelGroupLayout,
     * including the root if it is one, so hidden panels skip their own drawing.
     */
    private void setWillNotDrawRecursive(ViewGroup view, boolean visibleToUser) {
        if (view == null) {
            return;
        }
        if (view instanceof PanelGroupLayout) {
            view.setWillNotDraw(!visibleToUser);
        }
        if (view.getChildCount() > 0) {
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                if(child != null){
                    if(child instanceof ViewGroup) {
                        setWillNotDrawRecursive((ViewGroup) child, visibleToUser);
                    } else if (child instanceof PanelGroupLayout) {
                        child.setWillNotDraw(!visibleToUser);
                    }
                }

            }
        }
    }
    public void setBottomMargin(int bottomMargin) {
        // The margin applied is the default minus the given value. For example, a 24 px default
        // with 10 gives 14. Repeating the last value changes nothing.
        if (lastBottomMargin != bottomMargin) {
            lastBottomMargin = bottomMargin;
            float newBottomMargin = defaultBottomMargin - bottomMargin;
            LayoutParams params = (LayoutParams) contentFrame.getLayoutParams();
            params.setMargins(0, 0, 0, (int) newBottomMargin);
            contentFrame.setLayoutParams(params);
        }
    }

    public void reselectPeriod() {
        if (periodSpinner != null) {
            // Selects the current position again, leaving the period unchanged.
            periodSpinner.setSelection(periodSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onActivated() {
        if (infoView != null) {
            // Any interaction that closes the panel goes through here.
            infoView.hideDetails(false);
        }
    }

    @Override
    public void onDeactivated() {
        // Restores the map height recorded after the last fit; before any fit it is 0 and nothing
        // is restored.
        if(getLayoutView().getOriginalMapHeight() > 0) {
            getLayoutView().updateMapHeight(getLayoutView().getOriginalMapHeight());
        }
    }

    /**
     * Sums meter energy when meters exist, and otherwise sums each inverter component's energy,
     * converting every value to base units first. The total is converted back to a display unit
     * and value pair and shown on the root inverter with the site name. Components without energy
     * add nothing.
     */
    private void updateTotalEnergy() {
        float total = 0;
        if(logicalModel.getMeters() == null || logicalModel.getMeters().isEmpty()){
            // No production meters: sum up the inverters
            if(logicalModel.getInverters() != null && !logicalModel.getInverters().isEmpty()){
                Collection<PhysicalInverter> inverters = logicalModel.getInverters();
                if(inverters != null) {
                    for (PhysicalInverter inverter : inverters) {
                        BaseComponent comp = inverter.getComponent();
                        if (comp != null && comp.getComponentEnergy() != null) {
                            total += OptimizerStore.toBaseUnits(comp.getComponentEnergy().getUnits(), comp.getComponentEnergy().getEnergy());
                        }
                    }
                }
            }
        } else {
            Collection<MeterComponent> meters = logicalModel.getMeters();
            if (meters != null) {
                for (MeterComponent meter : meters) {
                    BaseComponent comp = meter;
                    if (comp != null && comp.getComponentEnergy() != null) {
                        total += OptimizerStore.toBaseUnits(comp.getComponentEnergy().getUnits(), comp.getComponentEnergy().getEnergy());
                    }
                }
            }
        }
        // pair.first is read as the unit string and pair.second as the Float value.
        Pair pair = OptimizerStore.toDisplayUnits(total);
        logicalModel.setDefaultInverterEnergy((String) pair.first, (Float) pair.second, solarField.getName());
    }

    public void setVisibleToUser(boolean visibleToUser) {
        // Takes effect on the next onLayoutShown or onLayoutHidden call.
        this.visibleToUser = visibleToUser;
    }

    /** END FRAGMENT EVENTS **/
}
