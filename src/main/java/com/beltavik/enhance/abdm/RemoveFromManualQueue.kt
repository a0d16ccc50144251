package com.beltavik.enhance.abdm

// Remove a task from the engine's manual queue, if the queue exists.
internal suspend fun removeFromManualQueue(id: Long) {
    // When manualQueue is null the call is skipped silently and nothing is removed.
    AbdmEngine.manualQueue?.removeFromQueue(id)
}
