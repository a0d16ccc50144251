package com.beltavik.enhance.abdm

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.util.AtomicFile
import com.beltavik.enhance.xposed.Trace
import io.github.libxposed.api.XposedInterface
import java.io.File
import java.io.FileNotFoundException
import java.util.Properties

object AbdmSettings {
    private const val TAG = "DLM-Settings"
    /**
     * The call() method name that selects the bridge; every other name is handed to the original
     * provider unchanged.
     */
    private const val METHOD = "com.beltavik.enhance.abdm.settings.v1"
    private const val OP_READ = "read"
    private const val OP_UPDATE = "update"
    private val URI: Uri = Uri.parse("content://downloads")
    /**
     * Serializes each read-patch-write of the file within one process, so two updates cannot
     * interleave between readPrivate and writePrivate.
     */
    private val lock = Any()
    /**
     * Set only by installProviderBridge; volatile so load and update on other threads see the
     * switch to direct file access.
     */
    @Volatile private var providerProcess = false

    /**
     * Defaults match the fallbacks in readPrivate, and a fresh Values() is the base that load and
     * update fill from a returned Bundle.
     */
    data class Values(
        var enabled: Boolean = true,
        var threads: Int = 8,
        var dynamicPart: Boolean = true,
        var minPartKb: Int = 512,
        var speedLimitMbps: Long = 0,
        var retry: Int = 3,
        var maxConcurrent: Int = 3,
        var sparse: Boolean = true,
        var debugLog: Boolean = true,
        var downloadDir: String = "",
    )

    /**
     * Looks up the current Application by reflection; any failure, or no application yet, yields
     * null.
     */
    private fun application(): Application? = runCatching {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? Application
    }.getOrNull()

    /**
     * Must run in the DownloadProvider process with that process's class loader; only after it do
     * load and update there bypass the bridge.
     */
    fun installProviderBridge(api: XposedInterface, cl: ClassLoader) {
        providerProcess = true
        val clazz = Class.forName("com.android.providers.downloads.provider.DownloadProvider", false, cl)
        val method = clazz.getDeclaredMethod("call", String::class.java, String::class.java, Bundle::class.java).apply {
            isAccessible = true
        }
        Trace.log("installProviderBridge: hooked ${clazz.name}.call")
        // Serves settings requests inside DownloadProvider; other call() methods pass through.
        api.hook(method).intercept { chain ->
            val method = chain.getArg<Any?>(0) as? String
            if (method != METHOD) return@intercept chain.proceed()
            Trace.log("settings bridge HIT op=${chain.getArg<Any?>(1)}")
            val provider = chain.thisObject as ContentProvider
            val context = provider.context
                ?: throw IllegalArgumentException("DownloadProvider context unavailable")
            // Only the downloads UI package's uid or the provider's own uid may use the bridge; if
            // the UI package is not installed, getApplicationInfo throws and every bridge call
            // fails.
            val caller = Binder.getCallingUid()
            val ui = context.packageManager.getApplicationInfo(
                "com.android.providers.downloads.ui", 0
            ).uid
            if (caller != ui && caller != android.os.Process.myUid()) {
                throw SecurityException("Unauthorized ABDM settings caller")
            }
            when (chain.getArg<Any?>(1) as? String) {
                // The returned Bundle becomes the call() result.
                OP_READ -> synchronized(lock) { readPrivate(context).toBundle() }
                OP_UPDATE -> synchronized(lock) {
                    // A missing or non-Bundle patch throws IllegalArgumentException; the merged
                    // values leave the lock before AbdmEngine.applySettings runs and the Bundle is
                    // built.
                    val patch = requireNotNull(chain.getArg<Any?>(2) as? Bundle)
                    val values = readPrivate(context)
                    values.apply(patch)
                    writePrivate(context, values)
                    values
                }.also { values ->
                    AbdmEngine.applySettings(values)
                }.toBundle()
                "parts" -> {
                    val args = chain.getArg<Any?>(2) as? Bundle
                    // A missing args Bundle or host_id key becomes -1.
                    AbdmEngine.partSnapshot(context, args?.getLong("host_id", -1L) ?: -1L)
                }
                else -> throw IllegalArgumentException("Unknown ABDM settings operation")
            }
        }
    }

    /**
     * AtomicFile keeps the old contents recoverable if a write is interrupted.
     */
    private fun file(context: Context): AtomicFile =
        AtomicFile(File(context.filesDir, "abdm/abdm_settings.properties"))

    private fun readPrivate(context: Context): Values {
        val target = file(context)
        val properties = Properties()
        try {
            target.openRead().use(properties::load)
        } catch (error: FileNotFoundException) {
            // Only a truly absent file means defaults; a FileNotFoundException while the file
            // exists is rethrown.
            if (target.baseFile.exists()) throw error
            return Values()
        }
        // Each key falls back on its own: threads=500 reads as 256, threads=abc as 8, and
        // enabled=yes fails the strict parse and reads as true.
        return Values(
            enabled = properties.getProperty("enabled")?.toBooleanStrictOrNull() ?: true,
            threads = (properties.getProperty("threads")?.toIntOrNull() ?: 8).coerceIn(1, 256),
            dynamicPart = properties.getProperty("dynamic_part")?.toBooleanStrictOrNull() ?: true,
            minPartKb = (properties.getProperty("min_part_kb")?.toIntOrNull() ?: 512).coerceIn(1, 2097152),
            speedLimitMbps = (properties.getProperty("speed_limit_mbps")?.toLongOrNull() ?: 0).coerceAtLeast(0),
            retry = (properties.getProperty("retry")?.toIntOrNull() ?: 3).coerceIn(0, 1024),
            maxConcurrent = (properties.getProperty("max_concurrent")?.toIntOrNull() ?: 3).coerceAtLeast(0),
            sparse = properties.getProperty("sparse")?.toBooleanStrictOrNull() ?: true,
            debugLog = properties.getProperty("debug_log")?.toBooleanStrictOrNull() ?: true,
            downloadDir = properties.getProperty("download_dir").orEmpty(),
        )
    }

