// Stand-in for the Downloads app's Xunlei SDK (provider package): the P2SP engine the provider
// drives. It downloads nothing: every call answers failure. Each call runs through the
// framework's dispatcher, since the module hooks them all.
package com.xunlei.downloadlib;

import com.xunlei.downloadlib.parameter.GetTaskId;
import com.xunlei.downloadlib.parameter.P2spTaskParam;
import com.xunlei.downloadlib.parameter.XLTaskInfo;
import io.github.libxposed.api.XposedDispatch;

public class XLDownloadManager {
    public static final int SUCCESS = 9000;
    public static final int FAIL = 1;

    private int call(String name, Object... args) {
        return (int) XposedDispatch.run(this, XLDownloadManager.class, name, args, a -> FAIL);
    }

    public int createP2spTask(P2spTaskParam param, GetTaskId taskId) {
        return call("createP2spTask", param, taskId);
    }

    public int setHttpHeaderProperty(long taskId, String key, String value) {
        return call("setHttpHeaderProperty", taskId, key, value);
    }

    public int setSpeedLimit(long taskId, long limit) {
        return call("setSpeedLimit", taskId, limit);
    }

    public int startTask(long taskId) {
        return call("startTask", taskId);
    }

    public int stopTask(long taskId) {
        return call("stopTask", taskId);
    }

    public int releaseTask(long taskId) {
        return call("releaseTask", taskId);
    }

    public int deleteTask(long taskId, boolean removeFile) {
        return call("deleteTask", taskId, removeFile);
    }

    public int getTaskInfo(long taskId, int flag, XLTaskInfo info) {
        return call("getTaskInfo", taskId, flag, info);
    }
}
