/*
 * Stands in for an a_2 implementation that arrives later. The constructor stores the m9.a_2 object
 * in delegate and registers a callback on it; when that runs, delegate becomes provider.get().
 * Until then c and g calls are dropped and b returns a ListenerRegistration that buffers names and
 * attaches itself when the same object calls back. a, d, e, f and clearConditionalUserProperty
 * return fixed empty values or do nothing regardless of delegate.
 */
package app.di;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import z6.a_2;

public class DeferredAnalytics implements a_2 {
    /**
     * Handle returned by b before the real implementation exists: sets passed to a collect in
     * pendingNames, are handed to the real handle once attached, and later calls forward directly.
     */
    private static class ListenerRegistration implements a_3 {
        private static final Object UNSET = new Object();
        /**
         * Null until attachDelegate runs; volatile so a handle set on the callback's thread is
         * visible to later a calls on other threads.
         */
        private volatile Object delegate;
        private Set<String> pendingNames;

        private ListenerRegistration(String tag, b_2 listener, m9.a_2<a_2> deferred) {
            this.pendingNames = new HashSet();
            deferred.a(provider -> attachDelegate(tag, listener, provider));
        }

        private void attachDelegate(String tag, b_2 listener, m9.b_2 provider) {
            // When delegate holds UNSET, both attaching and forwarding are skipped.
            if (this.delegate == UNSET) {
                return;
            }
            a_3 handle = ((a_2) provider.get()).b(tag, listener);
            // Set before the flush, so calls to a from here on go straight to the handle while
            // earlier buffered names are flushed under the lock.
            this.delegate = handle;
            synchronized (this) {
                if (!this.pendingNames.isEmpty()) {
                    handle.a(this.pendingNames);
                    this.pendingNames = new HashSet();
                }
            }
        }

        @Override
        public void a(Set<String> set) {
            Object current = this.delegate;
            if (current == UNSET) {
                return;
            }
            if (current != null) {
                ((a_3) current).a(set);
                return;
            }
            // Sets arriving before attachment accumulate; duplicate names merge because
            // pendingNames is a HashSet.
            synchronized (this) {
                this.pendingNames.addAll(set);
            }
        }
    }

    /**
     * Holds the m9.a_2 object until the constructor's callback fires, then the a_2 from
     * provider.get(); volatile so other threads see the swap.
     */
    private volatile Object delegate;

    public DeferredAnalytics(m9.a_2<a_2> deferred) {
        this.delegate = deferred;
        deferred.a(provider -> onProviderReady(provider));
    }

    private void onProviderReady(m9.b_2 provider) {
        this.delegate = provider.get();
    }

    /**
     * Returns null while delegate is still the m9.a_2 object, which callers treat as dropping the
     * call.
     */
    private a_2 getDelegate() {
        Object current = this.delegate;
        if (current instanceof a_2) {
            return (a_2) current;
        }
        return null;
    }

    @Override
    public Map<String, Object> a(boolean flag) {
        return Collections.emptyMap();
    }

    @Override
    public a_3 b(String tag, b_2 listener) {
        Object current = this.delegate;
        if (current instanceof a_2) {
            return ((a_2) current).b(tag, listener);
        }
        // delegate is not yet an a_2, so it is still the constructor's m9.a_2 object, which the
        // cast relies on; the registration hooks its own callback onto it.
        return new ListenerRegistration(tag, listener, (m9.a_2) current);
    }

    @Override
    public void c(String tag, String name, Bundle bundle) {
        a_2 analytics = getDelegate();
        if (analytics != null) {
            analytics.c(tag, name, bundle);
        }
    }

    @Override
    public void clearConditionalUserProperty(String name, String eventName, Bundle bundle) {
    }

    @Override
    public int d(String tag) {
        return 0;
    }

    @Override
    public void e(c_2 property) {
    }

    @Override
    public List<c_2> f(String tag, String name) {
        return Collections.emptyList();
    }

    @Override
    public void g(String tag, String name, Object value) {
        a_2 analytics = getDelegate();
        if (analytics != null) {
            analytics.g(tag, name, value);
        }
    }
}
