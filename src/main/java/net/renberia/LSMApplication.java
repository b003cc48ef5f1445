package net.renberia;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's application. Keeps the application context for the code that has no other one.
 */
public class LSMApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
