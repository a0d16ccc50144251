// Stand-in for the Downloads app (UI package): the task detail page, showing the task from its
// intent (extras id, title, path, url); it binds on create and again on resume.
package com.android.providers.downloads.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import com.android.providers.downloads.ui.R;
import io.github.libxposed.api.XposedDispatch;

public class DownloadTaskDetailActivity extends Activity {
    private K0.b task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pages_detail);
        Intent intent = getIntent();
        task = new K0.b();
        task.b = intent.getLongExtra("id", -1);
        task.c = intent.getStringExtra("title");
        task.i = intent.getStringExtra("path");
        task.o = intent.getStringExtra("url");
        a(task);
    }

    @Override
    protected void onResume() {
        super.onResume();
        a(task);
    }

    private void a(K0.b t) {
        XposedDispatch.run(this, DownloadTaskDetailActivity.class, "a", new Object[]{t}, x -> {
            ((TextView) findViewById(R.id.task_name)).setText(((K0.b) x[0]).e());
            return null;
        });
    }
}
