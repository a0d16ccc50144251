// Replacement for the ABDM downloader (not served by any registry): a bytes-per-second throttle.
package ir.amirab.downloader.utils

import kotlinx.coroutines.delay

/**
 * Delays after each chunk so that the average rate over all callers stays under [limit]
 * (bytes per second, read at each call; 0 or less means no limit).
 */
internal class SpeedLimiter(private val limit: () -> Long) {
    private var paidUntil = System.nanoTime()
    private var lastRate = 0L

    suspend fun take(bytes: Int) {
        val rate = limit()
        if (rate <= 0 || bytes <= 0) return
        val waitNanos = synchronized(this) {
            val now = System.nanoTime()
            // A changed limit or an idle period starts a fresh schedule instead of using old debt or credit.
            if (rate != lastRate || paidUntil - now < 0) paidUntil = now
            lastRate = rate
            paidUntil += bytes * 1_000_000_000L / rate
            paidUntil - now
        }
        if (waitNanos > 0) delay(waitNanos / 1_000_000)
    }
}
