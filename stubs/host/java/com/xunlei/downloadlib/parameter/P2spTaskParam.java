// Stand-in for the Downloads app's Xunlei SDK (provider package): a new P2SP task's parameters.
package com.xunlei.downloadlib.parameter;

public class P2spTaskParam {
    public String mUrl;
    public String mFileName;
    public String mFilePath;
    public String mCookie;
    public String mRefUrl;
    public String mUser;
    public String mPass;
}
