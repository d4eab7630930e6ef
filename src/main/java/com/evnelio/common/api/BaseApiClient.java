/*
 * Builds and holds the shared HTTP stack: one OkHttpClient with a fixed interceptor chain and
 * timeouts, and two Retrofit instances on it, one decoding XML through Simple XML with RxJava
 * adapters and one decoding JSON through Gson. initBaseUrl reads the server URL from shared
 * preferences and calls buildClients only while a Retrofit is missing. setBaseUrl changes the
 * field alone, so the Retrofits keep their URL until buildClients runs again.
 */
package com.evnelio.common.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.common.utils.AccessTokenManager;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.transform.RegistryMatcher;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import api.ApiLifecycle;
import api.DnsResolver;

import core.AppContextHolder;

import app.login.LoginScreenActivity;

public class BaseApiClient implements ApiLifecycle
{
    protected Retrofit xmlRetrofit;
    protected Retrofit jsonRetrofit;

    public String baseUrl = "https://api.vendor.example/vendor-apigw/api/";
	
	protected HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.BASIC;

    protected OkHttpClient httpClient;
    protected static Picasso picasso;
    /**
     * Static seconds shared by all instances; buildClients multiplies by 1000, so the default 250
     * gives 250000 ms for connect, read and write.
     */
    protected static int timeoutSeconds = 250;
    protected List<Interceptor> interceptors = new ArrayList<>();

    public static OkHttpClient.Builder createClientBuilder()
    {
        return new OkHttpClient.Builder();
    }


    @Override
    public void initBaseUrl()
    {
        // The preferences file is named after a login screen class, and one specific package name
        // switches to the other login screen's file.
        String prefName = LoginActivity.class.getName();

        if( AppContextHolder.getInstance().getContext().getPackageName().equals( "com.evnelio.homeowner" ) ) {
            prefName = LoginScreenActivity.class.getName();
        }

        if(xmlRetrofit == null || jsonRetrofit == null)
        {
            SharedPreferences preferences = AppContextHolder.getInstance().getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);

            String url = preferences.getString(LoginActivity.apiUrlKey,"https://api.vendor.example/vendor-apigw/api/");

            // Retrofit requires the base URL to end with a slash, so a stored value ending in /gw
            // becomes one ending in /gw/api/.
            if(!url.endsWith("/api/"))
            {
                url += "/api/";
            }
            baseUrl = url;
            buildClients(url != null ? url : "https://api.vendor.example/vendor-apigw/api/");
        }
    }

    @Override
    public void setBaseUrl(String url)
    {
        baseUrl = url;
    }

    @Override
    public void buildClients(String url)
    {
        baseUrl = url;
        // Application interceptors run in the order they are added. TimeoutInterceptor comes
        // first, so its pseudo headers are stripped and per-call timeouts applied before anything
        // else. The version header follows, then the conditional interceptors, then the extra
        // list.
        OkHttpClient.Builder tempClientBuilder = createClientBuilder()
                .addInterceptor(new TimeoutInterceptor())
                .addInterceptor(new ClientVersionInterceptor())
                .cookieJar(new DnsResolver())
                .followRedirects(true)
				.followSslRedirects(true)
			    .connectTimeout(timeoutSeconds*1000, TimeUnit.MILLISECONDS)
			    .readTimeout(timeoutSeconds*1000, TimeUnit.MILLISECONDS)
			    .writeTimeout(timeoutSeconds*1000, TimeUnit.MILLISECONDS)
			    .retryOnConnectionFailure(true);


        // Token mode adds RefreshTokenInterceptor for bearer tokens and 401 retries; otherwise an
        // AuthHeaderInterceptor is added at network level instead.
        if(AccessTokenManager.isTokenAuthEnabled())
        {
            tempClientBuilder.addNetworkInterceptor(new ErrorReportingInterceptor());
            tempClientBuilder.addInterceptor(new RefreshTokenInterceptor());
        }
        else
        {
            tempClientBuilder.addNetworkInterceptor(new AuthHeaderInterceptor());
        }

		
        if(logLevel != null)
        {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
			
            logger.setLevel(logLevel);
            tempClientBuilder.addNetworkInterceptor(logger);
        }

        if (AppContextHolder.isMockEnabled()) {
            tempClientBuilder.addInterceptor(new MockResponseInterceptor());

        }

        if(interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                tempClientBuilder = tempClientBuilder.addInterceptor(interceptor);
            }
        }

        httpClient = tempClientBuilder.build();

        // Built only once: later buildClients calls create a new HttpClient, but the image loader
        // keeps downloading through the first one.
        if(picasso == null) picasso = new Picasso.Builder(AppContextHolder.getInstance().getContext()).downloader(new OkHttp3Downloader(httpClient)).build();

        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(GregorianCalendar.class, new GregorianCalendarAdapter());

        final TreeStrategy treeStrategy = new TreeStrategy("sql-timestamp", "myLength");
        Persister persister = new Persister(treeStrategy,matcher);
        // Both adapters target GregorianCalendar, and Gson gives the later registration
        // precedence. Only fields marked @Expose are read or written.
        Gson mapper = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(GregorianCalendar.class, new com.evnelio.common.utils.GregorianCalendarDeserializer())
                .registerTypeAdapter(GregorianCalendar.class, new GregorianCalendarDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // The XML Retrofit wraps calls for RxJava; the JSON one has no call adapter, so its
        // services return plain Call objects.
        xmlRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(SimpleXmlConverterFactory.create(persister))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient)
                .build();

        jsonRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory( GsonConverterFactory.create( mapper ) )
                .build();
			
    }

    /**
     * Cancels every queued and running call on the shared client's dispatcher, and does nothing
     * before buildClients has run.
     */
    @Override
    public void cancelAll()
    {
        if(httpClient != null)
        {
            httpClient.dispatcher().cancelAll();
        }
    }

    public Retrofit getJsonRetrofit() {
        return jsonRetrofit;
    }
	
    /**
     * The field is static, so this changes the timeout for every instance, but only clients built
     * by a later buildClients call use it.
     */
    public void setTimeoutSeconds(int seconds)
    {
        timeoutSeconds = seconds;
    }
}
