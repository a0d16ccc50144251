package com.beltavik.enhance.abdm

import android.content.Context
import android.os.Environment
import android.util.Base64
import com.beltavik.enhance.xposed.Trace
import ir.amirab.downloader.downloaditem.DownloadJobStatus
import ir.amirab.downloader.downloaditem.DownloadStatus
import ir.amirab.util.FileNameValidator
import java.io.File
import java.lang.reflect.Field
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Emulates the Xunlei P2SP task API on top of the ABDM engine:
 *
 *   createP2spTask          (registers a pending task, no traffic yet)
 *     -> setHeader(...)     (collected into the pending task, not applied to the engine)
 *     -> setSpeedLimit(...) (stored as pending, applied when the engine job exists)
 *     -> startTask          (creates and starts the ABDM job, or resumes it)
 *     -> getTaskInfo(...)   (polled for progress and status)
 *     -> stopTask           (pause)
 *     -> releaseTask / deleteTask (teardown)
 *
 * Return values: LXL_SUCCESS=0x2328, LXL_FAIL=1.
 */
object XunleiCompat {

    const val LXL_SUCCESS = 0x2328  // 9000
    private const val LXL_FAIL = 1

    // task status values reported to the host
    private const val TASK_IDLE = 0
    private const val TASK_RUNNING = 1
    private const val TASK_SUCCESS = 2
    private const val TASK_FAILED = 3
    private const val TASK_STOPPED = 4

    class TaskEntry(
        val url: String,
        var name: String,
        var folder: String,
        val hostId: Long,
    ) {
        val headers = ConcurrentHashMap<String, String>()
        @Volatile var abdmId: Long = -1          // -1 until startTask creates the engine job
        @Volatile var fileSize: Long = 0         // total size once known
        @Volatile var pendingSpeedLimit: Long = 0 // applied once the job exists
        @Volatile var removeFileOnRelease = false
        /** The host deleted this task. */
        @Volatile var deletedOnRelease = false
    }

    private val tasks = ConcurrentHashMap<Long, TaskEntry>()
    private val tidGen = AtomicLong(1000)
    @Volatile private var appCtx: Context? = null

    fun attach(context: Context) {
        appCtx = context.applicationContext
        // An init failure is only logged. The context is stored regardless, so later calls can
        // still use it.
        runCatching { AbdmEngine.ensureInit(context) }.onFailure { Trace.log("engine init failed", it) }
    }

    fun getTaskCount(): Int = tasks.size
    fun hasTask(tid: Long): Boolean = tasks.containsKey(tid)

