package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace
import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.downloaditem.DownloadStatus
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Removes the download task mapped to [hostId].
 *
 * Runs under the host lock and then the task lock. A completed task is
 * handed to the queue dispatcher and its file is preserved; any other task
 * is stopped and deleted, with its file when [removeFile] is set. Either way
 * the mapping entry is dropped.
 */
internal suspend fun deleteHostTask(hostId: Long, dm: DownloadManager, removeFile: Boolean) {
    // If boot never completed, nothing is touched and the mapping entry stays.
    if (!AbdmEngine.awaitBoot()) return
    val hostMutex = AbdmEngine.hostLock(hostId)
    hostMutex.withLock {
        val abdmId = AbdmEngine.mappedTask(hostId)
        // A negative id means this host has no mapped task.
        if (abdmId < 0L) return
        AbdmEngine.taskLock(abdmId).withLock {
            runCatching {
                // A missing row yields a null status and takes the stop-and-delete path.
                val status = dm.dlListDb.getById(abdmId)?.status
                if (status == DownloadStatus.Completed) {
                    // A completed file is kept rather than deleted.
                    withContext(AbdmEngine.queueDispatcher) { AbdmEngine.deleteAbdmTask(abdmId) }
                    Trace.log("preserving completed AB file host=$hostId abdm=$abdmId")
                } else {
                    AbdmEngine.stopQueued(abdmId)
                    dm.deleteDownload(abdmId, { removeFile })
                }
                // Reached only when the branch above did not throw; after a failure the entry
                // stays.
                mapping()?.edit()?.remove(hostId.toString())?.commit()
                Trace.log("deleted host=$hostId abdm=$abdmId")
            }.onFailure { Trace.log("delete host=$hostId abdm=$abdmId failed", it) }
        }
    }
}

private fun mapping() = AbdmEngine.mapping()
