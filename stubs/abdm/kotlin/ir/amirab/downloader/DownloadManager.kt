// Replacement for the ABDM downloader (not served by any registry): the download manager (items, jobs, persistence).
package ir.amirab.downloader

import ir.amirab.downloader.connection.UserAgentProvider
import ir.amirab.downloader.connection.proxy.ProxyStrategyProvider
import ir.amirab.downloader.db.DownloadListDb
import ir.amirab.downloader.db.DownloadStorage
import ir.amirab.downloader.db.PartListDb
import ir.amirab.downloader.downloaditem.DownloadItem
import ir.amirab.downloader.downloaditem.DownloadJob
import ir.amirab.downloader.downloaditem.DownloadPausedException
import ir.amirab.downloader.downloaditem.DownloadStatus
import ir.amirab.downloader.part.Parts
import ir.amirab.downloader.utils.IDiskStat
import ir.amirab.downloader.utils.SpeedLimiter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Owns the items and their jobs. Jobs run on Dispatchers.IO in the manager's own scope;
 * resume, pause, delete and update are serialized by one mutex.
 */
class DownloadManager(
    storageDir: File,
    val settings: DownloadSettings,
    internal val proxyStrategyProvider: ProxyStrategyProvider,
    internal val userAgentProvider: UserAgentProvider,
    internal val diskStat: IDiskStat,
) {
    internal val storage = DownloadStorage(storageDir)
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    internal val globalLimiter = SpeedLimiter { settings.globalSpeedLimit }
    private val items = ConcurrentHashMap<Long, DownloadItem>()
    private val jobs = ConcurrentHashMap<Long, DownloadJob>()
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val dlListDb = DownloadListDb(items)
    val partListDb = PartListDb { id ->
        jobs[id]?.takeIf { it.isDownloadActive.value }?.snapshot()
            ?: storage.loadParts(id)?.let { Parts(it.parts) }
            ?: Parts(emptyList())
    }

    /** Loads the saved items; one saved as Downloading becomes Paused. Items already loaded are kept. */
    suspend fun boot(): Unit = lock.withLock {
        for (item in storage.loadItems()) {
            if (items.containsKey(item.id)) continue
            if (item.status == DownloadStatus.Downloading) {
                item.status = DownloadStatus.Paused
                storage.saveItem(item)
            }
            items[item.id] = item
        }
    }

    /** Gives [item] a new id (never reused), saves it and returns the id; does not start it. */
    suspend fun addDownload(item: DownloadItem): Long = lock.withLock {
        item.id = storage.nextId()
        items[item.id] = item
        storage.saveItem(item)
        item.id
    }

    /** Starts or continues the job in the background; no-op for an unknown, completed or active item. */
    suspend fun resume(id: Long): Unit = lock.withLock {
        val item = items[id] ?: return@withLock
        if (item.status == DownloadStatus.Completed) return@withLock
        val job = getDownloadJob(id) ?: return@withLock
        if (job.isDownloadActive.value) return@withLock
        item.status = DownloadStatus.Downloading
        storage.saveItem(item)
        job.start(scope)
    }

    /** Stops the job (waiting for it), saves its parts and marks the item Paused. */
    suspend fun pause(id: Long): Unit = lock.withLock {
        val item = items[id] ?: return@withLock
        jobs[id]?.stop(DownloadPausedException())
        if (item.status == DownloadStatus.Downloading || item.status == DownloadStatus.Added) {
            item.status = DownloadStatus.Paused
            storage.saveItem(item)
        }
    }

    /** Stops the job and forgets the item and its parts; deletes the file only if [alsoRemoveFile] says so. */
    suspend fun deleteDownload(id: Long, alsoRemoveFile: (DownloadItem) -> Boolean): Unit = lock.withLock {
        val item = items[id] ?: return@withLock
        jobs.remove(id)?.stop(DownloadPausedException("Download deleted"))
        items.remove(id)
        storage.delete(id)
        if (alsoRemoveFile(item)) File(item.folder, item.name).delete()
    }

    /** Applies [updater] to the live item and saves it; a running job sees the change (speed limit). */
    suspend fun updateDownloadItem(id: Long, reason: String?, updater: (DownloadItem) -> Unit): Unit = lock.withLock {
        val item = items[id] ?: return@withLock
        updater(item)
        storage.saveItem(item)
    }

    /** The item's job, created on first use; null for an unknown item. */
    fun getDownloadJob(id: Long): DownloadJob? =
        items[id]?.let { item -> jobs.computeIfAbsent(id) { DownloadJob(item, this, storage.loadParts(id)) } }
}
