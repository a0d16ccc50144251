package com.beltavik.enhance.abdm

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.beltavik.enhance.abdm.resume as resumeQueued
import com.beltavik.enhance.xposed.Trace
import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.DownloadSettings
import ir.amirab.downloader.downloaditem.DownloadItem
import ir.amirab.downloader.downloaditem.DownloadJobStatus
import ir.amirab.downloader.downloaditem.DownloadStatus
import ir.amirab.downloader.downloaditem.IDownloadItem
import ir.amirab.downloader.part.RangedPart
import ir.amirab.downloader.queue.ManualDownloadQueue
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The ABDM engine of the provider process: one download manager and one manual queue, booted
 * once on a dispatcher of their own. Host download ids map to engine ids in SharedPreferences,
 * so a host download finds its task again after a restart. The blocking members serve
 * XunleiCompat and hand the work to the suspending pieces beside this file.
 */
object AbdmEngine {
    private const val DIR = "abdm"
    private const val MAPPING = "abdm_host_mapping"
    private const val BOOT_WAIT_SECONDS = 10L

    /** Released once boot has run, even when it failed. */
    val bootLatch = CountDownLatch(1)
    val queueDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "abdm-queue").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + queueDispatcher)
    private val settings = DownloadSettings()
    private val taskLocks = ConcurrentHashMap<Long, Mutex>()
    private val hostLocks = ConcurrentHashMap<Long, Mutex>()
    private val watched = ConcurrentHashMap.newKeySet<Long>()

    @Volatile private var manager: DownloadManager? = null
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile var manualQueue: ManualDownloadQueue? = null
        private set
    @Volatile var maxConcurrentDownloads = AbdmSettings.Values().maxConcurrent
        private set

    @Synchronized
    fun ensureInit(context: Context) {
        if (manager != null) return
        val dm = DownloadManager(
            File(context.filesDir, DIR), settings,
            DirectProxyStrategyProvider(), NullUserAgentProvider(), UsableSpaceDiskStat(),
        )
        prefs = context.getSharedPreferences(MAPPING, Context.MODE_PRIVATE)
        val queue = ManualDownloadQueue(dm, scope)
        manager = dm
        manualQueue = queue
        runCatching { applySettings() }.onFailure { Trace.log("engine settings not loaded", it) }
        scope.launch {
            bootManager(dm)
            bootQueue(queue, this@AbdmEngine)
        }
    }

    /** False when the engine was never started or its boot did not finish in time. */
    fun awaitBoot(): Boolean =
        manager != null && bootLatch.await(BOOT_WAIT_SECONDS, TimeUnit.SECONDS)

    fun taskLock(id: Long): Mutex = taskLocks.computeIfAbsent(id) { Mutex() }
    fun hostLock(hostId: Long): Mutex = hostLocks.computeIfAbsent(hostId) { Mutex() }

    fun mapping(): SharedPreferences? = prefs

    /** The engine task of a host download, or -1. */
    fun mappedTask(hostId: Long): Long = prefs?.getLong(hostId.toString(), -1L) ?: -1L

    /**
     * Creates and starts the task of a host download, or starts again the task the host id is
     * mapped to. Returns the engine id, or -1 on failure.
     */
    fun addTask(
        url: String, folder: String, name: String, headers: Map<String, String>?,
        userAgent: String?, speedLimit: Long, hostId: Long,
    ): Long {
        val dm = manager ?: return -1L
        if (!awaitBoot()) return -1L
        return runCatching {
            runBlocking {
                hostLock(hostId).withLock {
                    val known = mappedTask(hostId).takeIf { it >= 0 && findItemById(dm, it) != null }
                    val id = known ?: dm.addDownload(DownloadItem(0, url, folder, name, headers, userAgent)).also {
                        prefs?.edit()?.putLong(hostId.toString(), it)?.commit()
                    }
                    setTaskSpeedLimit(id, dm, speedLimit)
                    resumeQueued(id)
                    watch(dm, id)
                    Trace.log("addTask host=$hostId abdm=$id reused=${known != null}")
                    id
                }
            }
        }.getOrElse { Trace.log("addTask failed host=$hostId", it); -1L }
    }

    /** Traces the job's status and activity, once per task. */
    private fun watch(dm: DownloadManager, id: Long) {
        val job = dm.getDownloadJob(id) ?: return
        if (!watched.add(id)) return
        scope.launch { watchJobStatus(job, id) }
        scope.launch { watchJobActive(job, id) }
    }

    fun resume(id: Long) {
        if (awaitBoot()) runBlocking { resumeQueued(id) }
    }

    fun pause(id: Long) {
        val dm = manager ?: return
        runBlocking { pauseDownload(id, dm) }
    }

    fun setTaskSpeedLimit(id: Long, limit: Long) {
        val dm = manager ?: return
        runBlocking { setTaskSpeedLimit(id, dm, limit) }
    }

    /** Removes the task of a host download that the host deleted, and its file when asked. */
    fun deleteHostTask(hostId: Long, context: Context, removeFile: Boolean) {
        ensureInit(context)
        val dm = manager ?: return
        runBlocking { com.beltavik.enhance.abdm.deleteHostTask(hostId, dm, removeFile) }
    }

    /** Drops a task from the queue and the engine, keeping its file; runs on the queue dispatcher. */
    fun deleteAbdmTask(id: Long) {
        val dm = manager ?: return
        scope.launch {
            removeFromManualQueue(id)
            removeDownload(id, dm, false)
        }
    }

    fun findItem(id: Long): IDownloadItem? = manager?.let { runBlocking { findItemById(it, id) } }

    fun statusOf(id: Long): DownloadJobStatus =
        manager?.getDownloadJob(id)?.status?.value ?: DownloadJobStatus.IDLE

    /** Bytes written so far over all parts. */
    fun downloadedSize(id: Long): Long {
        val dm = manager ?: return 0L
        return runBlocking { partSnapshotParts(dm, id) }.list.sumOf { (it.current - it.from).coerceAtLeast(0L) }
    }

    fun isQueued(id: Long): Boolean = com.beltavik.enhance.abdm.isQueued(id)

    /** Pushes every setting into the running engine and its queue. */
    fun applySettings(values: AbdmSettings.Values) {
        settings.threadCount = values.threads
        settings.dynamicPartCreation = values.dynamicPart
        settings.minPartSize = values.minPartKb * 1024L
        settings.globalSpeedLimit = values.speedLimitMbps * 1024L * 1024L
        settings.maxRetries = values.retry
        settings.useSparseFile = values.sparse
        maxConcurrentDownloads = values.maxConcurrent
        if (Trace.enabled != values.debugLog) Trace.enabled = values.debugLog
        manualQueue?.let { runBlocking { applyQueueLimit(it, values) } }
    }

    fun applySettings() = applySettings(AbdmSettings.load())

    /** The parts of a host download's task, as the task detail panel reads them. */
    fun partSnapshot(context: Context, hostId: Long): Bundle {
        ensureInit(context)
        val dm = manager
        val id = mappedTask(hostId)
        val item = if (dm != null && id >= 0) runBlocking { partSnapshotItem(dm, id) } else null
        if (dm == null || item == null) return Bundle().apply { putBoolean("found", false) }
        val parts = runBlocking { partSnapshotParts(dm, id) }.list.sortedWith(PartStartComparator())
        return Bundle().apply {
            putBoolean("found", true)
            putLongArray("starts", parts.map { it.from }.toLongArray())
            putLongArray("ends", parts.map { it.to }.toLongArray())
            putLongArray("currents", parts.map { it.current }.toLongArray())
            putIntArray("statuses", parts.map { panelStatus(it, item.status) }.toIntArray())
            putBoolean("completed", item.status == DownloadStatus.Completed)
            putInt("active", parts.count { it.state == RangedPart.CONNECTING || it.state == RangedPart.RECEIVING })
            putInt("configured", settings.threadCount)
            putString("display_name", item.name)
        }
    }

    /** The panel's codes: 1 connecting, 2 running, 3 done, 4 failed. */
    private fun panelStatus(part: RangedPart, item: DownloadStatus): Int = when {
        part.current > part.to -> 3
        part.state == RangedPart.FAILED || item == DownloadStatus.Error -> 4
        part.state == RangedPart.CONNECTING -> 1
        else -> 2
    }
}
