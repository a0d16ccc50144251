/*
 * Logs each boolean the collected flow emits to the trace, tagged with the job id.
 */
package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace
import kotlinx.coroutines.flow.FlowCollector

internal class JobActiveCollector(private val id: Long) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Trace.log("job[$id] active=$value")
    }
}
