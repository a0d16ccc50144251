package com.beltavik.enhance.provider

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import com.android.providers.downloads.DownloadInfo
import com.android.providers.downloads.DownloadThread
import com.beltavik.enhance.FileServer
import com.beltavik.enhance.abdm.AbdmEngine
import com.beltavik.enhance.abdm.XunleiCompat
import com.beltavik.enhance.example.StandInHost
import com.xunlei.downloadlib.XLDownloadManager
import com.xunlei.downloadlib.parameter.GetTaskId
import com.xunlei.downloadlib.parameter.P2spTaskParam
import com.xunlei.downloadlib.parameter.XLTaskInfo
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The provider's downloads, run by its DownloadThread through the installed module. */
@RunWith(RobolectricTestRunner::class)
class ProviderDownloadTest {
    private lateinit var context: Context
    /**
     * JUnit creates a new instance per test, so each test gets its own folder and server.
     */
    private val dir: File = Files.createTempDirectory("downloads").toFile()
    /**
     * A var because throttled tests close it and swap in a slower server; stop() closes whichever
     * one is current.
     */
    private var server = FileServer()

    @Before
    fun start() {
        context = StandInHost.start()
    }

    @After
    fun stop() = server.close()

    /**
     * The !! turns a null reply into a NullPointerException, which fails the test.
     */
    private fun bridge(op: String, extras: Bundle?): Bundle = context.contentResolver.call(
        Uri.parse("content://downloads"), "com.beltavik.enhance.abdm.settings.v1", op, extras,
    )!!

    private fun settings(block: Bundle.() -> Unit) = bridge("update", Bundle().apply(block))

    private fun parts(hostId: Long) = bridge("parts", Bundle().apply { putLong("host_id", hostId) })

    /**
     * Reads server.url when called, so build rows after any server swap.
     */
    private fun row(id: Long, title: String = "wanted.bin") = DownloadInfo(context).apply {
        mId = id
        mUri = server.url
        mTitle = title
        mDestination = dir.path
    }

    /**
     * Runs the thread's body on the caller's thread, so it returns only when the row has ended.
     */
    private fun run(info: DownloadInfo) = DownloadThread(context, info, XLDownloadManager()).run()

    /** Runs [info] on its own thread and returns once it has written some bytes. */
    private fun runUntilProgress(info: DownloadInfo): Thread = Thread { run(info) }.apply {
        start()
        // Polls every 20 ms and also stops if the thread dies before writing anything, so an early
        // failure cannot hang the test.
        while (info.mCurrentBytes == 0L && isAlive) Thread.sleep(20)
    }

