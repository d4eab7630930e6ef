/*
 * Request-and-callback contract: the view passes a DataCallback, and the provider later answers
 * through onError with a message or through onDataLoaded with the data.
 */
package provider;

import dashboard.ChartsDataSource;

/**
 * Gives a chart view (EnergyBalanceView) the data of its page on request; ChartsFragment provides
 * it and answers through the callback on the main thread.
 */
public interface DataProvider {

    void requestChartData(DataCallback callback);

    interface DataCallback {
        void onError(String error);

        void onDataLoaded(ChartsDataSource dataSource);
    }
}
