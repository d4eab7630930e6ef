/*
 * Remote-config error that pairs a message, and optionally a cause, with an HTTP status code that
 * getStatusCode returns.
 */
package remoteconfig;

public class HttpStatusException extends RemoteConfigException {

    private final int statusCode;

    public HttpStatusException(int i, String str) {
        super(str);
        this.statusCode = i;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public HttpStatusException(int i, String str, Throwable th) {
        super(str, th);
        this.statusCode = i;
    }
}
