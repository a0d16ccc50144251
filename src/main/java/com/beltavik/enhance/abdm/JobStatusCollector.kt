/*
 * Logs each job status the collected flow emits, tagged with the job id.
 */
package com.beltavik.enhance.abdm

import com.beltavik.enhance.xposed.Trace
import ir.amirab.downloader.downloaditem.DownloadJobStatus
import kotlinx.coroutines.flow.FlowCollector

internal class JobStatusCollector(private val id: Long) : FlowCollector<DownloadJobStatus> {
    override suspend fun emit(value: DownloadJobStatus) {
        Trace.log("job[$id] status=$value")
        // The is-check smart-casts value, exposing e, which is logged as a second entry.
        if (value is DownloadJobStatus.Canceled) {
            Trace.log("job[$id] canceled reason", value.e)
        }
    }
}
