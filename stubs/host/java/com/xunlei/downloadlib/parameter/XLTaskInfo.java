// Stand-in for the Downloads app's Xunlei SDK (provider package): a task's state, filled by
// getTaskInfo.
package com.xunlei.downloadlib.parameter;

public class XLTaskInfo {
    public long mTaskId;
    public int mTaskStatus;
    public long mDownloadSize;
    public long mFileSize;
    public long mDownloadSpeed;
    public long mOriginSpeed;
    public long mP2SSpeed;
    public int mErrorCode;
    public String mFileName;
}
