/*
 * Opens DownloadTaskDetailActivity with intent extras and checks two things: the part panel, which
 * is a view tagged "dlm_ab_part_panel" inside the title card, and the name in task_name. The panel
 * fills in from the downloads provider's "parts" reply after startup, so tests advance the main
 * looper through poll until the expected visibility shows. One test feeds it from a real download
 * served by FileServer. Another replaces the provider and changes its reply between polls.
 */
package com.beltavik.enhance.pages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.providers.downloads.DownloadInfo
import com.android.providers.downloads.DownloadThread
import com.android.providers.downloads.provider.DownloadProvider
import com.android.providers.downloads.ui.R
import com.android.providers.downloads.ui.activity.DownloadTaskDetailActivity
import com.beltavik.enhance.FileServer
import com.beltavik.enhance.example.StandInHost
import com.xunlei.downloadlib.XLDownloadManager
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Issue 8, task detail: the part panel and the display name. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailTest {
    private fun detail(vararg extras: Pair<String, Any?>): DownloadTaskDetailActivity {
        // Long values become long extras; every other value is cast to String?, so any other type
        // throws ClassCastException.
        val intent = Intent().apply { extras.forEach { (k, v) -> if (v is Long) putExtra(k, v) else putExtra(k, v as String?) } }
        return Robolectric.buildActivity(DownloadTaskDetailActivity::class.java, intent).setup().get()
    }

    private fun DownloadTaskDetailActivity.name() = requireViewById<TextView>(R.id.task_name).text.toString()

    /**
     * Depth-first walk that collects every view whose tag equals the panel tag, including the
     * starting view.
     */
    private fun panels(v: View): List<View> = (if (v.tag == "dlm_ab_part_panel") listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { panels(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() fails the test when the title card holds no panel or more than one.
     */
    private fun DownloadTaskDetailActivity.panel() = panels(requireViewById<View>(R.id.item_title_card)).single() as ViewGroup

    /** Runs the panel's polls (main looper) until [done], waiting for its worker between them. */
    private fun poll(done: () -> Boolean) {
        // Each round moves fake time by one second, then sleeps 100 ms of real time. After 50
        // rounds it returns silently, so the assertion that follows reports the failure.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (done()) return
            Thread.sleep(100)
        }
    }

    /**
     * Expected header, e.g. active 2, configured 8 and two starts give "线程：2 活跃 / 8 设置 · 2 分段".
     */
    private fun label(p: Bundle) =
        "线程：${p.getInt("active")} 活跃 / ${p.getInt("configured")} 设置 · ${p.getLongArray("starts")!!.size} 分段"

    @Test fun panelShowsThePartsOfARealAbDownload() {
        val context = StandInHost.start()
        FileServer().use { server ->
            val info = DownloadInfo(context).apply {
                mId = 41
                mUri = server.url
                mTitle = "big.bin"
                mDestination = Files.createTempDirectory("pages").toString()
            }
            // The download runs on its own thread with up to 60 s to finish; the status check
            // fails if it is still running.
            Thread(DownloadThread(context, info, XLDownloadManager())).apply { start(); join(60_000) }
            assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus)
        }
        // Parts for host id 41 are read after the download, so the panel must show the same counts
        // and display name.
        val parts = context.contentResolver.call(Uri.parse("content://downloads"), "com.beltavik.enhance.abdm.settings.v1",
            "parts", Bundle().apply { putLong("host_id", 41) })!!
        val a = detail("id" to 41L)
        poll { a.panel().visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, a.panel().visibility)
        assertEquals(label(parts), (a.panel().getChildAt(0) as TextView).text.toString())
        assertEquals(parts.getString("display_name"), a.name())
        assertEquals("big.bin", a.name())
    }

    @Test fun panelHidesWhenThePartArraysDisagree() {
        StandInHost.start()
        var reply = Bundle()
        // Every provider call returns whatever reply holds at that moment, so reassigning reply
        // changes what later polls see.
        ShadowContentResolver.registerProviderInternal("downloads", object : DownloadProvider() {
            override fun call(method: String, arg: String?, extras: Bundle?) = reply
        })
        fun parts(ends: LongArray) = Bundle().apply {
            putBoolean("found", true)
            putLongArray("starts", longArrayOf(0, 100)); putLongArray("ends", ends)
            putLongArray("currents", longArrayOf(50, 100)); putIntArray("statuses", intArrayOf(2, 1))
            putInt("active", 2); putInt("configured", 8); putString("display_name", "x.bin")
        }
        // Two starts and two ends agree, so the panel shows and the reply's display_name replaces
        // the intent's title.
        reply = parts(longArrayOf(99, 199))
        val a = detail("id" to 5L, "title" to "host.bin")
        poll { a.panel().visibility == View.VISIBLE }
        assertEquals("线程：2 活跃 / 8 设置 · 2 分段", (a.panel().getChildAt(0) as TextView).text.toString())
        assertEquals("x.bin", a.name())
        // One end for two starts: the next poll must hide the panel again.
        reply = parts(longArrayOf(99))
        poll { a.panel().visibility == View.GONE }
        assertEquals(View.GONE, a.panel().visibility)
    }

    @Test fun generatedOrBlankNamesShowTheRealName() {
        StandInHost.start()
        val url = "https://cdn.example.com/o/1?response-content-disposition=attachment%3B%20filename%3D%22real.zip%22"
        // A UUID title counts as generated, so the filename comes from the URL's
        // response-content-disposition. A blank title falls back to the last segment of path.
        assertEquals("real.zip", detail("title" to UUID.randomUUID().toString(), "url" to url).name())
        assertEquals("a.zip", detail("title" to " ", "path" to "/sdcard/Download/a.zip").name())
    }

    @Test fun realNamesAndUrlsWithoutNameAreKept() {
        StandInHost.start()
        val uuid = UUID.randomUUID().toString()
        val url = "https://cdn.example.com/o/1?response-content-disposition=attachment%3B%20filename%3D%22real.zip%22"
        // A normal title beats the URL's filename; a UUID title stays when the URL names no file.
        assertEquals("movie.mkv", detail("title" to "movie.mkv", "url" to url).name())
        assertEquals(uuid, detail("title" to uuid, "url" to "https://cdn.example.com/o/1").name())
    }
}
