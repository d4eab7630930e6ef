package app.di;

import android.app.Application;

import jf.a_2;

/**
 * Returns a new AnalyticsInitializer per get(). The application is read from its provider each
 * time.
 */
public final class AnalyticsInitializerFactory implements z8.b_2<AnalyticsInitializer> {
    private final a_2<Application> applicationProvider;

    public AnalyticsInitializerFactory(a_2<Application> application) {
        this.applicationProvider = application;
    }

    public static AnalyticsInitializerFactory create(a_2<Application> application) {
        return new AnalyticsInitializerFactory(application);
    }

    /**
     * The only way to reach the package-private constructor from outside app.di.
     */
    public static AnalyticsInitializer newInstance(Application application) {
        return new AnalyticsInitializer(application);
    }

    @Override
    public AnalyticsInitializer get() {
        return newInstance(this.applicationProvider.get());
    }
}
