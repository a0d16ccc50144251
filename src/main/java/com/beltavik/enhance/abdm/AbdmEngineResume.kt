package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace
import kotlinx.coroutines.sync.withLock

/** Applies the current settings and enqueues the download, logging any failure. */
internal suspend fun AbdmEngine.resume(abdmId: Long) = taskLock(abdmId).withLock {
    runCatching {
        // Settings are applied before enqueueing so the download starts under them.
        applySettings()
        enqueue(abdmId)
    }.onFailure {
        Trace.log("resume failed id=$abdmId", it)
    }
}
