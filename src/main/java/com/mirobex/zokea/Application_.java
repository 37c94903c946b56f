package com.mirobex.zokea;

/**
 * The application class named in the manifest. It keeps itself as the instance before anything
 * else runs in onCreate.
 */
public final class Application_
        extends Application {

    private static Application INSTANCE_;

    public static Application getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        super.onCreate();
    }
}
