/*
 * Lazily created singleton that holds a map from object id to LoadControlElement, plus a set of
 * pending entries. refresh reads the selected site id and asks the API for that site's load
 * devices asynchronously. On a usable reply it replaces both the map and the pending set and then
 * tells the listener; any other reply leaves both as they were. getDeviceById returns whatever the
 * last successful refresh stored.
 */
package store;

import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceResponse;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import api.HomeAutomationApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The load devices of the selected site, by id (a device's object id), kept between the smart-home
 * screens. refresh() reloads them from the home-automation server; devices whose change is still
 * pending (not yet confirmed by the server) are tracked until clearPending.
 */
public class DeviceStore {

    public interface RefreshListener {
        void onRefreshFailed();

        void onRefreshSucceeded();
    }

    private static DeviceStore instance;

    private Long selectedSiteId;
    /**
     * Keyed by getObjectId. When two devices share an object id, the later one is kept, in the
     * position where the first was inserted.
     */
    private final Map<String, LoadControlElement> devices = new LinkedHashMap<>();
    /**
     * Typed Object, so removal matches by equals against whatever object is passed to
     * clearPending.
     */
    private final Set<Object> pending = new HashSet<>();

    public static synchronized DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    public Long getSelectedSiteId() {
        return selectedSiteId;
    }

    public LoadControlElement getDeviceById(String id) {
        return devices.get(id);
    }

    /** Forgets the pending change of the given device, or of all devices when null. */
    public void clearPending(Object device) {
        if (device == null) {
            pending.clear();
        } else {
            pending.remove(device);
        }
    }

    /**
     * Reloads the selected site's devices. With no site selected there is nothing to reload, which
     * counts as done.
     */
    public void refresh(final RefreshListener listener) {
        // Read once into a final local so that the request and the anonymous callback both use the
        // same id.
        final Long siteId = selectedSiteId;
        if (siteId == null) {
            // Runs synchronously on the caller's thread. Server replies, by contrast, come through
            // Retrofit's callback executor, which is the main thread on Android.
            listener.onRefreshSucceeded();
            return;
        }
        HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, 0L).enqueue(new Callback<LoadDeviceResponse>() {
            @Override
            public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getDevices() != null) {
                    // Clearing pending together with the map drops all unconfirmed changes as soon
                    // as the server's list arrives.
                    devices.clear();
                    pending.clear();
                    for (LoadControlElement device : response.body().getDevices()) {
                        devices.put(device.getObjectId(), device);
                    }
                    listener.onRefreshSucceeded();
                } else {
                    listener.onRefreshFailed();
                }
            }

            @Override
            public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
                listener.onRefreshFailed();
            }
        });
    }
}
