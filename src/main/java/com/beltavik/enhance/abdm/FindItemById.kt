/*
 * Reads one download item by id from the manager's list database.
 */
package com.beltavik.enhance.abdm

import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.downloaditem.IDownloadItem

suspend fun findItemById(dm: DownloadManager, abdmId: Long): IDownloadItem? =
    dm.dlListDb.getById(abdmId)
