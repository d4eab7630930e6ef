/*
 * Holds a channel and call-options pair that never changes after construction. Subclasses supply
 * build, so withDeadlineAfter returns a new stub of the subclass type with new options and leaves
 * this one as it was.
 */
package app.grpc;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Preconditions;

import io.grpc.CallOptions;
import io.grpc.Channel;

/**
 * Base class for stubs that hold a channel and the call options used for calls on it.
 */
public abstract class AbstractStub<S extends AbstractStub<S>> {
    private final Channel channel;
    private final CallOptions callOptions;

    protected AbstractStub(Channel channel, CallOptions callOptions) {
        // A null channel or null options fails at construction with a NullPointerException naming
        // the argument.
        this.channel = Preconditions.checkNotNull(channel, "channel");
        this.callOptions = Preconditions.checkNotNull(callOptions, "callOptions");
    }

    protected abstract S build(Channel channel, CallOptions callOptions);

    public final CallOptions getCallOptions() {
        return callOptions;
    }

    public final Channel getChannel() {
        return channel;
    }

    public final S withDeadlineAfter(long duration, TimeUnit unit) {
        // The deadline is fixed from the moment of this call, so a stub built now and used later
        // has less time left.
        return build(channel, callOptions.withDeadlineAfter(duration, unit));
    }

    public interface StubFactory<T extends AbstractStub<T>> {
        T create(Channel channel, CallOptions callOptions);
    }
}
