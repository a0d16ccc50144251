// Stand-in for the Downloads app (UI package): the base activity. It holds the activity's
// fragments and passes onStart/onResume on to them; onNewIntent runs through the framework's
// dispatcher (the module hooks it).
package com.android.providers.downloads.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.h;
import io.github.libxposed.api.XposedDispatch;

public class a extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    /** Shows a preference page as this activity's content. */
    protected void showPage(h page, Bundle savedInstanceState) {
        fragments.add(page);
        page.onCreate(savedInstanceState);
        setContentView(page.getListView());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        XposedDispatch.run(this, a.class, "onNewIntent", new Object[] {intent}, x -> {
            super.onNewIntent((Intent) x[0]);
            return null;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Fragment f : fragments.getFragments()) f.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Fragment f : fragments.getFragments()) f.onResume();
    }
}
