/*
 * Serves as the libxposed entry point. It records the process name when the module loads, then
 * acts only when the download UI package or the download provider package becomes ready. It stores
 * the API handle in ModuleRuntime, installs the provider-side settings bridge before the provider
 * hooks, and installs the UI hook sets in the UI package. Network-fix hooks go into both packages.
 * Each install step is wrapped so that a failure is logged and the remaining steps still run.
 */
package com.beltavik.enhance.xposed

import android.util.Log
import com.beltavik.enhance.abdm.AbdmSettings
import com.beltavik.enhance.abdm.XunleiHooks
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

/**
 * libxposed 模块入口。注入"下载"(UI) 与"下载核心"(provider) 两个进程。
 */
class ModuleEntry : XposedModule() {

    /**
     * Set in onModuleLoaded and later passed to NetworkFixHooks; it stays null until
     * onModuleLoaded has run.
     */
    private var processName: String? = null

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        processName = param.processName
        Log.i(ModuleRuntime.TAG, "onModuleLoaded process=${param.processName} systemServer=${param.isSystemServer}")
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        val pkg = param.packageName
        // Other packages return here, so ModuleRuntime.init runs only in these two packages.
        if (pkg != ModuleRuntime.UI_PKG && pkg != ModuleRuntime.PROVIDER_PKG) return
        ModuleRuntime.init(this)
        val cl = param.classLoader

        // 下载核心进程的设置桥，先于其他 hook 安装
        if (pkg == ModuleRuntime.PROVIDER_PKG) {
            try { AbdmSettings.installProviderBridge(this, cl) } catch (t: Throwable) {
                Log.e(ModuleRuntime.TAG, "ABDM settings bridge failed", t)
            }
        }
        Log.i(ModuleRuntime.TAG, "onPackageReady $pkg loader=$cl")

        if (pkg == ModuleRuntime.UI_PKG) {
            // hook "下载"(App) 注入
            HostResolvers.init(apkPathsOf(param))
            // Each install has its own try, so a throwing hook set does not skip the ones after
            // it.
            try { SettingsHooks.install(this, cl) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "SettingsHooks failed", t) }
            try { SplitPageHooks.install(this, cl) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "SplitPageHooks failed", t) }
            try { TaskDetailHooks.install(this, cl) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "TaskDetailHooks failed", t) }
            try { NewDownloadHooks.install(this, cl) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "NewDownloadHooks failed", t) }
            try { LocalNameHooks.install(this, cl) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "LocalNameHooks failed", t) }
        }

        if (pkg == ModuleRuntime.PROVIDER_PKG) {
            // hook "下载核心"
            try { XunleiHooks.install(this, cl) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "XunleiHooks(ABDM) failed", t) }
        }
        // Runs in both target packages and receives the process name recorded in onModuleLoaded.
        try { NetworkFixHooks.install(this, cl, processName) } catch (t: Throwable) { Log.e(ModuleRuntime.TAG, "NetworkFixHooks failed", t) }
    }

    /**
     * Returns the base APK path first, followed by any non-null split APK paths. It returns an
     * empty list if reading applicationInfo throws or gives null.
     */
    private fun apkPathsOf(param: XposedModuleInterface.PackageReadyParam): List<String> {
        val ai = runCatching { param.applicationInfo }.getOrNull() ?: return emptyList()
        return buildList {
            ai.sourceDir?.let { add(it) }
            ai.splitSourceDirs?.filterNotNull()?.let { addAll(it) }
        }
    }
}
