// Stand-in for the Downloads app (UI package): its Application, reachable through j().
package com.android.providers.downloads.ui.app;

import android.app.Application;
import android.content.Context;

public class GlobalApplication extends Application {
    private static GlobalApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context j() {
        return instance;
    }
}
