package com.beltavik.enhance.abdm

/**
 * Resumes [id] in the manual queue unless it already has a place in it.
 */
internal fun enqueue(id: Long) {
    val queue = requireNotNull(AbdmEngine.manualQueue)
    // A negative order means the id is not queued yet.
    if (queue.getOrder(id) < 0) queue.resume(id)
}
