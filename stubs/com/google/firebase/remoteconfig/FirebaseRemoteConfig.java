// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig, firebase-config,
// not served). Written from this project's calls: getInstance, setConfigSettingsAsync, fetchAndActivate, getAll.
// There is no remote config service: a fetch activates nothing and the values are the defaults (none set here).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, FirebaseRemoteConfigValue> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    /**
     * No FirebaseApp is needed here, unlike Firebase, whose getInstance throws while the default
     * app is not initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are only stored here and never read; in Firebase they govern later fetches.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Completes successfully with false: no fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** All active values: with nothing fetched, the defaults. */
    public Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(defaults);
    }
}
