/*
 * Dagger factory for AnalyticsInitializer: get() fetches the Application from the stored provider
 * on each call and builds a fresh instance with no caching, while create and newInstance offer
 * static entry points for wiring or direct construction.
 */
package app.di;

import android.app.Application;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class AnalyticsInitializerFactory implements Factory<AnalyticsInitializer> {
    private final Provider<Application> applicationProvider;

    public AnalyticsInitializerFactory(Provider<Application> application) {
        this.applicationProvider = application;
    }

    public static AnalyticsInitializerFactory create(Provider<Application> application) {
        return new AnalyticsInitializerFactory(application);
    }

    public static AnalyticsInitializer newInstance(Application application) {
        return new AnalyticsInitializer(application);
    }

    @Override
    public AnalyticsInitializer get() {
        return newInstance(this.applicationProvider.get());
    }
}
