// Replacement for the ABDM downloader (not served by any registry): one item's download job (probe, parts, workers).
package ir.amirab.downloader.downloaditem

import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.connection.proxy.ProxyStrategy
import ir.amirab.downloader.db.SavedParts
import ir.amirab.downloader.part.Parts
import ir.amirab.downloader.part.RangedPart
import ir.amirab.downloader.utils.SpeedLimiter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.Proxy
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicBoolean

sealed class DownloadJobStatus {
    data object IDLE : DownloadJobStatus()
    data object Resuming : DownloadJobStatus()
    data object Downloading : DownloadJobStatus()
    data object PreparingFile : DownloadJobStatus()
    data object Retrying : DownloadJobStatus()
    class Canceled(val e: Throwable) : DownloadJobStatus() {
        override fun toString() = "Canceled($e)"
    }
    data object Finished : DownloadJobStatus()
}

/** The cause in [DownloadJobStatus.Canceled] when a job was paused (or deleted) rather than failed. */
class DownloadPausedException(message: String = "Download paused") : Exception(message)

/**
 * Downloads one item. Created by the manager on the first resume; started and stopped only by it.
 * Parts are guarded by partsLock (list) and each part's own monitor (its fields).
 */
class DownloadJob internal constructor(
    private val item: DownloadItem,
    private val manager: DownloadManager,
    saved: SavedParts?,
) {
    private val _status = MutableStateFlow<DownloadJobStatus>(DownloadJobStatus.IDLE)
    private val _active = MutableStateFlow(false)
    val status: StateFlow<DownloadJobStatus> = _status.asStateFlow()
    val isDownloadActive: StateFlow<Boolean> = _active.asStateFlow()

    private val settings = manager.settings
    private val partsLock = Any()
    private val parts: MutableList<RangedPart> = saved?.parts.orEmpty().toMutableList()
    /** False when the server ignores ranges: one part, always restarted from byte 0. */
    @Volatile private var resumable = saved?.resumable ?: true
    private val itemLimiter = SpeedLimiter { item.speedLimit }
    @Volatile private var runner: Job? = null

    private class Opened(val call: Call, val response: Response)

    internal fun snapshot(): Parts = Parts(synchronized(partsLock) { parts.map { it.snapshot() } })

    internal suspend fun start(scope: CoroutineScope) {
        runner?.join()
        _status.value = DownloadJobStatus.Resuming
        _active.value = true
        runner = scope.launch { run() }
    }

    /** Cancels the workers (each finishes the chunk it is writing), saves the parts and marks the item Paused. */
    internal suspend fun stop(cause: Throwable) {
        val current = runner ?: return
        current.cancelAndJoin()
        if (!_active.value) return // it had already finished or failed by itself
        item.status = DownloadStatus.Paused
        manager.storage.saveItem(item)
        _status.value = DownloadJobStatus.Canceled(cause)
        _active.value = false
    }

    private suspend fun run() {
        try {
            val client = manager.httpClient.newBuilder().proxy(proxyFor(item.link)).build()
            val file = File(item.folder, item.name).absoluteFile
            file.parentFile?.mkdirs()
            // Saved progress is useless without the file it describes, so that case starts over.
            val fresh = synchronized(partsLock) { if (!file.exists()) parts.clear(); parts.isEmpty() }
            val probe = if (fresh) probe(client) else null
            try {
                prepareFile(file, truncate = fresh || !resumable)
                _status.value = DownloadJobStatus.Downloading
                FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                    downloadParts(client, channel, probe)
                    val total = synchronized(partsLock) { parts.maxOf { it.to } + 1 }
                    if (channel.size() > total) channel.truncate(total)
                    item.contentLength = total
                }
            } finally {
                probe?.response?.close()
            }
            saveParts()
            item.status = DownloadStatus.Completed
            manager.storage.saveItem(item)
            end(DownloadJobStatus.Finished)
        } catch (e: CancellationException) {
            saveParts()
            throw e
        } catch (e: Throwable) {
            saveParts()
            item.status = DownloadStatus.Error
            manager.storage.saveItem(item)
            end(DownloadJobStatus.Canceled(e))
        }
    }

    private fun end(status: DownloadJobStatus) {
        _status.value = status
        _active.value = false
    }

    /** GET with "Range: bytes=0-"; plans the parts and returns the open response for the first part. */
    private suspend fun probe(client: OkHttpClient): Opened {
        val opened = withRetries(null) {
            execute(client, "bytes=0-") { it.code == 200 || (it.code == 206 && contentRange(it)?.first == 0L) }
        }
        val ranged = opened.response.code == 206
        val total = if (ranged) contentRange(opened.response)!!.second else opened.response.body!!.contentLength()
        // A 206 without a total ("bytes 0-N/*") is read to its end like a plain 200.
        resumable = ranged && total > 0
        item.contentLength = total
        val planned = if (resumable) plan(total) else listOf(RangedPart(0, if (total >= 0) total - 1 else UNKNOWN_END, 0))
        synchronized(partsLock) {
            parts.clear()
            parts.addAll(planned)
        }
        manager.storage.saveItem(item)
        saveParts()
        return opened
    }

    /** Consecutive ranges of max(total / threadCount, minPartSize) bytes; the last one takes the rest. */
    private fun plan(total: Long): List<RangedPart> {
        val threads = settings.threadCount.coerceAtLeast(1)
        val size = maxOf(total / threads, settings.minPartSize, 1)
        val count = (total / size).coerceIn(1, threads.toLong()).toInt()
        return List(count) { i ->
            val from = i * size
            RangedPart(from, if (i == count - 1) total - 1 else from + size - 1, from)
        }
    }

    private fun prepareFile(file: File, truncate: Boolean) {
        val total = item.contentLength
        if (total >= 0) {
            val needed = total - if (truncate) 0 else minOf(file.length(), total)
            val free = manager.diskStat.getRemainingSpace(file.parentFile)
            if (free < needed) throw IOException("Not enough disk space: $needed bytes needed, $free available")
        }
        RandomAccessFile(file, "rw").use { raf ->
            if (truncate) raf.setLength(0)
            if (settings.useSparseFile && total >= 0 && raf.length() != total) {
                _status.value = DownloadJobStatus.PreparingFile
                raf.setLength(total)
            }
        }
    }

    /** Runs part workers, at most threadCount at once, splitting parts into free slots when allowed. */
    private suspend fun downloadParts(client: OkHttpClient, channel: FileChannel, probe: Opened?) = coroutineScope {
        val saver = launch {
            while (true) {
                delay(SAVE_INTERVAL_MS)
                saveParts()
            }
        }
        val finished = Channel<RangedPart>(Channel.UNLIMITED)
        val running = HashSet<RangedPart>()
        var unusedProbe = probe
        fun launchWorker(part: RangedPart) {
            running += part
            val opened = unusedProbe?.takeIf { part.from == 0L }
            if (opened != null) unusedProbe = null
            launch {
                runPart(client, channel, part, opened)
                finished.send(part)
            }
        }
        while (true) {
            val threads = settings.threadCount.coerceAtLeast(1)
            val waiting = synchronized(partsLock) { parts.filter { it.current <= it.to && it !in running } }
            for (part in waiting) if (running.size < threads) launchWorker(part)
            while (resumable && settings.dynamicPartCreation && running.size < threads) launchWorker(split() ?: break)
            if (running.isEmpty()) break
            running -= finished.receive()
        }
        saver.cancel()
    }

    /** Splits the part with the most bytes left at its middle when both halves keep minPartSize. */
    private fun split(): RangedPart? = synchronized(partsLock) {
        val minSize = settings.minPartSize.coerceAtLeast(1)
        val victim = parts.maxByOrNull { it.to - it.current + 1 } ?: return null
        synchronized(victim) {
            val remaining = victim.to - victim.current + 1
            if (remaining < 2 * minSize) return null
            val middle = victim.current + remaining / 2
            val created = RangedPart(middle, victim.to, middle)
            victim.to = middle - 1
            parts.add(parts.indexOf(victim) + 1, created)
            created
        }
    }

    private suspend fun runPart(client: OkHttpClient, channel: FileChannel, part: RangedPart, probe: Opened?) {
        var given = probe
        try {
            withRetries(part) {
                val opened = given
                given = null
                transfer(client, channel, part, opened)
            }
        } catch (e: CancellationException) {
            part.state = RangedPart.IDLE
            throw e
        }
        part.state = RangedPart.IDLE
    }

    /** Streams one response into the part until its (possibly shrinking) end. */
    private suspend fun transfer(client: OkHttpClient, channel: FileChannel, part: RangedPart, given: Opened?) {
        if (part.current > part.to) return
        val opened = given ?: connect(client, part)
        opened.response.use { response ->
            guarded(opened.call) {
                val source = response.body!!.source()
                val buffer = ByteArray(BUFFER_SIZE)
                part.state = RangedPart.RECEIVING
                _status.compareAndSet(DownloadJobStatus.Retrying, DownloadJobStatus.Downloading)
                while (part.current <= part.to) {
                    val read = source.read(buffer, 0, chunkSize())
                    if (read < 0) {
                        if (part.to != UNKNOWN_END) throw IOException("Connection closed at byte ${part.current}, part ends at ${part.to}")
                        synchronized(part) { part.to = part.current - 1 }
                        break
                    }
                    val written = write(channel, part, buffer, read)
                    manager.globalLimiter.take(written)
                    itemLimiter.take(written)
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }

    private suspend fun connect(client: OkHttpClient, part: RangedPart): Opened {
        part.state = RangedPart.CONNECTING
        if (!resumable) {
            synchronized(part) { part.current = part.from }
            return execute(client, null) { it.isSuccessful }
        }
        val from = part.current
        return execute(client, "bytes=$from-${part.to}") { it.code == 206 && contentRange(it)?.first == from }
    }

    /** Writes at the part's offset, never past its end, and advances it; one chunk at a time per part. */
    private fun write(channel: FileChannel, part: RangedPart, buffer: ByteArray, length: Int): Int = synchronized(part) {
        val count = minOf(length.toLong(), part.to - part.current + 1).coerceAtLeast(0).toInt()
        val data = ByteBuffer.wrap(buffer, 0, count)
        var position = part.current
        while (data.hasRemaining()) position += channel.write(data, position)
        part.current += count
        count
    }

    private suspend fun execute(client: OkHttpClient, range: String?, accept: (Response) -> Boolean): Opened {
        val call = client.newCall(request(range))
        val response = guarded(call) { call.execute() }
        if (!accept(response)) {
            response.close()
            throw IOException("Unexpected HTTP ${response.code} for ${range ?: "whole file"}")
        }
        return Opened(call, response)
    }

    /** Runs blocking network code; cancelling the coroutine cancels the call, which unblocks it. */
    private suspend fun <T> guarded(call: Call, block: suspend () -> T): T = coroutineScope {
        val done = AtomicBoolean(false)
        val guard = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                if (!done.get()) call.cancel()
            }
        }
        try {
            block()
        } finally {
            done.set(true)
            guard.cancel()
        }
    }

    /** Retries [block] up to settings.maxRetries times after its first failure. */
    private suspend fun <T> withRetries(part: RangedPart?, block: suspend () -> T): T {
        var failures = 0
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive() // a cancelled call fails with IOException
                part?.state = RangedPart.FAILED
                if (++failures > settings.maxRetries) throw e
                _status.value = DownloadJobStatus.Retrying
                delay(RETRY_DELAY_MS)
            }
        }
    }

    private fun request(range: String?): Request {
        val builder = Request.Builder().url(item.link)
        val headers = item.headers.orEmpty()
        headers.forEach { (name, value) -> builder.header(name, value) }
        val hasAgent = headers.keys.any { it.equals("User-Agent", ignoreCase = true) }
        val agent = item.userAgent ?: if (hasAgent) null else manager.userAgentProvider.getUserAgent()
        agent?.let { builder.header("User-Agent", it) }
        if (headers.keys.none { it.equals("Accept-Encoding", ignoreCase = true) }) builder.header("Accept-Encoding", "identity")
        range?.let { builder.header("Range", it) }
        return builder.build()
    }

    private fun proxyFor(url: String): Proxy = when (manager.proxyStrategyProvider.getProxyStrategyFor(url)) {
        ProxyStrategy.Direct -> Proxy.NO_PROXY
    }

    /** Smaller reads under a speed limit, so one read never stands for much more than a quarter second. */
    private fun chunkSize(): Int {
        val rate = listOf(settings.globalSpeedLimit, item.speedLimit).filter { it > 0 }.minOrNull() ?: return BUFFER_SIZE
        return (rate / 4).coerceIn(MIN_CHUNK.toLong(), BUFFER_SIZE.toLong()).toInt()
    }

    private fun saveParts() {
        manager.storage.saveParts(item.id, resumable, snapshot().list)
    }

    private companion object {
        /** The end of the single part while the server gives no length. */
        const val UNKNOWN_END = Long.MAX_VALUE - 1
        const val BUFFER_SIZE = 64 * 1024
        const val MIN_CHUNK = 1024
        const val SAVE_INTERVAL_MS = 500L
        const val RETRY_DELAY_MS = 200L
        val CONTENT_RANGE = Regex("""bytes\s+(\d+)-\d+/(\d+|\*)""", RegexOption.IGNORE_CASE)

        /** The start and total (-1 for "*") of a Content-Range header. */
        fun contentRange(response: Response): Pair<Long, Long>? {
            val match = CONTENT_RANGE.find(response.header("Content-Range") ?: return null) ?: return null
            return match.groupValues[1].toLong() to (match.groupValues[2].toLongOrNull() ?: -1L)
        }
    }
}
