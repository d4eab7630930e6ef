package app.disposables;

/**
 * A resource that can be released once by calling dispose().
 */
public interface Disposable {
    void dispose();

    /**
     * Returns true if this resource has been disposed.
     * @return true if this resource has been disposed
     */
    boolean isDisposed();
}