    fun createP2spTask(
        context: Context?, param: Any, getTaskId: Any?, hostId: Long, requestedName: String?,
    ): Int {
        return try {
            // Falls back to the context stored by an earlier attach. Without either, creation
            // fails.
            val ctx = context ?: appCtx ?: return LXL_FAIL
            attach(ctx)

            val url = str(param, "mUrl") ?: return LXL_FAIL
            if (url.isBlank()) return LXL_FAIL
            val paramName = str(param, "mFileName")
            val paramPath = str(param, "mFilePath")

            // a file-like mFilePath -> split into name + folder
            var folder: String? = paramPath?.ifBlank { null }
            var name: String? = paramName?.ifBlank { null }
            // A path with an extension is taken as a file path, e.g. "/x/a.mp4" gives name "a.mp4"
            // and folder "/x". The folder can still be replaced by the settings dir below.
            if (name == null && folder != null) {
                val f = File(folder)
                if (f.extension.isNotEmpty()) { name = f.name; folder = f.parent }
            }

            // The download dir from the settings wins; otherwise keep the caller's folder
            // or fall back to the default one.
            val dir = AbdmSettings.load().downloadDir
            // A configured download dir overrides even a folder taken from mFilePath.
            if (dir.isNotBlank()) {
                folder = dir
            } else if (folder.isNullOrBlank()) {
                folder = defaultDownloadDir()
            }
            // Map the legacy shared-storage aliases ("/storage/sdcard0"/…) onto "/storage/emulated/0".
            folder = normalizeDir(folder)
            runCatching { File(folder).mkdirs() } // best effort

            // Filename: mFileName > name from the URL; generated names are replaced by the URL's
            // name, and a plain valid file name from the caller overrides both.
            if (name.isNullOrBlank()) {
                name = guessNameFromUrl(url)
            }
            if (DownloadName.isGenerated(name)) {
                name = DownloadName.fromUrl(url) ?: name
            }
            // Accepted only as a bare file name: equal to its own File.name (no directory part),
            // not "." or "..", and valid per FileNameValidator.
            if (requestedName != null && requestedName.isNotBlank() && requestedName != "." &&
                requestedName != ".." && requestedName == File(requestedName).name &&
                FileNameValidator.isValidFileName(requestedName)
            ) {
                name = requestedName
            }

            val cookie = str(param, "mCookie")
            val referer = str(param, "mRefUrl")
            val httpUser = str(param, "mUser")
            val httpPass = str(param, "mPass")

            // Ids start at 1001 and are never reused within the process.
            val tid = tidGen.incrementAndGet()
            // Neither is null here: guessNameFromUrl never returns blank, and folder is the
            // settings dir, the caller's folder or the default, and normalizeDir keeps non-null
            // input non-null.
            val entry = TaskEntry(url, name!!, folder!!, hostId)

            // seed headers from the dedicated params
            if (!cookie.isNullOrBlank()) entry.headers["Cookie"] = cookie
            if (!referer.isNullOrBlank()) entry.headers["Referer"] = referer
            // Basic auth is added only when both user and password are present.
            if (!httpUser.isNullOrBlank() && !httpPass.isNullOrBlank()) {
                val basic = "Basic " + Base64.encodeToString(
                    "$httpUser:$httpPass".toByteArray(Charsets.UTF_8),
                    Base64.NO_WRAP
                )
                entry.headers["Authorization"] = basic
            }

            // register the pending task — the ABDM job is created in startTask
            tasks[tid] = entry
            // Hands the new id back to the host through its mTaskId field.
            if (getTaskId != null) setField(getTaskId, "mTaskId", tid)

            Trace.log("createP2spTask tid=$tid name=$name folder=$folder (task deferred to startTask)")
            LXL_SUCCESS
        } catch (t: Throwable) {
            Trace.log("createP2spTask failed", t)
            LXL_FAIL
        }
    }

    /** Stores a header on the pending task (Host is ignored, a blank value removes the header). */
    fun setHeader(tid: Long, key: String?, value: String?) {
        val t = tasks[tid] ?: return
        // Keys are stored case-sensitively, so "cookie" and "Cookie" are separate entries.
        if (key.isNullOrBlank() || key.equals("Host", ignoreCase = true)) return
        if (value.isNullOrBlank()) t.headers.remove(key) else t.headers[key] = value
        // Cookie and Authorization values are logged only by length.
        Trace.log("setHeader tid=$tid $key=${if (key.equals("Cookie", true) || key.equals("Authorization", true)) "<len ${value?.length}>" else value}")
    }

    /** Creates and starts the ABDM job on the first call, resumes it afterwards. */
    fun startTask(tid: Long): Int {
        return try {
            val t = tasks[tid] ?: return LXL_FAIL
            // A non-negative abdmId means the engine job already exists, so a second start only
            // resumes it.
            if (t.abdmId >= 0) {
                // resume after a stop
                AbdmEngine.resume(t.abdmId)
                return LXL_SUCCESS
            }
            File(t.folder).mkdirs()
            // Passes a snapshot, so later setHeader calls don't reach a running job.
            val headers = if (t.headers.isEmpty()) null else HashMap(t.headers)
            Trace.log("startTask tid=$tid -> addTask headers=${headers?.keys}")
            val id = AbdmEngine.addTask(t.url, t.folder, t.name, headers, null, t.pendingSpeedLimit, t.hostId)
            // abdmId stays -1 on failure, so a later startTask attempts addTask again.
            if (id < 0) {
                Trace.log("startTask: ABDM addTask FAILED tid=$tid")
                LXL_FAIL
            } else {
                t.abdmId = id
                Trace.log("startTask tid=$tid ABDM job=$id started")
                LXL_SUCCESS
            }
        } catch (t: Throwable) {
            Trace.log("startTask failed tid=$tid", t)
            LXL_FAIL
        }
    }

