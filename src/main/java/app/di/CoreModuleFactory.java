/*
 * Builds a CoreModule around one CoreDependency: get() calls get() on the stored a_2 object and
 * passes the result to newInstance, creating a new CoreModule every call.
 */
package app.di;

import jf.a_2;

public final class CoreModuleFactory implements z8.b_2<CoreModule> {
    private final a_2<CoreDependency> dependencyProvider;

    public CoreModuleFactory(a_2<CoreDependency> dependency) {
        this.dependencyProvider = dependency;
    }

    public static CoreModuleFactory create(a_2<CoreDependency> dependency) {
        return new CoreModuleFactory(dependency);
    }

    public static CoreModule newInstance(CoreDependency dependency) {
        return new CoreModule(dependency);
    }

    @Override
    public CoreModule get() {
        return newInstance(this.dependencyProvider.get());
    }
}
