/*
 * Keeps one lazily created shared instance, reached through getInstance, that exposes a
 * FieldLauncher.
 */
package app.cache;

public class SessionHolder {
    private FieldLauncher launcher;
    private static SessionHolder instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static SessionHolder getInstance(){
        if(instance == null){
            instance = new SessionHolder();
        }
        return instance;
    }

    private SessionHolder(){

    }

    public FieldLauncher getLauncher() {
        return launcher;
    }

}
