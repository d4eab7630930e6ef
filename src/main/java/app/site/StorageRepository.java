/*
 * Keeps the energy-storage description for one site, mirrors it and the site id in
 * SharedPreferences, and indexes its batteries and inverters in two maps. getInstance restores
 * only the stored Storage and site id, so both maps stay empty until fetchStorage succeeds.
 * setSiteId clears the in-memory state when the site changes and then persists it. fetchStorage
 * requests Storage for the current site; a matching successful response is saved, its device lists
 * are copied into the maps, and batteries are attached to inverters before the callback reports
 * success.
 */
package app.site;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evnelio.common.models.Battery;
import com.evnelio.common.models.Inverter;
import com.evnelio.common.models.Storage;
import com.evnelio.common.utils.FileLogger;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import app.cache.Cacheable;
import core.AppContextHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StorageRepository {
    private long siteId;
    private Storage storage;

    /**
     * Both maps are filled only by updateDevices through Cacheable.CacheUtils.replaceAll, and
     * setSiteId empties them when the site changes.
     */
    private HashMap<String, Battery> batteries = new HashMap<>();
    private HashMap<String, Inverter> inverters = new HashMap<>();

    private static StorageRepository instance;
    public static synchronized StorageRepository getInstance() {
        if (instance == null) {
            instance = new StorageRepository();
            instance.loadStorage();
        }
        return instance;
    }

    /**
     * Needs storage and its getDevicesByType() to be non-null, which fetchStorage guarantees by
     * assigning a non-null body first; a null device list becomes an empty list, so the matching
     * map is emptied.
     */
    private void updateDevices() {
        List<Battery> batteries1 = storage.getDevicesByType().getBatteries() != null ? storage.getDevicesByType().getBatteries() : new ArrayList<Battery>();
        List<Inverter> inverters1 = storage.getDevicesByType().getInverters() != null ? storage.getDevicesByType().getInverters() : new ArrayList<Inverter>();
        Cacheable.CacheUtils.replaceAll(batteries1, batteries);
        Cacheable.CacheUtils.replaceAll(inverters1, inverters);

        // Need to connect between inverters and batteries
        if (batteries1.size() > 1) {
            // With two or more batteries, each inverter gets only the batteries whose getPortiaSN
            // equals its serial number; with zero or one battery, the whole list goes to a single
            // inverter.
            linkBatteriesToInverters();
        }
        else {
            assignBatteriesToSingleInverter();
        }
    }

    private void loadStorage() {
        // Uses the same file and keys as saveStorage; a missing site_id reads as 0, the value
        // saveStorage treats as no site.
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences(StorageRepository.class.getName() + "_SP", Context.MODE_PRIVATE);
        Gson c = new Gson();

        String storageJson = prefs.getString("last_valid_response", null);
        if (!TextUtils.isEmpty(storageJson)) {
            storage = c.fromJson(storageJson, Storage.class);
        }

        siteId = prefs.getLong("site_id", 0);
    }

    /**
     * Each key is written with its own synchronous commit; a null storage removes the response key
     * and a site id of 0 removes site_id, so a later loadStorage reads back null and 0.
     */
    private void saveStorage() {
        SharedPreferences prefs = AppContextHolder.getInstance().getContext().getSharedPreferences(StorageRepository.class.getName() + "_SP", Context.MODE_PRIVATE);
        Gson c = new Gson();

        if (storage != null) {
            String json = c.toJson(storage);
            prefs.edit().putString("last_valid_response", json).commit();
        }
        else {
            prefs.edit().remove("last_valid_response").commit();
        }

        if (siteId != 0) {
            prefs.edit().putLong("site_id", siteId).commit();
        }
        else {
            prefs.edit().remove("site_id").commit();
        }
    }

    /**
     * The lists are fresh copies, but their elements are the objects held in the maps, so
     * setBatteries changes the stored inverters; an inverter with no matching battery gets an
     * empty list.
     */
    private void linkBatteriesToInverters() {
        List<Inverter> inverters = getInverters();
        List<Battery> batteries = getBatteries();
        for (Inverter inverter : inverters) {
            List<Battery> array = new ArrayList<>();
            for (Battery battery : batteries) {
                if (battery.getPortiaSN().equals(inverter.getSerialNumber())) {
                    array.add(battery);
                }
            }
            inverter.setBatteries(array);
        }
    }

    //Take the last inverter with connected devices and assign all the batteries to it
    private void assignBatteriesToSingleInverter() {
        // If no inverter has both connected devices and a communication status, the batteries are
        // set on this detached Inverter, and none of the stored inverters receives them.
        Inverter inverter = new Inverter("");
        List<Inverter> inverters = getInverters();
        List<Battery> batteries = getBatteries();

        // The loop keeps overwriting the choice, so the last qualifying inverter in the map's
        // iteration order wins, which is not necessarily the order the devices arrived in.
        for (Inverter inverter1 : inverters) {
            if (inverter1.getConnectedDevices().size() != 0 && inverter1.getCommunicationStatus() != null) {
                inverter = inverter1;
            }
        }

        Battery battery = new Battery("");
        if (batteries.size() > 0) {
            battery = batteries.get(0);
        }

        inverter.setBatteries(batteries);
    }

    /**
     * Returns a new list on each call, so adding or removing items does not change the map, though
     * the Battery objects are shared.
     */
    public List<Battery> getBatteries() {
        return new ArrayList<>(batteries.values());
    }

    public List<Inverter> getInverters() {
        return new ArrayList<>(inverters.values());
    }

    /**
     * Removing at i shifts the next element into slot i, so i-- makes the loop check that slot
     * again; for [A(empty), B(empty), C(two batteries)], A and then B are removed at index 0 and
     * only C is returned.
     */
    public List<Inverter> getInvertersWithBatteries() {
        List<Inverter> inverters = getInverters();
        for (int i = 0; i < inverters.size(); i++) {
            if (inverters.get(i).getBatteries() == null || inverters.get(i).getBatteries().size() == 0) {
                inverters.remove(i);
                i--;
            }
        }
        return inverters;
    }

    public Storage getStorage() {
        return storage;
    }

    public interface StorageCallback {
        void onSuccess();
        void onFailure();
    }
    public void fetchStorage(StorageCallback callback) {

        // siteId is read when the call is built. A response for an earlier site is treated as a
        // failure if setSiteId ran in between.
        final long requestedSiteId = siteId;
        // The request carries the site id captured above, and the outcome reaches only the
        // callback, which may be null.
        CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getStorage(requestedSiteId), new Callback<Storage>() {
            @Override
            public void onFailure(Call<Storage> call, Throwable t) {
                // A network failure is logged and reported as a plain failure; the stored storage
                // and device maps are left unchanged.
                FileLogger.logDebug(t.getMessage());
                if(callback != null)
                {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call<Storage> call, Response<Storage> response) {

                // Success needs a 2xx status, a non-null body and an unchanged site id. Saving and
                // rebuilding the devices happen before onSuccess, so code run from onSuccess
                // already sees the new batteries and inverters.
                if (response.isSuccessful() && response.body() != null && requestedSiteId == siteId) {
                    storage = response.body();
                    saveStorage();
                    updateDevices();

                    if(callback != null)
                    {
                        callback.onSuccess();
                    }
                }
                else
                {
                    if(callback != null)
                    {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * The state is cleared only when the id really changes, but it is always persisted, so passing
     * the current id rewrites the same data and passing 0 removes the stored site_id.
     */
    public void setSiteId(long id) {
        if (siteId != id) {
            storage = null;
            batteries.clear();
            inverters.clear();
        }
        siteId = id;
        saveStorage();
    }
}