    fun markTaskDeleted(tid: Long) { tasks[tid]?.deletedOnRelease = true }

    /** Stop (pause) the engine job, unless the host already deleted the task. */
    fun stopTask(tid: Long): Int {
        Trace.log("stopTask called tid=$tid")
        // Logs the first 14 frames to show which caller stopped the task.
        Throwable("stopTask stack").stackTrace.take(14).forEach { Trace.log("  at $it") }
        val t = tasks[tid] ?: return LXL_FAIL
        // A deleted task is left alone here because releaseTask tears it down through
        // deleteHostTask.
        if (t.abdmId >= 0 && !t.deletedOnRelease) AbdmEngine.pause(t.abdmId)
        return LXL_SUCCESS
    }

    /** Forgets the task. A deleted task removes the host task from the engine; otherwise an
     *  unfinished job is paused and a completed one is kept. */
    fun releaseTask(tid: Long): Int {
        Trace.log("releaseTask called tid=$tid")
        Throwable("releaseTask stack").stackTrace.take(14).forEach { Trace.log("  at $it") }
        // A second release, or a release of an unknown tid, finds nothing and still returns
        // success. The speed sampler state is dropped with the task.
        val t = tasks.remove(tid) ?: return LXL_SUCCESS
        lastBytes.remove(tid)
        lastTick.remove(tid)
        curSpeed.remove(tid)
        // The host task is removed through hostId, not abdmId, so this also works for a task that
        // was never started. Without appCtx nothing is removed. An unfinished task's file goes
        // with it only when the host asked for that.
        if (t.deletedOnRelease || t.removeFileOnRelease) {
            val ctx = appCtx
            if (ctx != null) AbdmEngine.deleteHostTask(t.hostId, ctx, t.removeFileOnRelease)
        } else if (t.abdmId >= 0) {
            // keep a completed file, but never leave an unfinished job active
            val st = AbdmEngine.findItem(t.abdmId)?.status
            if (st != DownloadStatus.Completed) AbdmEngine.pause(t.abdmId)
        }
        return LXL_SUCCESS
    }

    /** Marks the task deleted (optionally with its file) and releases it. */
    fun deleteTask(tid: Long, removeFile: Boolean): Int {
        // The flags must be set before releaseTask removes the entry. For an unknown tid both
        // writes do nothing and the release still succeeds.
        tasks[tid]?.removeFileOnRelease = removeFile
        tasks[tid]?.deletedOnRelease = true
        return releaseTask(tid)
    }

    /** Public Download dir + "/BeltaVik". */
    private fun defaultDownloadDir(): String {
        val dl = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        return (dl ?: File("/storage/emulated/0/Download")).absolutePath + "/BeltaVik"
    }

    /** Map the legacy shared-storage aliases onto /storage/emulated/0. Anything else is kept. */
    private fun normalizeDir(p: String?): String? {
        if (p.isNullOrBlank()) return p
        for (legacy in listOf("/storage/sdcard0", "/sdcard", "/mnt/sdcard", "/storage/self/primary")) {
            if (p == legacy) return "/storage/emulated/0"
            // The trailing "/" keeps "/sdcardX" unmatched. For example, "/sdcard/Download" becomes
            // "/storage/emulated/0/Download".
            if (p.startsWith("$legacy/")) return "/storage/emulated/0" + p.substring(legacy.length)
        }
        return p
    }

