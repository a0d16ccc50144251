/*
 * Loads the saved parts of one download from the part database.
 */
package com.beltavik.enhance.abdm

import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.part.Parts

suspend fun partSnapshotParts(dm: DownloadManager, id: Long): Parts = dm.partListDb.getParts(id)
