package app.grpc;

import java.util.concurrent.TimeUnit;

import p6.j_2;

/**
 * Base class for stubs that hold a channel and the call options used for calls on it.
 */
public abstract class AbstractStub<S extends AbstractStub<S>> {
    /**
     * Both fields are final. Changing options goes through build and yields a new stub instead of
     * altering this one.
     */
    private final de.d_2 channel;
    private final de.c_2 callOptions;

    protected AbstractStub(de.d_2 channel, de.c_2 callOptions) {
        this.channel = j_2.o(channel, "channel");
        this.callOptions = j_2.o(callOptions, "callOptions");
    }

    /**
     * Subclasses must return a stub of their own type that uses exactly the given channel and
     * options. withDeadlineAfter depends on this.
     */
    protected abstract S build(de.d_2 channel, de.c_2 callOptions);

    public final de.c_2 getCallOptions() {
        return callOptions;
    }

    public final de.d_2 getChannel() {
        return channel;
    }

    public final S withDeadlineAfter(long duration, TimeUnit unit) {
        // Returns a new stub. This stub keeps its original options.
        return build(channel, callOptions.l(duration, unit));
    }

    public interface StubFactory<T extends AbstractStub<T>> {
        T create(de.d_2 channel, de.c_2 callOptions);
    }
}
