/*
 * Plain settings object for one injected error, with no serializer annotations. Only the enabled
 * flag can change after construction.
 */
package com.evnelio.common.models.norvoMex;

/**
 * An error the API debugger injects for a request path: a delay (ms) and, when not 0, the HTTP
 * code to answer with. It can be switched off without removing it.
 */
public class ErrorAction {

    private boolean enabled;

    private long delay;

    private int errorCode;

    /**
     * A new action starts switched on.
     */
    public ErrorAction(int errorCode, long delay) {
        // The arguments come as code, then delay, the reverse of the field order, so callers must
        // not swap them.
        this.errorCode = errorCode;
        this.delay = delay;
        this.enabled = true;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getDelay() {
        return delay;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
