// Replacement for the ABDM downloader (not served by any registry): free disk space source.
package ir.amirab.downloader.utils

import java.io.File

interface IDiskStat {
    /** Bytes that can still be written under [path] (the download's folder). */
    fun getRemainingSpace(path: File): Long
}
