package jp.gr.java_conf.siranet.sky;

import android.app.Application;

/**
 * The application object: it holds the one Storage that every screen shares.
 */
public class MyApplication extends Application {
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
}
