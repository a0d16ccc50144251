package com.beltavik.enhance.abdm

import android.content.ContentProvider
import android.content.Context
import com.beltavik.enhance.xposed.Trace
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Method

/**
 * Joins the provider's Xunlei SDK calls to [XunleiCompat]. New tasks go to the AB engine while
 * [AbdmSettings] has it enabled; every later call for a task id that XunleiCompat holds goes to
 * it, and anything else stays with the host's own Xunlei code.
 */
object XunleiHooks {
    private const val SDK = "com.xunlei.downloadlib.XLDownloadManager"
    private const val THREAD = "com.android.providers.downloads.DownloadThread"
    private const val PROVIDER = "com.android.providers.downloads.provider.DownloadProvider"

    /** The DownloadThread running on this thread, so a new task can take its row's id and name. */
    private val runningThread = ThreadLocal<Any?>()

    fun install(api: XposedInterface, cl: ClassLoader) {
        val provider = Class.forName(PROVIDER, false, cl)
        api.hook(provider.getDeclaredMethod("onCreate")).intercept { chain ->
            val result = chain.proceed()
            (chain.thisObject as ContentProvider).context?.let { XunleiCompat.attach(it) }
            result
        }

        val thread = Class.forName(THREAD, false, cl)
        api.hook(thread.getDeclaredMethod("run")).intercept { chain ->
            runningThread.set(chain.thisObject)
            try { chain.proceed() } finally { runningThread.remove() }
        }
        val state = Class.forName("$THREAD\$State", false, cl)
        api.hook(thread.getDeclaredMethod("setupState", state, Long::class.javaPrimitiveType)).intercept { chain ->
            val tid = chain.getArg<Long>(1)
            if (!XunleiCompat.hasTask(tid)) return@intercept chain.proceed()
            XunleiCompat.prepareState(tid, chain.getArg<Any>(0))
            null
        }
        api.hook(thread.getDeclaredMethod("markDeleted", Long::class.javaPrimitiveType)).intercept { chain ->
            XunleiCompat.markTaskDeleted(chain.getArg(0))
            chain.proceed()
        }

        val sdk = Class.forName(SDK, false, cl)
        api.hook(sdkMethod(sdk, "createP2spTask")).intercept { chain ->
            val enabled = runCatching { AbdmSettings.load().enabled }.getOrDefault(false)
            if (!enabled) return@intercept chain.proceed()
            val host = runningThread.get()
            val info = host?.let { field(it, "mInfo") }
            XunleiCompat.createP2spTask(
                host?.let { field(it, "mContext") } as? Context,
                chain.getArg(0), chain.getArg(1),
                info?.let { field(it, "mId") } as? Long ?: -1L,
                info?.let { field(it, "mTitle") } as? String,
            )
        }
        route(api, sdk, "setHttpHeaderProperty") { c -> XunleiCompat.setHeader(c.getArg(0), c.getArg(1), c.getArg(2)); XunleiCompat.LXL_SUCCESS }
        route(api, sdk, "setSpeedLimit") { c -> XunleiCompat.setSpeedLimit(c.getArg(0), c.getArg(1)) }
        route(api, sdk, "startTask") { c -> XunleiCompat.startTask(c.getArg(0)) }
        route(api, sdk, "stopTask") { c -> XunleiCompat.stopTask(c.getArg(0)) }
        route(api, sdk, "releaseTask") { c -> XunleiCompat.releaseTask(c.getArg(0)) }
        route(api, sdk, "deleteTask") { c -> XunleiCompat.deleteTask(c.getArg(0), c.getArg(1)) }
        route(api, sdk, "getTaskInfo") { c -> XunleiCompat.getTaskInfo(c.getArg(0), c.getArg<Any>(2)) }
        Trace.log("XunleiHooks installed")
    }

    /** Sends a task call to XunleiCompat when it holds the task id (the first argument). */
    private fun route(api: XposedInterface, sdk: Class<*>, name: String, call: (XposedInterface.Chain) -> Int) {
        api.hook(sdkMethod(sdk, name)).intercept { chain ->
            if (XunleiCompat.hasTask(chain.getArg(0))) call(chain) else chain.proceed()
        }
    }

    private fun sdkMethod(sdk: Class<*>, name: String): Method = sdk.declaredMethods.single { it.name == name }

    private fun field(obj: Any, name: String): Any? =
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj)
}
