package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace
import ir.amirab.downloader.DownloadManager

/**
 * Boots [manager]. The boot latch is released even when boot fails, so
 * waiters are not left hanging.
 */
internal suspend fun bootManager(manager: DownloadManager) {
    // Logs only the exception's text; the throwable itself is not passed along.
    runCatching { manager.boot() }.onFailure { Trace.log("boot failed: $it") }
    AbdmEngine.bootLatch.countDown()
}
