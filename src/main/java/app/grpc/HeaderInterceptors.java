package app.grpc;

import de.f_2;
import de.g_2;
import de.q0_2;
import de.r0_2;
import de.x_2;

import p6.j_2;

public final class HeaderInterceptors {
    /**
     * Creates an interceptor that adds the given headers to every call it forwards.
     */
    public static g_2 newHeaderInterceptor(q0_2 extraHeaders) {
        // The given headers are held by the interceptor and reused for every call it intercepts.
        return new ExtraHeadersInterceptor(extraHeaders);
    }

    private final static class ExtraHeadersInterceptor implements g_2 {
        private final q0_2 extraHeaders;

        ExtraHeadersInterceptor(q0_2 extraHeaders) {
            this.extraHeaders = j_2.o(extraHeaders, "extraHeaders");
        }

        @Override
        public <ReqT, RespT> f_2<ReqT, RespT> a(
                r0_2<ReqT, RespT> method,
                de.c_2 callOptions,
                de.d_2 next) {
            // Each call gets its own wrapper around the call created by next. The method and
            // options pass through unchanged.
            return new HeaderForwardingCall<>(next.h(method, callOptions));
        }

        private final class HeaderForwardingCall<ReqT, RespT>
                extends x_2.a_2<ReqT, RespT> {
            HeaderForwardingCall(f_2<ReqT, RespT> delegate) {
                super(delegate);
            }

            @Override
            public void e(f_2.a_2<RespT> listener, q0_2 headers) {
                // The extra headers are merged into the caller's headers before the call is handed
                // to the delegate, so the delegate always sees them.
                headers.k(extraHeaders);
                super.e(listener, headers);
            }
        }
    }
}
