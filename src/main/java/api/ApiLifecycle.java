/*
 * Declares four void calls with no default bodies; setBaseUrl and buildClients take a URL string,
 * and what each call does is left to the implementing class.
 */
package api;

/**
 * Lifecycle of an API client's base URL and HTTP clients. BaseApiClient implements it, and
 * MainApiClient hands each call on to the listener set with setListener (the application, which
 * applies it to the home-automation clients).
 */
public interface ApiLifecycle {
    void initBaseUrl();

    void setBaseUrl(String url);

    void buildClients(String url);

    void cancelAll();
}
