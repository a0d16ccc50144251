// Replacement for the ABDM downloader (not served by any registry): a FIFO queue limiting active downloads.
package ir.amirab.downloader.queue

import ir.amirab.downloader.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Starts queued items in order while fewer than [maxConcurrent] of them are active.
 * An item leaves the queue when its job ends (finished, failed or paused by anyone).
 */
class ManualDownloadQueue(private val manager: DownloadManager, private val scope: CoroutineScope) {
    private val lock = Any()
    private val queued = mutableListOf<Long>()
    private val started = mutableSetOf<Long>()
    private val watchers = mutableMapOf<Long, Job>()
    private val pending = MutableStateFlow<List<Long>>(emptyList())
    private val startMutex = Mutex()
    @Volatile private var limit = 0

    /** At most this many queued items active at once, 0 = no limit; setting it re-checks the queue. */
    var maxConcurrent: Int
        get() = limit
        set(value) {
            limit = value
            scope.launch { startNext() }
        }

    /** Starts with an empty queue. */
    fun boot(): Unit = synchronized(lock) {
        watchers.values.forEach { it.cancel() }
        watchers.clear()
        queued.clear()
        started.clear()
        publish()
    }

    /** Queued ids not started yet, in order. */
    fun getPendingItems(): StateFlow<List<Long>> = pending.asStateFlow()

    /** Position among all queued ids (pending and active), -1 when absent. */
    fun getOrder(id: Long): Int = synchronized(lock) { queued.indexOf(id) }

    /** Appends [id] if absent and starts items in order while slots allow (in the background). */
    fun resume(id: Long) {
        synchronized(lock) {
            if (id !in queued) queued += id
            publish()
        }
        scope.launch { startNext() }
    }

    /** Removes [id] from the queue and pauses it in the manager. */
    suspend fun pause(id: Long) {
        synchronized(lock) { drop(id) }
        manager.pause(id)
        startNext()
    }

    /** Removes [id] from the queue only; a download it already started keeps running. */
    suspend fun removeFromQueue(id: Long) {
        synchronized(lock) { drop(id) }
        startNext()
    }

    private suspend fun startNext(): Unit = startMutex.withLock {
        while (true) {
            val id = synchronized(lock) {
                if (limit in 1..started.size) return@withLock
                queued.firstOrNull { it !in started }?.also { started += it; publish() }
            } ?: return@withLock
            val active = runCatching { manager.resume(id); manager.getDownloadJob(id)?.isDownloadActive }.getOrNull()
            if (active == null || !active.value) {
                synchronized(lock) { drop(id) }
                continue
            }
            lateinit var watcher: Job
            watcher = scope.launch(start = CoroutineStart.LAZY) {
                active.first { !it }
                synchronized(lock) { if (watchers[id] === watcher) drop(id, cancelWatcher = false) }
                startNext()
            }
            synchronized(lock) {
                if (id in started) watchers[id] = watcher.also { it.start() } else watcher.cancel()
            }
        }
    }

    private fun drop(id: Long, cancelWatcher: Boolean = true) {
        queued.remove(id)
        started.remove(id)
        watchers.remove(id)?.let { if (cancelWatcher) it.cancel() }
        publish()
    }

    private fun publish() {
        pending.value = queued.filter { it !in started }
    }
}
