/*
 * Keeps the Application and, on initialize(), asks Google Play services' ProviderInstaller to
 * install or update the security provider, printing and then ignoring failures when Play services
 * is missing or repairable.
 */
package app.di;

import android.app.Application;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class AnalyticsInitializer {
    private final Application application;

    /**
     * Package-private, so only code in app.di, such as AnalyticsInitializerFactory, can construct
     * it.
     */
    AnalyticsInitializer(Application application) {
        this.application = application;
    }

    public void initialize() {
        try {
            ProviderInstaller.installIfNeeded(application);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
}
