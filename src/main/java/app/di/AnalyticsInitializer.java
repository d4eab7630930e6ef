package app.di;

import android.app.Application;

import g5.a_2;

public class AnalyticsInitializer {
    private final Application application;

    AnalyticsInitializer(Application application) {
        this.application = application;
    }

    public void initialize() {
        // Only these two exception types are caught. They are printed and not rethrown.
        try {
            a_2.a(application);
        } catch (z3.c_2 | z3.d_2 e) {
            e.printStackTrace();
        }
    }
}
