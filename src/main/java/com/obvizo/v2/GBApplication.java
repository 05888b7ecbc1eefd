/*
 * Stores the application context in a static field when the Application is created, so code with
 * no Context at hand, such as Settings, can reach resources; getAppContext returns null until
 * onCreate has run.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, which keeps the application context for code without a context at hand
 */
public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /**
     * Returns the application context
     * @return the application context kept in {@link #onCreate()}
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
