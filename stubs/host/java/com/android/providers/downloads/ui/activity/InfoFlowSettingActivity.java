// Stand-in for the Downloads app (UI package): the info-flow settings activity, showing J0.m.
// onCreate runs through the framework's dispatcher (the module hooks it).
package com.android.providers.downloads.ui.activity;

import android.os.Bundle;
import io.github.libxposed.api.XposedDispatch;

public class InfoFlowSettingActivity extends a {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XposedDispatch.run(this, InfoFlowSettingActivity.class, "onCreate", new Object[] {savedInstanceState}, x -> {
            super.onCreate((Bundle) x[0]);
            setTitle("信息流设置");
            showPage(new J0.m(), (Bundle) x[0]);
            return null;
        });
    }
}
