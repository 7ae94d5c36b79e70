package jp.gr.java_conf.siranet.sky;

import android.app.Application;

import androidx.work.Configuration;

/**
 * The application object: it holds the one Storage that every screen shares, and starts WorkManager when it is
 * first asked for.
 */
public class MyApplication extends Application implements Configuration.Provider {
    private static MyApplication instance;
    private final Storage storage = new Storage();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public Storage getStorage() {
        return storage;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
