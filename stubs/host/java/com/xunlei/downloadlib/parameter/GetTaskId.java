// Stand-in for the Downloads app's Xunlei SDK (provider package): receives a new task's id.
package com.xunlei.downloadlib.parameter;

public class GetTaskId {
    public long mTaskId;
}
