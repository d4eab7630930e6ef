/*
 * Supplies a client interceptor that merges a fixed set of headers into each outgoing call. For
 * each call it wraps the call made by the next channel, and the merge happens in start, just
 * before the call goes on to the delegate.
 */
package app.grpc;

import com.google.common.base.Preconditions;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

public final class HeaderInterceptors {
    /**
     * Creates an interceptor that adds the given headers to every call it forwards.
     */
    public static ClientInterceptor newHeaderInterceptor(Metadata extraHeaders) {
        return new ExtraHeadersInterceptor(extraHeaders);
    }

    private final static class ExtraHeadersInterceptor implements ClientInterceptor {
        private final Metadata extraHeaders;

        ExtraHeadersInterceptor(Metadata extraHeaders) {
            // Null headers are rejected once, when the interceptor is built, rather than on each
            // call.
            this.extraHeaders = Preconditions.checkNotNull(extraHeaders, "extraHeaders");
        }

        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
                MethodDescriptor<ReqT, RespT> method,
                CallOptions callOptions,
                Channel next) {
            // A new wrapper is made per call; every method except start is forwarded unchanged.
            return new HeaderForwardingCall<>(next.newCall(method, callOptions));
        }

        private final class HeaderForwardingCall<ReqT, RespT>
                extends ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT> {
            HeaderForwardingCall(ClientCall<ReqT, RespT> delegate) {
                super(delegate);
            }

            @Override
            public void start(ClientCall.Listener<RespT> listener, Metadata headers) {
                // Merging adds the extra values next to any already under the same key rather than
                // replacing them, and it has to run before super.start, which sends the headers.
                headers.merge(extraHeaders);
                super.start(listener, headers);
            }
        }
    }
}
