/*
 * Reports free disk space to the downloader as usable bytes.
 */
package com.beltavik.enhance.abdm

import ir.amirab.downloader.utils.IDiskStat
import java.io.File

class UsableSpaceDiskStat : IDiskStat {
    /**
     * Java returns 0 when the path names no existing partition.
     */
    override fun getRemainingSpace(path: File): Long = path.usableSpace
}