    fun setSpeedLimit(tid: Long, limit: Long): Int {
        val t = tasks[tid] ?: return LXL_FAIL
        // A negative limit is stored as 0. Before the job exists it is only kept for addTask.
        t.pendingSpeedLimit = limit.coerceAtLeast(0)
        if (t.abdmId >= 0) AbdmEngine.setTaskSpeedLimit(t.abdmId, t.pendingSpeedLimit)
        return LXL_SUCCESS
    }

    /**
     * Fills the host's task info object by reflection.
     */
    fun getTaskInfo(tid: Long, info: Any): Int {
        return try {
            val t = tasks[tid]
            if (t == null) {                  // unknown task: report it as failed
                setField(info, "mTaskId", tid)
                setField(info, "mTaskStatus", TASK_FAILED)
                setField(info, "mErrorCode", LXL_FAIL)
                return LXL_SUCCESS
            }

            if (t.abdmId < 0) {               // not started yet
                setField(info, "mTaskId", tid)
                setField(info, "mTaskStatus", TASK_IDLE)
                setField(info, "mDownloadSize", 0L)
                setField(info, "mFileSize", 0L)
                setField(info, "mDownloadSpeed", 0L)
                setField(info, "mErrorCode", 0)
                setField(info, "mFileName", t.name)
                return LXL_SUCCESS
            }

            val status = AbdmEngine.statusOf(t.abdmId)
            val item = AbdmEngine.findItem(t.abdmId)
            var downloaded = AbdmEngine.downloadedSize(t.abdmId)

            // null when neither the probed size nor the engine's contentLength is positive. It is
            // then reported as -1.
            val total = t.fileSize.takeIf { it > 0 } ?: item?.contentLength?.takeIf { it > 0 }
            if (item?.status == DownloadStatus.Completed) {
                // a Completed item reports its full size
                downloaded = item.contentLength.takeIf { it > 0 } ?: total ?: downloaded
            }

            // Speed is sampled from the downloaded-bytes delta.
            val speed = if (item?.status == DownloadStatus.Completed || status is DownloadJobStatus.Finished) {
                0L
            } else {
                sampleSpeed(tid, downloaded)
            }

            // a queued job that hasn't completed or failed counts as running
            val queued = AbdmEngine.isQueued(t.abdmId) && item?.status != DownloadStatus.Completed
                         && item?.status != DownloadStatus.Error
            var taskStatus = if (queued) TASK_RUNNING else mapStatus(status, item?.status)

            // Never report success while bytes are missing relative to the known expected size;
            // hold it in RUNNING until the total is covered.
            if (taskStatus == TASK_SUCCESS && t.fileSize > 0 && downloaded < t.fileSize) {
                Trace.log("suppress premature SUCCESS: dl=$downloaded/${t.fileSize} jobStatus=$status itemStatus=${item?.status}")
                taskStatus = TASK_RUNNING
            }

            setField(info, "mTaskId", tid)
            setField(info, "mTaskStatus", taskStatus)
            setField(info, "mDownloadSize", downloaded)
            setField(info, "mFileSize", total ?: -1L)   // -1 while the size is unknown
            setField(info, "mDownloadSpeed", speed)
            setField(info, "mOriginSpeed", speed)
            setField(info, "mP2SSpeed", speed)
            setField(info, "mErrorCode", if (taskStatus == TASK_FAILED) LXL_FAIL else 0)
            setField(info, "mFileName", item?.name ?: t.name)

            // rate-limited trace (at most every 800 ms per task)
            runCatching {
                val nowMs = System.currentTimeMillis()
                // A missing entry counts as 0, so the first poll for a task is always logged.
                if (nowMs - (lastInfoLog[tid] ?: 0) > 800) {
                    lastInfoLog[tid] = nowMs
                    Trace.log("getTaskInfo tid=$tid status=$taskStatus dl=$downloaded total=${total ?: -1L} speed=$speed ret=$LXL_SUCCESS")
                }
            }
            if (taskStatus == TASK_FAILED) {
                // Only Canceled carries the cause. Any other failed state logs a placeholder
                // exception.
                val err = (status as? DownloadJobStatus.Canceled)?.e ?: RuntimeException("unknown")
                Trace.log("getTaskInfo tid=$tid FAILED status=$status", err)
            }
            LXL_SUCCESS
        } catch (t: Throwable) {
            Trace.log("getTaskInfo failed tid=$tid", t)
            LXL_FAIL
        }
    }

