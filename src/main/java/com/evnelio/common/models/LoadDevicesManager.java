/*
 * Keeps one shared, lazily created instance that fetches a site's load devices and EV chargers
 * asynchronously and caches billing data passed in by callers. init starts the request, and its
 * callback rebuilds the reporter-id-to-name map, recomputes the scenario flag and then notifies
 * the OnInitFinished listener. The billing maps are filled only through initBillingProviders and
 * initBillingAccounts, and clearAll resets every cached value. Package-name checks limit scenarios
 * and billing options to the com.evnelio.homeowner package.
 */
package com.evnelio.common.models;

import com.evnelio.common.models.selreRo.SelreRo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import core.AppContextHolder;

import api.HomeAutomationApiClient;

public class LoadDevicesManager {

    //region Member Variables
    private Map<Long, String> namesMap = new HashMap<Long, String>();
    /**
     * Raw flag from the last successful load. Callers read it through isScenariosSupported, which
     * also checks the package name.
     */
    private boolean isScenariosSupported;
    /**
     * Keyed by provider UUID and kept in insertion order. It is null until initBillingProviders
     * runs and again after clearAll.
     */
    private LinkedHashMap<String, BillingProvider> billingProvidersMap;
    /**
     * Keyed by site billing account UUID and kept in insertion order. It is null until
     * initBillingAccounts runs and again after clearAll.
     */
    private LinkedHashMap<String, BillingAccount> billingAccountsMap;
    private static LoadDevicesManager instance;
    //endregion

    //region Getters and Setters
    public BillingAccount getBillingAccountByUuid(String uuid) {
        // Returns null both before the accounts are loaded and for an unknown UUID.
        return billingAccountsMap != null ? billingAccountsMap.get(uuid) : null;
    }

    public List<BillingAccount> getBillingAccounts() {
        // Always returns a fresh list in insertion order, empty when nothing is loaded, so callers
        // may modify it without touching the map.
        return billingAccountsMap != null ? new ArrayList<>(billingAccountsMap.values()) : new ArrayList<BillingAccount>();
    }

    public BillingProvider getBillingProviderByUuid(String uuid) {
        return billingProvidersMap != null ? billingProvidersMap.get(uuid) : null;
    }

    public List<BillingProvider> getBillingProviders() {
        // Like getBillingAccounts, this never returns null. It is empty before
        // initBillingProviders or after clearAll.
        return billingProvidersMap != null ? new ArrayList<>(billingProvidersMap.values()) : new ArrayList<BillingProvider>();
    }

    public String getDeviceNameById(long reporterId) {
        // An unknown id or an empty map yields "" rather than null. For example, id 42 before any
        // load returns "".
        if(namesMap != null && !namesMap.isEmpty() && namesMap.containsKey(reporterId))
            return namesMap.get(reporterId);
        return "";
    }

    public boolean isScenariosSupported() {
        // True only when a loaded load device or EV charger reported scenario support and the app
        // package is com.evnelio.homeowner, ignoring case.
        return isScenariosSupported && AppContextHolder.getInstance().getContext().getPackageName().equalsIgnoreCase("com.evnelio.homeowner");
    }
    //endregion



