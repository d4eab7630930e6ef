/*
 * Builds d_2 values that supply a VersionEntry. One kind holds a fixed name and version. The other
 * computes the version when its factory runs, by passing a Context read from the e_2 container
 * through a ValueExtractor.
 */
package app.version;

import android.content.Context;

import e7.d_2;
import e7.e_2;
import e7.q_2;

public class VersionComponentFactory {
    public static d_2<?> createSimpleComponent(String name, String version) {
        return d_2.i(VersionEntry.create(name, version), VersionEntry.class);
    }

    public static d_2<?> createComponentWithContext(String name, ValueExtractor<Context> extractor) {
        // The Context requirement is registered through b before the factory lambda is set with f,
        // and the lambda then reads that Context from the container.
        return d_2.j(VersionEntry.class).b(q_2.j(Context.class)).f(container -> create(name, extractor,
                container)).d();
    }

    /**
     * The extractor is raw here, so it is called without a type check and receives whatever
     * container.a(Context.class) returns.
     */
    private static VersionEntry create(String name, ValueExtractor extractor, e_2 container) {
        return VersionEntry.create(name, extractor.extract(container.a(Context.class)));
    }

    public interface ValueExtractor<T> {
        String extract(T value);
    }
}
