package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace

import ir.amirab.downloader.DownloadManager

import kotlinx.coroutines.sync.withLock

/**
 * Shares the per-id lock with pauseDownload, so the two never overlap for one id.
 */
suspend fun removeDownload(abdmId: Long, dm: DownloadManager, removeFile: Boolean) = AbdmEngine.taskLock(abdmId).withLock {
    val result = runCatching {
        // The filter decides whether the downloaded file is deleted along with the entry.
        dm.deleteDownload(abdmId, { removeFile })
    }
    // A failure is only logged; the caller gets Unit either way.
    result.exceptionOrNull()?.let { Trace.log("remove failed: $it") }
    Unit
}