    @Test
    fun abEngineDownloadsTheRowInPartsUnderItsRequestedName() {
        val info = row(101).also(::run)
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus)
        assertArrayEquals(server.data, File(dir, "wanted.bin").readBytes())
        val parts = parts(101)
        assertTrue(parts.getBoolean("found") && parts.getBoolean("completed"))
        // Default settings give four parts; settingsReachTheEngine shows threads 2 giving two.
        assertEquals(4, parts.getLongArray("starts")!!.size)
        assertEquals("wanted.bin", parts.getString("display_name"))
    }

    @Test
    fun rowHeadersAndSpeedLimitReachTheEngine() {
        val info = row(110).apply {
            mCookies = "session=1"
            mReferer = "http://127.0.0.1/page"
            mRequestHeaders.add(arrayOf("X-Token", "t"))
            // This Host header is not passed on: the checks below require every ranged request's
            // Host to start with 127.0.0.1.
            mRequestHeaders.add(arrayOf("Host", "elsewhere"))
            mMaxBytesPerSecond = 1024 * 1024
        }
        val started = System.nanoTime()
        run(info)
        // At 1 MiB/s the served file takes over 1.5 s only if the limit reached the engine.
        assertTrue(System.nanoTime() - started > 1_500_000_000L)
        // Only ranged requests are checked for the row's headers.
        val ranged = server.requests.filter { it.containsKey("Range") }
        assertTrue(ranged.isNotEmpty())
        for (headers in ranged) {
            assertEquals("session=1", headers.getFirst("Cookie"))
            assertEquals("http://127.0.0.1/page", headers.getFirst("Referer"))
            assertEquals("t", headers.getFirst("X-Token"))
            assertTrue(headers.getFirst("Host").startsWith("127.0.0.1"))
        }
    }

    @Test
    fun requestedNameMustBeAPlainFileName() {
        // The title "../escape.bin" is refused. The file lands in dir as "file.bin", and nothing
        // is written in dir's parent.
        run(row(111, "../escape.bin"))
        assertTrue(File(dir, "file.bin").exists())
        assertFalse(File(dir.parentFile, "escape.bin").exists())
    }

    @Test
    fun xunleiEngineLeavesTheRowToTheHostSdk() {
        // With the engine off, the host SDK here ends the row with STATUS_UNKNOWN_ERROR, writes no
        // file and records no parts.
        settings { putBoolean("enabled", false) }
        val info = row(102).also(::run)
        assertEquals(DownloadInfo.STATUS_UNKNOWN_ERROR, info.mStatus)
        assertFalse(File(dir, "wanted.bin").exists())
        assertFalse(parts(102).getBoolean("found"))
    }

    @Test
    fun pausedRowResumesWhereItsPartsStood() {
        server.close()
        server = FileServer(bytesPerSecond = 512 * 1024)
        val info = row(103)
        // Setting mControl while bytes flow stops the thread with STATUS_PAUSED_BY_APP and keeps
        // the partial file for the resume.
        runUntilProgress(info).also { info.mControl = DownloadInfo.CONTROL_PAUSED }.join()
        assertEquals(DownloadInfo.STATUS_PAUSED_BY_APP, info.mStatus)
        assertTrue(File(dir, "wanted.bin").exists())
        info.mControl = DownloadInfo.CONTROL_RUN
        run(info)
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus)
        assertArrayEquals(server.data, File(dir, "wanted.bin").readBytes())
        // the resumed parts ask only for what they still lack
        assertTrue(server.served.get() < server.data.size + 4 * 64 * 1024)
    }

    @Test
    fun deletedRowDropsItsTaskAndTheFileOnlyWhenAsked() {
        server.close()
        server = FileServer(bytesPerSecond = 256 * 1024)
        // Row 104 asks for its file to be removed and 105 does not; in both cases the parts record
        // must be gone.
        for ((id, withFile) in listOf(104L to true, 105L to false)) {
            val info = row(id, "deleted$id.bin")
            // The flags are set while the thread runs; join waits for it to end before checking.
            runUntilProgress(info).also { info.mDeleteFile = withFile; info.mDeleted = true }.join()
            assertFalse(parts(id).getBoolean("found"))
            assertEquals(!withFile, File(dir, "deleted$id.bin").exists())
        }
    }

    /** XunleiCompat driven directly, as XunleiHooks does, on this test's own copy of the module. */
    @Test
    fun deletingACompletedTaskKeepsItsFileAndDropsItsMapping() {
        val param = P2spTaskParam().apply { mUrl = server.url; mFilePath = dir.path }
        val task = GetTaskId()
        // Host task id 120 maps to an engine id, which is read back through AbdmEngine.mappedTask
        // after the run.
        assertEquals(XunleiCompat.LXL_SUCCESS, XunleiCompat.createP2spTask(context, param, task, 120, "kept.bin"))
        XunleiCompat.startTask(task.mTaskId)
        val info = XLTaskInfo()
        waitUntil { XunleiCompat.getTaskInfo(task.mTaskId, info); info.mTaskStatus == 2 }
        val abdmId = AbdmEngine.mappedTask(120)
        // Even with the remove-file flag set, the completed file stays. The mapping reads -1 at
        // once, but the engine item goes away later, hence the wait.
        XunleiCompat.deleteTask(task.mTaskId, true)
        assertEquals(-1L, AbdmEngine.mappedTask(120))
        waitUntil { AbdmEngine.findItem(abdmId) == null }
        assertArrayEquals(server.data, File(dir, "kept.bin").readBytes())
    }

    /** XunleiCompat driven directly: the host's remove-file choice reaches the engine. */
    @Test
    fun deletingAnUnfinishedTaskWithItsFileRemovesTheFile() {
        server.close()
        server = FileServer(bytesPerSecond = 256 * 1024)
        val param = P2spTaskParam().apply { mUrl = server.url; mFilePath = dir.path }
        val task = GetTaskId()
        XunleiCompat.createP2spTask(context, param, task, 121, "partial.bin")
        XunleiCompat.startTask(task.mTaskId)
        // Waits for written bytes so the delete meets an unfinished task.
        waitUntil { AbdmEngine.downloadedSize(AbdmEngine.mappedTask(121)) > 0 }
        XunleiCompat.deleteTask(task.mTaskId, true)
        assertFalse(File(dir, "partial.bin").exists())
    }

    private fun waitUntil(done: () -> Boolean) {
        // 600 tries 50 ms apart, about 30 s, before failing with "timed out".
        repeat(600) { if (done()) return; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun settingsReachTheEngine() {
        // With threads 2 and dynamic_part off, the row must end in exactly two parts.
        settings {
            putInt("threads", 2)
            putBoolean("dynamic_part", false)
            putInt("min_part_kb", 64)
            putLong("speed_limit_mbps", 1)
        }
        val started = System.nanoTime()
        val info = row(106).also(::run)
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus)
        assertEquals(2, parts(106).getLongArray("starts")!!.size)
        // 2 MiB under a 1 MiB/s limit
        assertTrue(System.nanoTime() - started > 1_500_000_000L)
    }

    @Test
    fun restrictedRowStillStartsOnAMeteredNetwork() {
        // Makes the active network a connected mobile one, while the row below allows only wifi,
        // with metered and roaming off.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val info = row(107).apply {
            mAllowedNetworkTypes = DownloadInfo.NETWORK_WIFI
            mAllowMetered = false
            mAllowRoaming = false
        }
        run(info)
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus)
    }

    @Test
    fun debugLogDecidesWhetherTheTraceFileGrows() {
        // The trace file lives in download_dir, so dir is set first and its absence is checked
        // while logging is off.
        val log = File(dir, "beltavik_enhance.log")
        settings { putString("download_dir", dir.path); putBoolean("debug_log", false) }
        run(row(108, "quiet.bin"))
        assertFalse(log.exists())
        settings { putBoolean("debug_log", true) }
        run(row(109, "traced.bin"))
        // Once debug_log is on, the next run writes createP2spTask into the trace.
        assertTrue(log.readText().contains("createP2spTask"))
    }
}
