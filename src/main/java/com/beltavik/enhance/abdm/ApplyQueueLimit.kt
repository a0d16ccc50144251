package com.beltavik.enhance.abdm

import ir.amirab.downloader.queue.ManualDownloadQueue

// Push the user's parallel-download setting into ABDM's queue.
internal suspend fun applyQueueLimit(queue: ManualDownloadQueue, v: AbdmSettings.Values) {
    // The setting is assigned as-is, with no clamping or range check here.
    queue.maxConcurrent = v.maxConcurrent
}
