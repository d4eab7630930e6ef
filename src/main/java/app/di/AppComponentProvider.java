/*
 * Builds an AppComponent from eight dependencies: the constructor and create() store one a_2
 * object per dependency, and get() calls get() on each in declaration order (core, settings,
 * network, database, auth, session, cache, preferences) and passes the results to
 * provideComponent, which constructs a new AppComponent each time.
 */
package app.di;

import jf.a_2;

import session.SessionManager;
import settings.Settings;

public final class AppComponentProvider implements z8.b_2<AppComponent> {
    private final a_2<CoreModule> coreProvider;
    private final a_2<Settings> settingsProvider;
    private final a_2<NetworkClient> networkProvider;
    private final a_2<Database> databaseProvider;
    private final a_2<AuthManager> authProvider;
    private final a_2<SessionManager> sessionProvider;
    private final a_2<CacheStore> cacheProvider;
    private final a_2<Preferences> preferencesProvider;

    public AppComponentProvider(a_2<CoreModule> core, a_2<Settings> settings, a_2<NetworkClient> network, a_2<Database> database, a_2<AuthManager> auth, a_2<SessionManager> session, a_2<CacheStore> cache, a_2<Preferences> preferences) {
        this.coreProvider = core;
        this.settingsProvider = settings;
        this.networkProvider = network;
        this.databaseProvider = database;
        this.authProvider = auth;
        this.sessionProvider = session;
        this.cacheProvider = cache;
        this.preferencesProvider = preferences;
    }

    public static AppComponentProvider create(a_2<CoreModule> core, a_2<Settings> settings, a_2<NetworkClient> network, a_2<Database> database, a_2<AuthManager> auth, a_2<SessionManager> session, a_2<CacheStore> cache, a_2<Preferences> preferences) {
        return new AppComponentProvider(core, settings, network, database, auth, session, cache, preferences);
    }

    /**
     * Static so the construction can run with already-resolved instances; values are passed
     * positionally, so the parameter order must match the AppComponent constructor.
     */
    public static AppComponent provideComponent(CoreModule core, Settings settings, NetworkClient network, Database database, AuthManager auth, SessionManager session, CacheStore cache, Preferences preferences) {
        return new AppComponent(core, settings, network, database, auth, session, cache, preferences);
    }

    @Override
    public AppComponent get() {
        // Nothing is stored, so two calls build two separate components, each from whatever the
        // eight get() calls return at that moment.
        return provideComponent(this.coreProvider.get(), this.settingsProvider.get(), this.networkProvider.get(), this.databaseProvider.get(), this.authProvider.get(), this.sessionProvider.get(), this.cacheProvider.get(), this.preferencesProvider.get());
    }
}
