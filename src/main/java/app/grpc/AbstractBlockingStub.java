/*
 * Provides factory helpers that create stubs through a StubFactory only after setting the blocking
 * call-type option on the call options; newStub starts from de.c_2.k.
 */
package app.grpc;

import app.grpc.c_2;

/**
 * Base class for stubs whose call options are marked with the blocking call type.
 */
public abstract class AbstractBlockingStub<S extends AbstractBlockingStub<S>>
        extends AbstractStub<S> {
    protected AbstractBlockingStub(
            de.d_2 channel,
            de.c_2 callOptions) {
        super(channel, callOptions);
    }

    public static <T extends AbstractStub<T>> T newStub(
            StubFactory<T> factory,
            de.d_2 channel) {
        de.c_2 defaultOptions = de.c_2.k;
        return newStubWithCallOptions(factory, channel, defaultOptions);
    }

    public static <T extends AbstractStub<T>> T newStubWithCallOptions(
            StubFactory<T> factory,
            de.d_2 channel,
            de.c_2 callOptions) {
        // The factory receives the options returned by p with c_2.b set to c_2.b_2.BLOCKING, not
        // the caller's value unchanged.
        callOptions = callOptions.p(c_2.b, c_2.b_2.BLOCKING);
        return factory.create(channel, callOptions);
    }
}
