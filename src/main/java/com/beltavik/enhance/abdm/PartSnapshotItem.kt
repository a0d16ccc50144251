/*
 * Fetches the download item stored under an id, possibly null, from the list database.
 */
package com.beltavik.enhance.abdm

import ir.amirab.downloader.DownloadManager
import ir.amirab.downloader.downloaditem.IDownloadItem

suspend fun partSnapshotItem(dm: DownloadManager, id: Long): IDownloadItem? = dm.dlListDb.getById(id)
