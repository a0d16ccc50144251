// Stand-in for the Downloads app (provider package): the application context of the provider's
// own process. On the phone the provider runs in a process of its own; here it shares the
// Robolectric process, so its package context is wrapped to answer as its application.
package com.android.providers.downloads;

import android.content.Context;
import android.content.ContextWrapper;

public class ProviderProcess extends ContextWrapper {
    public ProviderProcess(Context packageContext) {
        super(packageContext);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
