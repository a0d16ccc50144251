// Replacement for the ABDM downloader (not served by any registry): the download item model.
package ir.amirab.downloader.downloaditem

interface IDownloadItem {
    val id: Long
    val link: String
    val name: String
    val folder: String
    val contentLength: Long
    val status: DownloadStatus
}

enum class DownloadStatus { Added, Downloading, Paused, Error, Completed }

/** One download; the file is folder/name. The manager updates id, contentLength and status. */
class DownloadItem(
    id: Long,
    override val link: String,
    override val folder: String,
    override val name: String,
    headers: Map<String, String>? = null,
    val userAgent: String? = null,
) : IDownloadItem {
    @Volatile override var id: Long = id
    /** -1 while unknown. */
    @Volatile override var contentLength: Long = -1
    @Volatile override var status: DownloadStatus = DownloadStatus.Added
    val headers: Map<String, String>? = headers?.toMap()

    @Volatile private var speedLimitValue: Long = 0
    /** Bytes per second for this item, 0 = none; read live by a running job. */
    val speedLimit: Long get() = speedLimitValue
    fun setSpeedLimit(bytesPerSec: Long) {
        speedLimitValue = bytesPerSec.coerceAtLeast(0)
    }

    override fun toString() = "DownloadItem(id=$id, name=$name, status=$status, contentLength=$contentLength)"
}
