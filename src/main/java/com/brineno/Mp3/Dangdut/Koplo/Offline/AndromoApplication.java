/*
 * Application class that installs multidex before anything else runs. In onCreate it then creates
 * an event bus and keeps the app resources and context in static fields for global access. Last,
 * it reads the StartupManager and StartupRegistry holders and calls AdLoader.init, so these get
 * their one-time setup at launch.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    private static Resources appResources;
    private static Context appContext;

    private Bus bus;

    /**
     * Returns null until onCreate has stored the context.
     */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex has to be installed here, before any class in a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bus = new Bus();

        // Import resources and context

        appResources = getResources();
        appContext = getApplicationContext();

        // Initialize static instances

        StartupManager manager1 = StartupManager.Holder.INSTANCE;
        StartupManager manager2 = StartupManager.Holder.INSTANCE;
        StartupManager manager3 = StartupManager.Holder.INSTANCE;
        StartupManager manager4 = StartupManager.Holder.INSTANCE;
        AdLoader.init();
        StartupRegistry registry1 = StartupRegistry.Holder.INSTANCE;
        StartupRegistry registry2 = StartupRegistry.Holder.INSTANCE;
    }
}
