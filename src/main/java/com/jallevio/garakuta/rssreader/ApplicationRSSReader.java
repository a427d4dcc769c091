package com.jallevio.garakuta.rssreader;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Configures WorkManager on demand, so WorkManager.getInstance works without the startup provider.
 */
public class ApplicationRSSReader extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
