package com.beltavik.enhance.abdm

// An item counts as queued when the manual queue knows an order for it.
fun isQueued(id: Long): Boolean = (AbdmEngine.manualQueue?.getOrder(id) ?: -1) >= 0
