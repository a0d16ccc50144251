package com.beltavik.enhance.example

import com.android.providers.downloads.DownloadInfo
import com.android.providers.downloads.DownloadThread
import com.xunlei.downloadlib.XLDownloadManager
import java.io.File
import kotlin.system.exitProcess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the module in its stand-in host. Usage: ModuleStart URL [file name]. The provider
 * receives one new download for URL, runs it through its DownloadThread, and prints the progress
 * that the module reports; the file lands in ./downloads. Exit 0 when the file is complete.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStart {

    @Test
    fun download() {
        val context = StandInHost.start()
        val info = DownloadInfo(context).apply {
            mId = 1
            mUri = System.getProperty("start.url")
            mTitle = System.getProperty("start.name") ?: mUri.substringBefore('?').substringAfterLast('/')
            mDestination = File("downloads").absolutePath
        }
        val thread = Thread(DownloadThread(context, info, XLDownloadManager())).apply { start() }
        while (thread.isAlive) {
            println("progress ${info.mCurrentBytes} / ${info.mTotalBytes}")
            thread.join(500)
        }
        val file = File(info.mFileName ?: "")
        println("file ${file.path} size ${file.length()} status ${info.mStatus}")
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus)
        assertEquals(info.mTotalBytes, file.length())
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isNotEmpty()) { "usage: ModuleStart URL [file name]" }
            System.setProperty("start.url", args[0])
            args.getOrNull(1)?.let { System.setProperty("start.name", it) }
            val result = JUnitCore.runClasses(ModuleStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