    //region Functions
    private void getLoadDevices(long siteId, final OnInitFinished onInitFinished){
        // The site id comes from init. The second argument is passed as 0L unchanged.
        Call<LoadDeviceResponse> call = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, 0L);
        call.enqueue(new Callback<LoadDeviceResponse>() {
            @Override
            public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
                // A non-2xx status or an empty body leaves the names map and the scenario flag as
                // they were from the last good load.
                if (response.isSuccessful() && response.body() != null) {
                    // Empty defaults let a body with missing device lists clear the names map
                    // instead of failing.
                    List<LoadControlElement> loadElements = new ArrayList<LoadControlElement>() ;
                    List<SelreRo> evElements = new ArrayList<SelreRo>();
                    if(response.body().getDevices() != null)
                        loadElements = response.body().getDevices();
                    if(response.body().getDevicesByType() != null && response.body().getDevicesByType().getSelreRoDevices() != null)
                        evElements = response.body().getDevicesByType().getSelreRoDevices();
                    updateNamesMap(loadElements, evElements);
                    // The flag is reset before the scan so that a true value from an earlier site
                    // does not carry over.
                    isScenariosSupported = false;
                    for (LoadControlElement element : loadElements) {
                        if(element.isScenarioSupported()){
                            isScenariosSupported = true;
                            break;
                        }
                    }
                    // EV chargers are checked only when no load device reported support. The first
                    // match ends each loop.
                    if(!isScenariosSupported) {
                        for (SelreRo evElement : evElements) {
                            if(evElement.isScenarioSupported()) {
                                isScenariosSupported = true;
                                break;
                            }
                        }
                    }
                }
                // Runs for any HTTP response. onFailure also calls the listener on a transport
                // failure.
                if (onInitFinished != null) {
                    onInitFinished.onFinishInit();
                }
            }
            @Override
            public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
                if (onInitFinished != null) {
                    onInitFinished.onFinishInit();
                }
            }
        });
    }

    /**
     * Entries from the second list are put last, so a SelreRo with the same reporter id as a load
     * element replaces that element's name.
     */
    private void updateNamesMap(List<LoadControlElement> elements, List<SelreRo> selreRoElements) {
        // Clearing first drops the names of devices missing from the latest response.
        namesMap.clear();
        for (LoadControlElement loadControlElement : elements) {
            namesMap.put(loadControlElement.getReporterId(), loadControlElement.getDeviceName());
        }
        for (SelreRo selreRoElement : selreRoElements) {
            namesMap.put(selreRoElement.getReporterId(), selreRoElement.getName());
        }
    }
    //endregion



    //region Billing
    public void initBillingProviders(List<BillingProvider> list) {
        // Builds a new map and assigns it only when complete, so the previous map stays in use
        // until then. The list must not be null. For a duplicate UUID, the later provider replaces
        // the value but keeps the first one's position.
        LinkedHashMap<String, BillingProvider> providersMap;
        providersMap = new LinkedHashMap<>();
        for (BillingProvider provider : list) {
            providersMap.put(provider.getUuid(), provider);
        }
        billingProvidersMap = providersMap;
    }

    /**
     * Same build-then-assign pattern as initBillingProviders, keyed by getSiteBillingAccountUUID.
     * The list must not be null.
     */
    public void initBillingAccounts(List<BillingAccount> list) {
        LinkedHashMap<String, BillingAccount> accountsMap;
        accountsMap = new LinkedHashMap<>();
        for (BillingAccount account : list) {
            accountsMap.put(account.getSiteBillingAccountUUID(), account);
        }
        billingAccountsMap = accountsMap;
    }
    //endregion

    public void init(long involveSiteId, OnInitFinished onInitFinished) {
        // Returns at once. Results arrive later through the listener, which is called on success,
        // on an HTTP error and on a transport failure.
        getLoadDevices(involveSiteId, onInitFinished);
    }

    //region Static Functions
    public synchronized static LoadDevicesManager getInstance() {
        if ( instance == null) {
            instance = new LoadDevicesManager();
        }
        return instance;
    }
    //endregion

    public void clearAll() {
        // Leaves the scenario flag false and the billing getters returning empty lists or null
        // until the next init or init call for billing.
        namesMap = new HashMap<>();
        isScenariosSupported = false;
        billingAccountsMap = null;
        billingProvidersMap = null;
    }
    //region Interfaces
    public interface OnInitFinished{
        void onFinishInit();
    }
    //endregion

    private boolean isBillingSupported() {
        // Uses a case-sensitive comparison, unlike isScenariosSupported, which ignores case.
        return AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
    }

    public boolean shouldShowBillingOptions() {
        // True only for the com.evnelio.homeowner package once initBillingProviders has received
        // at least one provider.
        return isBillingSupported() && getInstance().getBillingProviders() != null
                && !getInstance().getBillingProviders().isEmpty();
    }
}
