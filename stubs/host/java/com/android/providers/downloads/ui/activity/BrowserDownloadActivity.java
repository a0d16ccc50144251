// Stand-in for the Downloads app (UI package): the activity a browser hands its downloads to. Its
// page shows the URL of the latest intent.
package com.android.providers.downloads.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.github.libxposed.api.XposedDispatch;

public class BrowserDownloadActivity extends Activity {
    private TextView page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XposedDispatch.run(this, BrowserDownloadActivity.class, "onCreate", new Object[]{savedInstanceState}, a -> {
            super.onCreate((Bundle) a[0]);
            page = new TextView(this);
            setContentView(page);
            onNewIntent(getIntent());
            return null;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        XposedDispatch.run(this, BrowserDownloadActivity.class, "onNewIntent", new Object[]{intent}, a -> {
            super.onNewIntent((Intent) a[0]);
            setIntent((Intent) a[0]);
            page.setText(((Intent) a[0]).getDataString());
            return null;
        });
    }
}
