/*
 * Keeps the single Application instance reachable through a static getter, along with a
 * TravelManager and a LiveData of export progress. ExportService writes to that LiveData and other
 * code can observe it. The Logger is initialised before the TravelManager is built. WorkManager
 * gets a default configuration whenever it asks for one.
 */
package com.app.LiveGPSTracker.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Configuration;

import com.lib.logger.Logger;

/**
 * Holds the app-wide travel store and export progress. As a Configuration.Provider it lets
 * WorkManager start on demand.
 */
public class App_Application extends Application implements Configuration.Provider {
    private static App_Application instance;
    private TravelManager travelManager;
    private final MutableLiveData<ExportService.ExportProgress> exportProgress = new MutableLiveData<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate, so getInstance() returns null until the Application has been
        // created.
        instance = this;
        Logger.init(this);
        travelManager = new TravelManager(this);
    }

    public static App_Application getInstance() {
        return instance;
    }

    public TravelManager getTravelManager() {
        return travelManager;
    }

    public MutableLiveData<ExportService.ExportProgress> getExportProgress() {
        return exportProgress;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
