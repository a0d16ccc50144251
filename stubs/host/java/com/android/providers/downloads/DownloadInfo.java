// Stand-in for the Downloads app (provider package): one download row, with the readiness and
// roaming checks the provider consults before it starts the row.
package com.android.providers.downloads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import io.github.libxposed.api.XposedDispatch;
import java.util.ArrayList;
import java.util.List;

public class DownloadInfo {
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED_BY_APP = 193;
    public static final int STATUS_WAITING_FOR_NETWORK = 195;
    public static final int STATUS_QUEUED_FOR_WIFI = 196;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_UNKNOWN_ERROR = 491;
    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;
    /** Network type bits, as the platform's DownloadManager.Request gives them. */
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;

    private final Context mContext;
    public long mId;
    public String mUri;
    public String mTitle;
    public String mHint;
    public String mDestination;
    public String mCookies;
    public String mReferer;
    public final List<String[]> mRequestHeaders = new ArrayList<>();
    public long mMaxBytesPerSecond;
    public int mAllowedNetworkTypes = ~0;
    public boolean mAllowMetered = true;
    public boolean mAllowRoaming = true;
    public volatile int mControl = CONTROL_RUN;
    public volatile boolean mDeleted;
    public volatile boolean mDeleteFile;
    public volatile int mStatus;
    public volatile long mCurrentBytes;
    public volatile long mTotalBytes = -1;
    public volatile String mFileName;

    public DownloadInfo(Context context) {
        mContext = context;
    }

    /** Whether the active network is one this row may use. */
    public boolean isReady() {
        return (boolean) XposedDispatch.run(this, DownloadInfo.class, "isReady", new Object[0], a -> {
            NetworkInfo network = mContext.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) return false;
            int type = network.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
            return (mAllowedNetworkTypes & type) != 0 && (mAllowMetered || type == NETWORK_WIFI);
        });
    }

    /** Whether the active network is roaming. */
    public boolean isRoaming() {
        return (boolean) XposedDispatch.run(this, DownloadInfo.class, "isRoaming", new Object[0], a -> {
            NetworkInfo network = mContext.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            return network != null && network.isRoaming();
        });
    }
}
