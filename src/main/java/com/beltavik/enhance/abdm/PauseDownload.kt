/*
 * Under the per-id lock that removal also takes, hands any non-completed download to stopQueued
 * and ignores errors.
 */
package com.beltavik.enhance.abdm

import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.downloaditem.DownloadStatus

import kotlinx.coroutines.sync.withLock

suspend fun pauseDownload(abdmId: Long, dm: DownloadManager) = AbdmEngine.taskLock(abdmId).withLock {
    runCatching {
        val item = dm.dlListDb.getById(abdmId)
        // A missing item has a null status, so stopQueued still runs for it.
        if (item?.status != DownloadStatus.Completed) {
            AbdmEngine.stopQueued(abdmId)
        }
    }
    Unit
}
