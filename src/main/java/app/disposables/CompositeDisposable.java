package app.disposables;

import app.disposables.internal.DisposableHolder;
import app.exceptions.FatalErrors;
import app.exceptions.MultipleErrorsException;
import app.functions.Checks;
import app.util.ExceptionUtil;
import app.util.ObjectSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A thread-safe container. Once disposed, it stays disposed and disposes anything added later.
 */
public final class CompositeDisposable implements Disposable, DisposableHolder {
    volatile boolean disposed;
    ObjectSet<Disposable> disposables;

    /**
     * Adds a <b>new</b> Disposable to this container
     * or disposes it if the <b>entire</b> container has been disposed.
     * @param d the disposable to add, not null
     * @return true if the disposable was added
     */
    @Override
    public boolean add(Disposable d) {
        Checks.requireNonNull(d, "d is null");
        // Reads the volatile flag without the lock first, then checks again under it so a
        // concurrent dispose cannot be missed.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    ObjectSet<Disposable> set = this.disposables;

                    // The set is created lazily on the first add.
                    if (set == null) {
                        set = new ObjectSet<>();
                        this.disposables = set;
                    }

                    set.add(d);
                    return true;
                }
            }
        }
        // Reached only when the container is already disposed, so the caller's disposable does not
        // leak.
        d.dispose();
        return false;
    }

    /**
     * Removes the given Disposable from this container and disposes it if it was removed.
     * @param d the Disposable to remove, not null
     * @return true if the Disposable was removed and disposed
     */
    @Override
    public boolean removeAndDispose(Disposable d) {
        if (remove(d)) {
            d.dispose();
            return true;
        }
        return false;
    }

     /**
     * Removes (but does not dispose) the given Disposable from this container.
     * @param d the disposable to remove, not null
     * @return true if the disposable was removed
     */
    @Override
    public boolean remove(Disposable d) {
        Checks.requireNonNull(d, "Disposable item is null");
        // Once the container is disposed, nothing can be removed, and false is returned.
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            ObjectSet<Disposable> set = this.disposables;
            if (set == null || !set.remove(d)) {
                return false;
            }
        }

        return true;
    }

     /**
     * Disposes all Disposables in the given set and rethrows the errors they raised.
     * @param set the disposables to dispose, may be null
     */
    void disposeAll(ObjectSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Failures do not stop the loop, so every member is still disposed before errors are
        // rethrown.
        for (Object o : set.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable)o).dispose();
                } catch (Throwable ex) {
                    // Errors that FatalErrors.throwIfFatal rethrows end the loop at once, and the
                    // rest are collected.
                    FatalErrors.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // A single error is rethrown through ExceptionUtil.wrapOrThrow; several are wrapped
            // together in MultipleErrorsException.
            if (errors.size() == 1) {
                throw ExceptionUtil.wrapOrThrow(errors.get(0));
            }
            throw new MultipleErrorsException(errors);
        }
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }
        ObjectSet<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The set is detached under the lock, and its members are disposed outside it. Only
            // the first call disposes them.
            disposed = true;
            set = disposables;
            disposables = null;
        }
        disposeAll(set);
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
