// Stand-in for the Downloads app (UI package): the "新建下载" page other apps open with a URL.
package com.android.providers.downloads.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.github.libxposed.api.XposedDispatch;

public class NewDownloadTaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XposedDispatch.run(this, NewDownloadTaskActivity.class, "onCreate", new Object[]{savedInstanceState}, a -> {
            super.onCreate((Bundle) a[0]);
            TextView page = new TextView(this);
            page.setText(getIntent().getDataString());
            setContentView(page);
            return null;
        });
    }
}
