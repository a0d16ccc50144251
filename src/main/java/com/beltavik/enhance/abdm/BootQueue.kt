package com.beltavik.enhance.abdm

import ir.amirab.downloader.queue.ManualDownloadQueue

/**
 * Boots [queue] and applies the engine's concurrent download limit to it.
 */
internal fun bootQueue(queue: ManualDownloadQueue, engine: AbdmEngine) {
    queue.boot()
    // Set only after boot() returns; if boot throws, the limit is never applied.
    queue.maxConcurrent = engine.maxConcurrentDownloads
}
