// Stand-in for the Downloads app (UI package): the settings activity, showing J0.j.
package com.android.providers.downloads.ui.activity;

import android.os.Bundle;

public class DownloadSettingActivity extends a {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置");
        showPage(new J0.j(), savedInstanceState);
    }
}
