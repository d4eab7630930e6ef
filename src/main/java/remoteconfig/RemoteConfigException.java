package remoteconfig;

import com.google.firebase.FirebaseException;

/**
 * Common FirebaseException parent of the remote-config errors here, built from a message and an
 * optional cause.
 */
public class RemoteConfigException extends FirebaseException {

    public RemoteConfigException(String str) {
        super(str);
    }

    public RemoteConfigException(String str, Throwable th) {
        super(str, th);
    }
}
