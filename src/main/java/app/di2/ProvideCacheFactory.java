/*
 * Builds a CacheManager.Cache from a CacheModule using a data store and a data context taken from
 * two providers. get resolves both providers on every call and hands them to the static
 * provideCache, which calls the module and passes its result to d_2.c with a message about
 * non-null provides methods.
 */
package app.di2;

import app.cache.CacheManager;
import app.data.DataContext;
import app.data.DataStore;
import jf.a_2;
import z8.b_2;
import z8.d_2;

public final class ProvideCacheFactory implements b_2<CacheManager.Cache> {
    private final CacheModule module;
    private final a_2<DataStore> dataProvider;
    private final a_2<DataContext> contextProvider;

    public ProvideCacheFactory(CacheModule module, a_2<DataStore> dataProvider, a_2<DataContext> contextProvider) {
        this.module = module;
        this.dataProvider = dataProvider;
        this.contextProvider = contextProvider;
    }

    /**
     * Static equivalent of the constructor, with the same three arguments.
     */
    public static ProvideCacheFactory create(CacheModule module, a_2<DataStore> dataProvider, a_2<DataContext> contextProvider) {
        return new ProvideCacheFactory(module, dataProvider, contextProvider);
    }

    public static CacheManager.Cache provideCache(CacheModule module, DataStore dataProvider, DataContext context) {
        return d_2.c(module.provideCache(dataProvider, context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public CacheManager.Cache get() {
        // Each call fetches the store and context again and asks the module for a cache.
        return provideCache(module, dataProvider.get(), contextProvider.get());
    }
}
