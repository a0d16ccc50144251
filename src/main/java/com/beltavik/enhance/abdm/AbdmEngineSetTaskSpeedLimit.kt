package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace
import ir.amirab.downloader.DownloadManager
import kotlinx.coroutines.sync.withLock

/**
 * Applies a per-download speed limit through the item's setSpeedLimit.
 * Negative values are clamped to zero; failures are logged.
 */
internal suspend fun AbdmEngine.setTaskSpeedLimit(
    id: Long,
    dm: DownloadManager,
    bytesPerSec: Long,
) = taskLock(id).withLock {
    runCatching {
        // A negative limit is applied as zero, e.g. -5 becomes 0; errors are logged, not rethrown.
        dm.updateDownloadItem(id, null) { item ->
            item.setSpeedLimit(bytesPerSec.coerceAtLeast(0L))
        }
    }.onFailure {
        Trace.log("task speed limit failed id=$id", it)
    }
}