    private fun writePrivate(context: Context, values: Values) {
        val target = file(context)
        // The parent is filesDir/abdm, created on first write.
        val parent = requireNotNull(target.baseFile.parentFile)
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IllegalStateException("Cannot create private settings directory")
        }
        val properties = Properties().apply {
            setProperty("enabled", values.enabled.toString())
            setProperty("threads", values.threads.toString())
            setProperty("dynamic_part", values.dynamicPart.toString())
            setProperty("min_part_kb", values.minPartKb.toString())
            setProperty("speed_limit_mbps", values.speedLimitMbps.toString())
            setProperty("retry", values.retry.toString())
            setProperty("max_concurrent", values.maxConcurrent.toString())
            setProperty("sparse", values.sparse.toString())
            setProperty("debug_log", values.debugLog.toString())
            setProperty("download_dir", values.downloadDir)
        }
        // finishWrite commits the new contents; on any error failWrite discards them, keeping the
        // previous file, and the error propagates.
        val stream = target.startWrite()
        try {
            properties.store(stream, "BeltaVikEnhance ABDM settings")
            target.finishWrite(stream)
        } catch (error: Throwable) {
            target.failWrite(stream)
            throw error
        }
    }

    /**
     * Keys match the property names, so apply(toBundle()) rebuilds the same values.
     */
    private fun Values.toBundle(): Bundle = Bundle().apply {
        putBoolean("enabled", enabled); putInt("threads", threads)
        putBoolean("dynamic_part", dynamicPart); putInt("min_part_kb", minPartKb)
        putLong("speed_limit_mbps", speedLimitMbps); putInt("retry", retry)
        putInt("max_concurrent", maxConcurrent); putBoolean("sparse", sparse)
        putBoolean("debug_log", debugLog); putString("download_dir", downloadDir)
    }

    /**
     * Only keys present in the Bundle change a field. A key holding the wrong type reads as 0 or
     * false, so threads sent as a Long becomes 0 and is clamped to 1.
     */
    private fun Values.apply(bundle: Bundle) {
        if (bundle.containsKey("enabled")) enabled = bundle.getBoolean("enabled")
        if (bundle.containsKey("threads")) threads = bundle.getInt("threads").coerceIn(1, 256)
        if (bundle.containsKey("dynamic_part")) dynamicPart = bundle.getBoolean("dynamic_part")
        if (bundle.containsKey("min_part_kb")) minPartKb = bundle.getInt("min_part_kb").coerceIn(1, 2097152)
        if (bundle.containsKey("speed_limit_mbps"))
            speedLimitMbps = bundle.getLong("speed_limit_mbps").coerceAtLeast(0)
        if (bundle.containsKey("retry")) retry = bundle.getInt("retry").coerceIn(0, 1024)
        if (bundle.containsKey("max_concurrent"))
            maxConcurrent = bundle.getInt("max_concurrent").coerceAtLeast(0)
        if (bundle.containsKey("sparse")) sparse = bundle.getBoolean("sparse")
        if (bundle.containsKey("debug_log")) debugLog = bundle.getBoolean("debug_log")
        if (bundle.containsKey("download_dir"))
            downloadDir = bundle.getString("download_dir").orEmpty()
    }

    /**
     * Fails when no Application exists yet.
     */
    private fun context(): Context = application()
        ?: throw IllegalStateException("Host application not ready")

    fun load(): Values {
        val context = context()
        if (providerProcess) {
            // When the host package differs, a package context for the downloads package is used
            // so filesDir points at the same file the bridge uses.
            val provider = if (context.packageName == "com.android.providers.downloads") {
                context
            } else {
                context.createPackageContext("com.android.providers.downloads", 0)
            }
            return synchronized(lock) { readPrivate(provider) }
        }
        // Outside the provider, reads go through the bridge; a null reply throws.
        val out = context.contentResolver.call(URI, METHOD, OP_READ, null)
            ?: throw IllegalStateException("DownloadProvider settings bridge unavailable")
        return Values().apply { apply(out) }
    }

    fun update(block: (Values) -> Unit): Values {
        val current = load()
        // The fields are primitives and a String, so block's edits to the copy leave current
        // untouched.
        val next = current.copy().apply(block)
        val bundle = next.toBundle()
        val old = current.toBundle()
        // Only the keys changed by block are sent, so concurrent edits of other keys survive.
        val changes = Bundle().apply {
            for (key in bundle.keySet()) {
                // Unchanged keys are skipped: if block raises threads from 8 to 16, only threads
                // is sent. If nothing changed, the stored values are still re-read, rewritten and
                // returned.
                if (bundle.get(key) == old.get(key)) continue
                when (val value = bundle.get(key)) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is String -> putString(key, value)
                }
            }
        }
        val context = context()
        if (providerProcess) {
            val provider = if (context.packageName == "com.android.providers.downloads") {
                context
            } else {
                context.createPackageContext("com.android.providers.downloads", 0)
            }
            // The file is re-read here rather than reusing current, so values written since load
            // are merged, not overwritten.
            return synchronized(lock) {
                val values = readPrivate(provider)
                values.apply(changes)
                writePrivate(provider, values)
                values
            }
        }
        // The bridge replies with the merged values after writing them, so the result reflects
        // other keys stored by other callers.
        val out = context.contentResolver.call(URI, METHOD, OP_UPDATE, changes)
            ?: throw IllegalStateException("DownloadProvider settings write failed")
        return Values().apply { apply(out) }
    }
}
