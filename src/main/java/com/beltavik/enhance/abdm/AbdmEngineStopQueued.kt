package com.beltavik.enhance.abdm

/**
 * Stops a download: items still pending in the manual queue are removed
 * from it, any other item is paused.
 */
internal suspend fun AbdmEngine.stopQueued(
    id: Long,
) {
    // Without a manual queue, nothing is stopped.
    val queue = manualQueue ?: return
    val pending = queue.getPendingItems().value
    // A pending id is dropped, not paused.
    if (id in pending) {
        queue.removeFromQueue(id)
    } else {
        queue.pause(id)
    }
}