    /**
     * Fills the host's task state (length, mime type, path) from our own bookkeeping, probing
     * the origin when the engine doesn't know the size yet.
     */
    fun prepareState(tid: Long, state: Any) {
        val t = tasks[tid] ?: return

        // Wait (bounded) for the engine job to report its final name, folder and size.
        var total = -1L
        var name = t.name
        var folder = t.folder
        // 15 tries at 200 ms each. The loop stops early once a size is known or the job has
        // finished.
        for (i in 0 until 15) {          // up to ~3 s
            val id = t.abdmId
            if (id >= 0) {
                val item = AbdmEngine.findItem(id)
                if (item != null) {
                    name = item.name
                    folder = item.folder
                    if (item.contentLength > 0) { total = item.contentLength; break }
                    if (AbdmEngine.statusOf(id) is DownloadJobStatus.Finished) break
                }
            }
            runCatching { Thread.sleep(200) }
        }
        // The probe can block for up to two requests, each with 10 s connect and 10 s read
        // timeouts.
        if (total <= 0) {
            total = probeLength(t.url, t.headers.toMap())
            Trace.log("prepareState self-probe total=$total")
        }
        // This is what lets getTaskInfo hold back a premature SUCCESS.
        if (total > 0) t.fileSize = total

        setField(state, "mContentLength", if (total > 0) total else -1L)
        // report a neutral mime type
        setField(state, "mMimeType", "application/octet-stream")
        // Marks the mime type as already determined, alongside the neutral value above.
        setField(state, "mMimeTypeFromHead", true)
        val path = File(folder, name).absolutePath
        setField(state, "mFilename", path)
        setField(state, "mDownloadingFileName", null)
        Trace.log("prepareState tid=$tid path=$path total=$total")
    }

    private fun mapStatus(s: DownloadJobStatus, item: DownloadStatus?): Int = when (s) {
        is DownloadJobStatus.Finished -> TASK_SUCCESS
        is DownloadJobStatus.Downloading, is DownloadJobStatus.Resuming,
        is DownloadJobStatus.PreparingFile, is DownloadJobStatus.Retrying -> TASK_RUNNING
        is DownloadJobStatus.Canceled -> when (item) {
            DownloadStatus.Error -> TASK_FAILED
            else -> TASK_STOPPED            // user-paused / stopped
        }
        is DownloadJobStatus.IDLE -> when (item) {
            DownloadStatus.Completed -> TASK_SUCCESS
            DownloadStatus.Error -> TASK_FAILED
            DownloadStatus.Paused -> TASK_STOPPED
            else -> TASK_RUNNING
        }
    }

    private val lastInfoLog = ConcurrentHashMap<Long, Long>()

    // Live speed sampler (downloaded-delta + smoothing).
    private val lastBytes = ConcurrentHashMap<Long, Long>()
    private val lastTick = ConcurrentHashMap<Long, Long>()
    private val curSpeed = ConcurrentHashMap<Long, Long>()

    private fun sampleSpeed(tid: Long, downloaded: Long): Long {
        val now = System.currentTimeMillis()
        val lb = lastBytes.put(tid, downloaded) ?: downloaded
        val lt = lastTick.put(tid, now) ?: now
        val dt = now - lt
        if (dt <= 0) return curSpeed[tid] ?: 0
        // Bytes per second, e.g. 512000 new bytes over 500 ms gives 1024000. A shrinking count is
        // clamped to 0 rather than reported as a negative speed.
        val inst = ((downloaded - lb).coerceAtLeast(0) * 1000L) / dt
        val prev = curSpeed[tid] ?: inst
        // Weights the previous value 2:1, e.g. prev 300 and inst 600 gives (600 + 600) / 3 = 400.
        val smoothed = (prev * 2 + inst) / 3   // smoothed so the number is readable, not jittery
        curSpeed[tid] = smoothed
        return smoothed
    }

