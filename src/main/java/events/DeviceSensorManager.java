/*
 * Lazily creates one shared instance under the class lock; getInstance initializes when needed, so
 * initialize need not be called first. One owner is held at a time: register replaces the previous
 * one, and unregister clears it whoever registered.
 */
package events;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder of the screen (activity or fragment) that currently listens to device
 * sensor events. initialize() creates it; register() makes the given screen the listener and
 * unregister() drops it. The owner is held weakly so a finished screen is not kept alive.
 */
public class DeviceSensorManager {

    private static DeviceSensorManager instance;

    private WeakReference<Object> owner;

    private DeviceSensorManager() {
    }

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new DeviceSensorManager();
        }
    }

    public static synchronized DeviceSensorManager getInstance() {
        initialize();
        return instance;
    }

    public void register(Object listener) {
        owner = new WeakReference<>(listener);
    }

    public void unregister() {
        owner = null;
    }
}
