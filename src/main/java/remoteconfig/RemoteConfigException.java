package remoteconfig;

/**
 * Base of this package's exceptions. Both constructors pass the message and cause unchanged to the
 * superclass.
 */
public class RemoteConfigException extends w6.i_2 {

    public RemoteConfigException(String str) {
        super(str);
    }

    public RemoteConfigException(String str, Throwable th) {
        super(str, th);
    }
}
