/*
 * Holds constants for the target packages and the log tag, plus the shared XposedInterface handle.
 */
package com.beltavik.enhance.xposed

import io.github.libxposed.api.XposedInterface

/** 运行期共享 API 句柄处。onPackageReady 时初始化。 */
object ModuleRuntime {
    const val MODULE_PKG = "com.example.dlmanagerenhance"
    const val TAG = "BeltaVikEnhance"
    const val UI_PKG = "com.android.providers.downloads.ui"          // 下载
    const val PROVIDER_PKG = "com.android.providers.downloads"       // 下载核心

    @Volatile
    lateinit var api: XposedInterface

    fun init(api: XposedInterface) {
        this.api = api
    }
}