    // Browser User-Agent for the size probe, used when the caller set none.
    private const val PROBE_UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/120.0.0.0 Mobile Safari/537.36"
    private val probeClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    /** One request with our headers + a User-Agent; returns 0 on any failure. The total comes from
     *  Content-Range, or from Content-Length only when no Range was sent. */
    private fun probeRequest(url: String, headers: Map<String, String>, head: Boolean, range: String?): Long = runCatching {
        val b = Request.Builder().url(url)
        // Header names or values OkHttp rejects throw here, and runCatching turns that into 0.
        if (headers.isNotEmpty()) b.headers(Headers.headersOf(*headers.flatMap { listOf(it.key, it.value) }.toTypedArray()))
        if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) b.header("User-Agent", PROBE_UA)
        if (range != null) b.header("Range", range)
        val req = (if (head) b.head() else b.get()).build()
        probeClient.newCall(req).execute().use { r ->
            val len = r.header("Content-Length")?.toLongOrNull()
            val cr = r.header("Content-Range")
            Trace.log("probe head=$head code=${r.code} len=$len range=$cr hdr=${headers.keys}")
            // For example, "bytes 0-0/12345" gives 12345. A "*" total parses to null.
            val fromRange = if (cr != null && cr.contains("/")) cr.substringAfter("/").trim().toLongOrNull() else null
            when {
                fromRange != null && fromRange > 0 -> fromRange
                // A ranged response's Content-Length is the range length (1 byte for bytes=0-0),
                // not the file size.
                range == null && len != null && len > 0 -> len
                else -> 0L
            }
        }
    }.getOrDefault(0)

    /** Probe an origin's total size with our own headers: a ranged GET first, then a plain HEAD. */
    private fun probeLength(url: String, headers: Map<String, String>): Long {
        // Asks for one byte so that servers handling GET but not HEAD still expose the total
        // through Content-Range.
        val g = probeRequest(url, headers, head = false, range = "bytes=0-0")
        if (g <= 0) return probeRequest(url, headers, head = true, range = null)
        return g
    }

    /** Last path segment of the URL, or "download_<millis>" when there is none. */
    private fun guessNameFromUrl(url: String): String {
        val path = runCatching { URI(url).path }.getOrNull()
        val last = (path ?: "").trimEnd('/').substringAfterLast('/')
        // A URL with no path segment gets a time-based name, so the result is never blank.
        return if (last.isBlank()) "download_" + System.currentTimeMillis() else last
    }

    /** Reads a String field by reflection; null if it is missing or not a String. */
    private fun str(obj: Any, name: String): String? = runCatching {
        fieldOf(obj, name)?.get(obj) as? String
    }.getOrNull()

    private fun setField(obj: Any, name: String, value: Any?) {
        try {
            val f = fieldOf(obj, name) ?: return
            f.isAccessible = true
            when {
                // Primitive long and int fields use setLong and setInt. Everything else, including
                // boxed fields, goes through set.
                value is Long && f.type == java.lang.Long.TYPE -> f.setLong(obj, value)
                value is Int && f.type == Integer.TYPE -> f.setInt(obj, value)
                else -> f.set(obj, value)
            }
        } catch (t: Throwable) {
            Trace.log("setField $name failed", t)
        }
    }

    private fun fieldOf(obj: Any, name: String): Field? {
        var c: Class<*>? = obj.javaClass
        while (c != null) {
            try {
                // Searches up the class chain, and the first declared match wins, so a subclass
                // field shadows one of the same name higher up.
                return c.getDeclaredField(name).also { it.isAccessible = true }
            } catch (e: Throwable) { c = c.superclass }
        }
        return null
    }
}
