/*
 * Provides the process-wide client for the main server: a lazily created singleton that turns
 * BaseApiClient's XML and JSON Retrofits into typed service interfaces. Each getter calls
 * initBaseUrl while its service is still null, so the first use builds the whole stack. The
 * lifecycle overrides do the base work first and then forward the same call to an optional
 * ApiLifecycle listener.
 */
package com.evnelio.common.api;

import com.squareup.picasso.Picasso;

import okhttp3.Cookie;

import java.util.List;

import api.ApiLifecycle;

public class MainApiClient extends BaseApiClient
{

    private static MainApiClient instance;

    private API.AuthService authService;
    private API.SiteDataService siteDataService;
    private API.SiteJsonDataService siteJsonDataService;
    private API.UserOperationsService userOperationsService;
    private API.WeatherService weatherService;
    private API.LocalizationService localizationService;
    private API.LayoutJsonService layoutJsonService;
    private API.StandAloneDashboardService standAloneDashboardService;
    private API.SelreRoStandAloneService selreRoStandAloneService;
    private API.UserJsonOperationsService userJsonOperationsService;
    private API.ExcessPvPrioritiesService excessPvPrioritiesService;


    private ApiLifecycle listener;

    /**
     * Holds the second value passed to setBaseUrlWithUser.
     */
    public String userName;

    public static  MainApiClient getInstance()
    {
        if(instance == null)
        {
            instance = new MainApiClient();
        }
        return instance;
    }

    /**
     * Returns the image loader shared through BaseApiClient; if no client or loader exists yet,
     * initialising the singleton builds both.
     */
    public static Picasso getPicasso()
    {
        if(instance == null || picasso == null)
        {
            getInstance().initBaseUrl();
        }
        return picasso;
    }



    /**
     * Writes each cookie as name=value separated by ", ", so cookies a=1 and b=2 written into an
     * empty builder give a=1, b=2. The separator is added whenever the builder already holds text,
     * so appending to a non-empty builder starts with a comma as well. A null list leaves the
     * builder unchanged.
     */
    public static void joinParams(List<Cookie> cookies, StringBuilder out) {
        if(cookies != null) {
            for (Cookie each : cookies) {
                if (out.length() != 0)
                {
                    out.append(", ");
                }

                out.append(each.name()).append("=").append(each.value());
            }
        }

    }


    @Override
    public void initBaseUrl() {

        // The base call builds the HttpClient and Retrofits only when they are missing. Its
        // buildClients call is dispatched to this class's override, so on a first call the
        // listener hears buildClients before initBaseUrl.
        super.initBaseUrl();

        // Services are recreated from the current Retrofits on every call: the XML-based ones from
        // xmlRetrofit and the JSON ones from jsonRetrofit.
        authService = xmlRetrofit.create(API.AuthService.class);
        siteDataService = xmlRetrofit.create(API.SiteDataService.class);
        siteJsonDataService = jsonRetrofit.create(API.SiteJsonDataService.class);
        userOperationsService = xmlRetrofit.create(API.UserOperationsService.class);
        weatherService = xmlRetrofit.create(API.WeatherService.class);
        localizationService = xmlRetrofit.create(API.LocalizationService.class);
        layoutJsonService = jsonRetrofit.create(API.LayoutJsonService.class);
        standAloneDashboardService = jsonRetrofit.create(API.StandAloneDashboardService.class);
        selreRoStandAloneService = jsonRetrofit.create(API.SelreRoStandAloneService.class);
        excessPvPrioritiesService = jsonRetrofit.create(API.ExcessPvPrioritiesService.class);
        userJsonOperationsService = jsonRetrofit.create(API.UserJsonOperationsService.class);
        if(listener != null) listener.initBaseUrl();
    }

    /**
     * Only changes the stored URL; existing services keep pointing at the old one until the
     * clients are rebuilt.
     */
    @Override
    public void setBaseUrl(String url) {
        super.setBaseUrl(url);
        if(listener != null) listener.setBaseUrl(url);
    }

    @Override
    public void buildClients(String url) {
        super.buildClients(url);
        if(listener != null) listener.buildClients(url);
    }

    @Override
    public void cancelAll() {
        super.cancelAll();
        if(listener != null) listener.cancelAll();
    }

    /**
     * Lazy getter: the first call builds everything through initBaseUrl, and the getters below
     * follow the same pattern.
     */
    public API.AuthService getAuthService() {

        if(authService == null)
        {
            initBaseUrl();
        }
        return authService;
    }

    public API.LayoutJsonService getLayoutJsonService() {
        if(layoutJsonService == null)
        {
            initBaseUrl();
        }
        return layoutJsonService;
    }

    public API.LocalizationService getLocalizationService() {
        if(localizationService == null)
        {
            initBaseUrl();
        }
        return localizationService;
    }

    public API.SiteDataService getSiteDataService() {
        if(siteDataService == null)
        {
            initBaseUrl();
        }
        return siteDataService;
    }

    public API.SiteJsonDataService getSiteJsonDataService() {
        if(siteJsonDataService == null)
        {
            initBaseUrl();
        }
        return siteJsonDataService;
    }

    public API.StandAloneDashboardService getStandAloneDashboardService() {
        if(standAloneDashboardService == null)
        {
            initBaseUrl();
        }
        return standAloneDashboardService;
    }


    public API.UserJsonOperationsService getUserJsonOperationsService() {
        if(userJsonOperationsService == null)
        {
            initBaseUrl();
        }
        return userJsonOperationsService;
    }

    public API.UserOperationsService getUserOperationsService() {
        if(userOperationsService == null)
        {
            initBaseUrl();
        }
        return userOperationsService;
    }

    public API.WeatherService getWeatherService() {
        if(weatherService == null)
        {
            initBaseUrl();
        }
        return weatherService;
    }

    public void setListener(ApiLifecycle listener) {
        this.listener = listener;
    }

    public void setBaseUrlWithUser(String url,String userName)
    {
        // userName is assigned before setBaseUrl, so it is already set when the listener receives
        // setBaseUrl.
        this.userName = userName;
        setBaseUrl(url);
    }

    /**
     * The environment picker's name for setBaseUrlWithUser: the main API URL and the
     * home-automation URL (kept in userName).
     */
    public void setUrls(String url, String haUrl) {
        setBaseUrlWithUser(url, haUrl);
    }
}
