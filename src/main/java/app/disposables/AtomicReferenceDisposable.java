package app.disposables;


import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

abstract class AtomicReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    AtomicReferenceDisposable(T value) {
        // The value must be non-null because null is what marks this disposable as disposed.
        super(Objects.requireNonNull(value, "value is null"));
    }

    /**
     * Called with the current value exactly once during the dispose() operation.
     * @param value the value to dispose
     */
    protected abstract void onDispose(T value);

    @Override
    public final void dispose() {
        // This plain read skips the atomic write when already disposed. getAndSet then lets
        // exactly one concurrent caller reach onDispose.
        if (get() != null) {
            T d = getAndSet(null);
            if (d != null) {
                onDispose(d);
            }
        }
    }

    @Override
    public final boolean isDisposed() {
        return get() == null;
    }
}
