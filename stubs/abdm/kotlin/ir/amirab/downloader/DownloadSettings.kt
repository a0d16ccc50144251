// Replacement for the ABDM downloader (not served by any registry): live engine settings.
package ir.amirab.downloader

/** Read by the engine at each use, so changes apply to downloads that are already running. */
class DownloadSettings {
    @Volatile var threadCount: Int = 8
    @Volatile var dynamicPartCreation: Boolean = true
    @Volatile var minPartSize: Long = 512L * 1024
    @Volatile var globalSpeedLimit: Long = 0
    @Volatile var maxRetries: Int = 3
    @Volatile var useSparseFile: Boolean = true
}
