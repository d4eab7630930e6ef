/*
 * Singleton cache of billing providers keyed by UUID in arrival order, plus a lookup from site
 * billing account id to account name.
 */
package app.state;

import com.evnelio.common.models.BillingAccount;
import com.evnelio.common.models.BillingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingProviderCache {

    private static BillingProviderCache instance;

    private LinkedHashMap<String, BillingProvider> providersByUuid;
    private Map<Long, String> accountNamesById;

    public BillingProviderCache() {
        accountNamesById = new HashMap<>();
    }

    public static synchronized BillingProviderCache getInstance() {
        if (instance == null) {
            instance = new BillingProviderCache();
        }
        return instance;
    }

    /**
     * Returns a new list on each call, so changing it leaves the cache untouched; the list is
     * empty until setProviders runs.
     */
    public List<BillingProvider> getProviders() {
        if (providersByUuid != null) {
            return new ArrayList<>(providersByUuid.values());
        }
        return new ArrayList<>();
    }

    /**
     * Gives an empty string when the id has no entry.
     */
    public String getAccountName(long siteBillingAccountId) {
        if (accountNamesById == null || accountNamesById.isEmpty() || !accountNamesById.containsKey(siteBillingAccountId)) {
            return "";
        }
        return accountNamesById.get(siteBillingAccountId);
    }

    public void indexAccounts(List<BillingAccount> accounts) {
        LinkedHashMap accountsByUuid = new LinkedHashMap<>();
        for (BillingAccount account : accounts) {
            accountsByUuid.put(account.getSiteBillingAccountUUID(), account);
        }
    }

    /**
     * The map is built completely before it replaces the field. A repeated UUID keeps its first
     * position but takes the later provider.
     */
    public void setProviders(List<BillingProvider> providers) {
        LinkedHashMap<String, BillingProvider> map = new LinkedHashMap<>();
        for (BillingProvider provider : providers) {
            map.put(provider.getUuid(), provider);
        }
        providersByUuid = map;
    }
}
