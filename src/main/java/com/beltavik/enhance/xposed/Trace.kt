/*
 * Writes diagnostics to logcat and appends them, with a timestamp and process id, to a size-capped
 * file in the configured download directory. Output can be switched off at runtime.
 */
package com.beltavik.enhance.xposed

import android.util.Log
import com.beltavik.enhance.abdm.AbdmSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 诊断追踪：写 logcat 与日志文件，标签 `DLM`。 */
object Trace {
    private const val TAG = "DLM"
    /** Enabled by default. */
    @Volatile
    @get:JvmName("isEnabled")
    var enabled = true
        set(value) {
            field = value
            // The state change always reaches logcat, but the marker line is written only when
            // enabling, because log returns early while disabled.
            Log.i(TAG, "trace enabled=$value")
            if (value) log("---- trace enabled ----")
        }

    private const val LOG_NAME = "beltavik_enhance.log"
    /**
     * When the file grows past 2 MiB it is deleted and restarted, not rotated.
     */
    private const val MAX_SIZE = 2L * 1024 * 1024
    private const val DEFAULT_DIR = "/storage/emulated/0/Download/DLManager"
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    private fun logDir(): String = runCatching {
        val u = AbdmSettings.load().downloadDir.trim()
        // Relative values such as "Download/x", and load failures, fall back to DEFAULT_DIR.
        if (u.startsWith("/")) u else DEFAULT_DIR
    }.getOrDefault(DEFAULT_DIR)

    /** Writes to logcat and to the log file in the configured download directory. */
    fun log(msg: String) {
        if (!enabled) return
        Log.i(TAG, msg)
        runCatching {
            val f = File(logDir(), LOG_NAME)
            f.parentFile?.mkdirs()
            if (f.exists() && f.length() > MAX_SIZE) f.delete()
            // SimpleDateFormat is not thread-safe, so the shared formatter is locked.
            f.appendText("${synchronized(fmt) { fmt.format(Date()) }} [${android.os.Process.myPid()}] $msg\n")
        }.onFailure { Log.d(TAG, "cannot write debug log (${it.javaClass.simpleName})") }
    }
    fun log(msg: String, t: Throwable) = log("$msg\n${Log.getStackTraceString(t)}")
}
