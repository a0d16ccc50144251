package com.beltavik.enhance.abdm

import ir.amirab.downloader.downloaditem.DownloadJob

// Trace every change of the job's isDownloadActive flag. The StateFlow never
// completes, so this suspends until the coroutine is cancelled.
internal suspend fun watchJobActive(job: DownloadJob, id: Long) {
    // Launch this in its own coroutine; cancelling it is the only way to stop tracing.
    job.isDownloadActive.collect(JobActiveCollector(id))
}
