/*
 * Subtype of RemoteConfigException that adds nothing beyond a message and an optional cause.
 */
package remoteconfig;

public class RemoteConfigClientException extends RemoteConfigException {

    public RemoteConfigClientException(String str) {
        super(str);
    }

    public RemoteConfigClientException(String str, Throwable th) {
        super(str, th);
    }
}
