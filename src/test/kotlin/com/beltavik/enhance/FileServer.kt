/*
 * Runs a loopback HTTP server over a fixed byte array for download tests. The server answers on
 * every path, not only /file.bin. Each exchange first records its request headers, then reads a
 * single "bytes=a-b" range, clamps it to the data, sends 200 or 206 headers and streams the body
 * in chunks. The server starts when it is constructed, and close stops it at once.
 */
package com.beltavik.enhance

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * Serves [data] on 127.0.0.1 at /file.bin, answering Range requests with 206 unless [ranges] is
 * false. [bytesPerSecond] > 0 slows each response down; [served] counts the bytes sent and
 * [requests] keeps each request's headers.
 */
class FileServer(
    val data: ByteArray = Random(7).nextBytes(2 * 1024 * 1024),
    private val ranges: Boolean = true,
    private val bytesPerSecond: Long = 0,
) : AutoCloseable {
    /**
     * Only body bytes actually written count here, so a HEAD request or a dropped connection adds
     * nothing past the last chunk sent.
     */
    val served = AtomicLong()
    val requests = ConcurrentLinkedQueue<Headers>()
    /**
     * Port 0 lets the system choose a free port; url reads the port that was bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add(ex.requestHeaders)
            // Only the first range is read; "bytes=100-" splits into ["100", ""], and an empty end
            // means the end of the data.
            val range = ex.requestHeaders.getFirst("Range")?.takeIf { ranges }
                ?.removePrefix("bytes=")?.split("-")
            val from = range?.get(0)?.toLong() ?: 0L
            // With 2 MiB of data (2097152 bytes), "bytes=2097000-" gives from 2097000, to 2097151
            // and length 152.
            val to = range?.get(1)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(data.size - 1L) ?: (data.size - 1L)
            val length = to - from + 1
            ex.responseHeaders.add("Accept-Ranges", if (ranges) "bytes" else "none")
            if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${data.size}")
            ex.responseHeaders.add("Content-Length", length.toString())
            val head = ex.requestMethod == "HEAD"
            // For HEAD the length -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else length)
            // Write errors are swallowed, for example when a client closes a connection partway
            // through a part.
            runCatching {
                ex.responseBody.use { out ->
                    if (head) return@use
                    var at = from.toInt()
                    while (at <= to) {
                        // Chunks are 16 KiB, and the last one is shorter.
                        val n = minOf(16 * 1024, (to - at + 1).toInt())
                        out.write(data, at, n)
                        served.addAndGet(n.toLong())
                        at += n
                        // At 65536 bytes per second, each full 16384-byte chunk sleeps 250 ms.
                        if (bytesPerSecond > 0) Thread.sleep(n * 1000L / bytesPerSecond)
                    }
                }
            }
        }
        // A cached pool lets parallel part connections stream at the same time.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/file.bin"

    override fun close() = server.stop(0)
}
