package com.prirovex.laguperpisahansekolah;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for the helpers that are called without one.
 */
public class AndromoApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
