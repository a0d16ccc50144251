/*
 * Tests the new-download confirmation dialog that a VIEW intent with a URL opens from the task
 * activity and the browser activity. A shared local server answers HEAD with a size and a file
 * name taken from the request's query. Tests read the dialog's URL edit, name edit and size text,
 * wait for the HEAD result, press a button, and check the request that MiuiDownloadManager
 * recorded. The main looper is idled by hand, so posted dialog work and click handlers run before
 * each assertion.
 */
package com.beltavik.enhance.newdownload

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.android.providers.downloads.ui.activity.BrowserDownloadActivity
import com.android.providers.downloads.ui.activity.NewDownloadTaskActivity
import com.beltavik.enhance.example.StandInHost
import com.sun.net.httpserver.HttpServer
import com.xiaomi.android.app.downloadmanager.MiuiDownloadManager
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewDownloadDialogTest {
    /**
     * Starting the host loads the module into both packages; clearing ENQUEUED lets single() see
     * only this test's request.
     */
    @Before fun setUp() {
        StandInHost.start()
        MiuiDownloadManager.ENQUEUED.clear()
    }

    @Test fun thirdPartyViewIntentOpensConfirmDialogAndEnqueuesOnConfirm() {
        val cd = enc("attachment; filename=\"guess.zip\"")
        // The cd value is decoded by the server and sent back as Content-Disposition.
        // response-content-disposition stays in the URL, and the dialog guesses a name from it
        // before HEAD answers.
        val url = file("/f/a.bin?len=1572864&cd=attachment%3B%20filename%3D%22server.zip%22&response-content-disposition=$cd")
        val act = newTask(url).get()
        // the stock onCreate ran under the dialog, and the page waits for the user
        assertTrue(content(act).getChildAt(0) is TextView)
        assertTrue(!act.isFinishing)
        // The dialog's name starts as the guess from the URL; after HEAD it is the server's name,
        // and the size is 1572864 / 1048576 = 1.50 MB.
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("新建下载", shadowOf(d).title)
        val (urlEdit, nameEdit, size) = fields(d)
        assertEquals(url, urlEdit.text.toString())
        assertEquals("guess.zip", nameEdit.text.toString())
        awaitHead(size)
        assertEquals("大小: 1.50 MB", size.text.toString())
        assertEquals("server.zip", nameEdit.text.toString())
        click(d, DialogInterface.BUTTON_POSITIVE)
        assertTrue(act.isFinishing)
        val values = MiuiDownloadManager.ENQUEUED.single().toContentValues("p")
        assertEquals(url, values.getAsString("uri"))
        assertEquals("server.zip", values.getAsString("title"))
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The hint is a file URI in the public Downloads directory that uses the confirmed name.
        assertEquals(Uri.fromFile(downloads.resolve("server.zip")).toString(), values.getAsString("hint"))
    }

    @Test fun browserActivityIsTransparentShowsOneDialogAndFinishesOnCancel() {
        val controller = browser(file("/f/a.bin"))
        val act = controller.get()
        assertEquals(Color.TRANSPARENT, (act.window.decorView.background as ColorDrawable).color)
        assertEquals(0, content(act).childCount)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.isShowing)
        assertTrue(!act.isFinishing)
        // A second intent while the dialog is open must not open another dialog or replace the
        // activity's intent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(file("/f/b.bin"))))
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(file("/f/a.bin"), act.intent.dataString)
        // Cancelling finishes the activity and enqueues nothing.
        click(d, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(act.isFinishing)
        assertTrue(MiuiDownloadManager.ENQUEUED.isEmpty())
    }

    @Test fun browserActivityFinishesOnConfirm() {
        val act = browser(file("/f/c.bin")).get()
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(act.isFinishing)
        assertEquals("c.bin", MiuiDownloadManager.ENQUEUED.single().toContentValues("p").getAsString("title"))
    }

    @Test fun browserActivityFinishesWhenTheDialogIsCancelled() {
        val act = browser(file("/f/c.bin")).get()
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        idle()
        assertTrue(act.isFinishing)
    }

    /**
     * With no data URI both activities stay on their stock path: the task page keeps its TextView,
     * and the browser page opens no dialog and does not finish.
     */
    @Test fun intentWithoutUrlTakesStockPath() {
        val act = Robolectric.buildActivity(NewDownloadTaskActivity::class.java,
            Intent(Intent.ACTION_VIEW).putExtra("from_browser", true)).create().get()
        assertTrue(!act.isFinishing)
        assertTrue(content(act).getChildAt(0) is TextView)
        val page = browser(null).get()
        assertTrue(!page.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun nameIsGuessedFromDispositionQueryThenLastSegment() {
        fun guess(path: String) = fields(taskDialog(path)).second.text.toString()
        // A filename* value in UTF-8'' form is taken from the rscd query.
        assertEquals("q.zip", guess("/dl/x.bin?rscd=" + enc("attachment; filename*=UTF-8''q.zip")))
        // A name containing "../" is refused, so the guess falls back to the last path segment.
        assertEquals("x.bin", guess("/dl/x.bin?response-content-disposition=" + enc("attachment; filename=\"../q.zip\"")))
        assertEquals("x.bin", guess("/dl/x.bin?rscd=" + enc("filename=0a1b2c3d-0000-0000-0000-000000000000_2")))
        // With no path segment the default name is used.
        assertEquals("下载文件", guess("/"))
    }

    @Test fun serverNameReplacesOnlyAnUnchangedValidGuess() {
        fun named(path: String, edit: String?): String {
            val (_, name, size) = fields(taskDialog(path))
            edit?.let { name.setText(it) }
            awaitHead(size)
            return name.text.toString()
        }
        // The server's name contains "../", so it is refused and the URL guess stays.
        assertEquals("a.bin", named("/f/a.bin?cd=" + enc("attachment; filename=\"../evil.sh\""), null))
        // An edited name is kept even when the server offers s.zip.
        assertEquals("mine.bin", named("/f/a.bin?cd=attachment%3B%20filename%3Ds.zip", "mine.bin"))
    }

    @Test fun sizeIsFormattedInBinaryUnits() {
        fun shown(len: String?): String {
            val size = fields(taskDialog("/f/a.bin" + (len?.let { "?len=$it" } ?: ""))).third
            awaitHead(size)
            return size.text.toString()
        }
        // Sizes use 1024 as the unit step: 1536 / 1024 = 1.50 KB and 2684354560 / 1073741824 =
        // 2.50 GB. Values below 1024 are shown in whole bytes, and without len the unknown form is
        // shown.
        assertEquals("大小: 1023 B", shown("1023"))
        assertEquals("大小: 1.50 KB", shown("1536"))
        assertEquals("大小: 1.00 MB", shown("1048576"))
        assertEquals("大小: 2.50 GB", shown("2684354560"))
        assertEquals("大小: 未知", shown(null))
    }

    @Test fun guardIsPerActivityAndClearedWhenTheDialogCloses() {
        val controller = browser(file("/f/a.bin"))
        val first = ShadowAlertDialog.getLatestAlertDialog()
        // A second activity gets its own dialog while the first is still showing, so the guard
        // belongs to each activity.
        browser(file("/f/b.bin"))
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(first !== second && second.isShowing)
        first.dismiss()
        idle()
        // Once its dialog has closed, the first activity opens a new one for its next intent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(file("/f/c.bin"))))
        idle()
        val third = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(third !== second)
        assertEquals(file("/f/c.bin"), fields(third).first.text.toString())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(file("/f/d.bin"))))
        idle()
        // While that third dialog is open, a further intent opens nothing.
        assertSame(third, ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun newTask(url: String): ActivityController<NewDownloadTaskActivity> =
        Robolectric.buildActivity(NewDownloadTaskActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).create()

    private fun taskDialog(path: String): AlertDialog {
        newTask(file(path))
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Idling after create lets any dialog work posted by onCreate run before the test looks for
     * the dialog.
     */
    private fun browser(url: String?): ActivityController<BrowserDownloadActivity> =
        Robolectric.buildActivity(BrowserDownloadActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).create().also { idle() }

    private fun content(act: Activity) = act.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * The dialog's first three children are read by position; a change to the layout order breaks
     * every test here.
     */
    private fun fields(d: AlertDialog): Triple<EditText, EditText, TextView> {
        val root = shadowOf(d).view as ViewGroup
        return Triple(root.getChildAt(0) as EditText, root.getChildAt(1) as EditText, root.getChildAt(2) as TextView)
    }

    private fun click(d: AlertDialog, which: Int) {
        d.getButton(which).performClick()
        idle()
    }

    /**
     * Polls for up to 5 s while the size still shows the pending text, idling the looper each time
     * so the posted HEAD result can apply. On timeout it returns quietly, and the later assertions
     * report the failure.
     */
    private fun awaitHead(size: TextView) {
        val end = System.currentTimeMillis() + 5000
        while (size.text.toString() == "大小: 获取中..." && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * URLEncoder writes a space as "+"; replacing it with %20 keeps the text the same when decoded
     * as a URI, for example "attachment; filename" becomes "attachment%3B%20filename".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun file(pathAndQuery: String) = "http://127.0.0.1:${server.address.port}$pathAndQuery"

    companion object {
        /** HEAD answers Content-Length from the query's len and Content-Disposition from its cd. */
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path and method gets the same answer; query pairs without '=' are dropped.
            createContext("/") { ex ->
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                query["len"]?.let { ex.responseHeaders.set("Content-Length", it) }
                query["cd"]?.let { ex.responseHeaders.set("Content-Disposition", it) }
                // A length of -1 sends no body, and close ends the exchange.
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            // One server serves every test in the class and is never stopped.
            start()
        }
    }
}
