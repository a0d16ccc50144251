// Stand-in for the Downloads app (UI package): the download list delegate showing the Xunlei header.
package com.android.providers.downloads.ui;

import android.view.View;
import android.widget.TextView;
import io.github.libxposed.api.XposedDispatch;

public class DownloadListDelegate {
    private final TextView xlTip;

    public DownloadListDelegate(TextView xlTip) {
        this.xlTip = xlTip;
    }

    public void updateXlTipVisibility() {
        XposedDispatch.run(this, DownloadListDelegate.class, "updateXlTipVisibility", new Object[0], x -> {
            xlTip.setVisibility(View.VISIBLE);
            return null;
        });
    }
}
