/*
 * Provides factory methods for Disposable instances: one that wraps a Runnable, a no-op one built
 * through that same path, and a shared instance that is already disposed.
 */
package app.disposables;

import app.disposables.internal.AlreadyDisposed;
import app.functions.Checks;
import app.functions.NoOps;

public final class Disposables {
     public static Disposable empty() {
        return fromRunnable(NoOps.EMPTY_RUNNABLE);
    }

    public static Disposable fromRunnable(Runnable run) {
        Checks.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }

    public static Disposable disposed() {
        return AlreadyDisposed.INSTANCE;
    }
}
