// Stand-in for the Downloads app (provider package): runs one download row through the Xunlei
// SDK, as the provider does: create the P2SP task from the row, start it, fill the state, poll
// the task until it succeeds, fails or is stopped, then release it.
package com.android.providers.downloads;

import android.content.Context;
import com.xunlei.downloadlib.XLDownloadManager;
import com.xunlei.downloadlib.parameter.GetTaskId;
import com.xunlei.downloadlib.parameter.P2spTaskParam;
import com.xunlei.downloadlib.parameter.XLTaskInfo;
import io.github.libxposed.api.XposedDispatch;
import java.io.File;

public class DownloadThread implements Runnable {
    /** Task states the SDK reports in XLTaskInfo.mTaskStatus. */
    private static final int TASK_SUCCESS = 2;
    private static final int TASK_FAILED = 3;
    private static final long POLL_MS = 200;

    /** What the provider learns of the download before it records the row's file. */
    public static class State {
        public long mContentLength = -1;
        public String mMimeType;
        public boolean mMimeTypeFromHead;
        public String mFilename;
        public String mDownloadingFileName;
    }

    private final Context mContext;
    private final DownloadInfo mInfo;
    private final XLDownloadManager mXl;

    public DownloadThread(Context context, DownloadInfo info, XLDownloadManager xl) {
        mContext = context;
        mInfo = info;
        mXl = xl;
    }

    @Override
    public void run() {
        XposedDispatch.run(this, DownloadThread.class, "run", new Object[0], a -> {
            runTask();
            return null;
        });
    }

    private void runTask() throws InterruptedException {
        if (!mInfo.isReady()) {
            mInfo.mStatus = DownloadInfo.STATUS_QUEUED_FOR_WIFI;
            return;
        }
        if (!mInfo.mAllowRoaming && mInfo.isRoaming()) {
            mInfo.mStatus = DownloadInfo.STATUS_WAITING_FOR_NETWORK;
            return;
        }
        P2spTaskParam param = new P2spTaskParam();
        param.mUrl = mInfo.mUri;
        param.mFileName = mInfo.mHint;
        param.mFilePath = mInfo.mDestination;
        param.mCookie = mInfo.mCookies;
        param.mRefUrl = mInfo.mReferer;
        GetTaskId id = new GetTaskId();
        if (mXl.createP2spTask(param, id) != XLDownloadManager.SUCCESS) {
            mInfo.mStatus = DownloadInfo.STATUS_UNKNOWN_ERROR;
            return;
        }
        long taskId = id.mTaskId;
        for (String[] header : mInfo.mRequestHeaders) mXl.setHttpHeaderProperty(taskId, header[0], header[1]);
        mXl.setSpeedLimit(taskId, mInfo.mMaxBytesPerSecond);
        mInfo.mStatus = DownloadInfo.STATUS_RUNNING;
        mXl.startTask(taskId);
        State state = new State();
        setupState(state, taskId);
        mInfo.mFileName = state.mFilename;
        XLTaskInfo info = new XLTaskInfo();
        while (true) {
            if (mInfo.mDeleted) {
                markDeleted(taskId);
                mXl.stopTask(taskId);
                if (mInfo.mDeleteFile) {
                    mXl.deleteTask(taskId, true);
                    if (state.mFilename != null) new File(state.mFilename).delete();
                } else {
                    mXl.releaseTask(taskId);
                }
                return;
            }
            if (mInfo.mControl == DownloadInfo.CONTROL_PAUSED) {
                mXl.stopTask(taskId);
                mXl.releaseTask(taskId);
                mInfo.mStatus = DownloadInfo.STATUS_PAUSED_BY_APP;
                return;
            }
            mXl.getTaskInfo(taskId, 1, info);
            mInfo.mCurrentBytes = info.mDownloadSize;
            mInfo.mTotalBytes = info.mFileSize;
            if (info.mTaskStatus == TASK_SUCCESS || info.mTaskStatus == TASK_FAILED) break;
            Thread.sleep(POLL_MS);
        }
        mInfo.mStatus = info.mTaskStatus == TASK_SUCCESS ? DownloadInfo.STATUS_SUCCESS : DownloadInfo.STATUS_UNKNOWN_ERROR;
        mXl.releaseTask(taskId);
    }

    /** Fills the state of a started task: where its file goes and how long it is. */
    private void setupState(State state, long taskId) {
        XposedDispatch.run(this, DownloadThread.class, "setupState", new Object[] {state, taskId}, a -> {
            state.mFilename = new File(mInfo.mDestination, mInfo.mTitle).getPath();
            return null;
        });
    }

    /** The row was deleted while its task runs. */
    private void markDeleted(long taskId) {
        XposedDispatch.run(this, DownloadThread.class, "markDeleted", new Object[] {taskId}, a -> null);
    }
}
