package com.beltavik.enhance.abdm

import ir.amirab.downloader.downloaditem.DownloadJob

// Trace every status transition of the job. The status StateFlow never
// completes, so this suspends until the coroutine is cancelled.
internal suspend fun watchJobStatus(job: DownloadJob, id: Long) {
    // Launch this in its own coroutine; cancelling it is the only way to stop tracing.
    job.status.collect(JobStatusCollector(id))
}
