/*
 * Stateless singleton; the three public checks are aliases that all ask the system
 * ConnectivityManager about the active network.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public class NetworkChecker {

    private static final NetworkChecker instance = new NetworkChecker();

    private NetworkChecker() {
    }

    public static NetworkChecker getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }
}
