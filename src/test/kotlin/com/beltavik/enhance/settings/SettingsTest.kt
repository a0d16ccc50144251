/*
 * Drives the host's DownloadSettingActivity and InfoFlowSettingActivity under Robolectric. Each
 * change is checked against the module settings, read back through the provider bridge ("read",
 * "update"), and against the host's shared preferences. Rows are found by their android.R.id.title
 * text and dialogs through ShadowAlertDialog's latest one. After each click, idle() runs queued
 * main-looper work, so stored values are current before the assertions. The last two tests use the
 * bridge alone.
 */
package com.beltavik.enhance.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.android.providers.downloads.ui.activity.DownloadSettingActivity
import com.android.providers.downloads.ui.activity.InfoFlowSettingActivity
import com.beltavik.enhance.example.StandInHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var ctx: Context
    /**
     * A getter, so each use reopens the host's preference file from the running application.
     */
    private val hostPrefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.android.providers.downloads.ui_preferences", Context.MODE_PRIVATE)

    @Before fun setUp() { ctx = StandInHost.start() }

    private fun bridge(op: String, patch: Bundle? = null): Bundle? = ctx.contentResolver.call(
        Uri.parse("content://downloads"), "com.beltavik.enhance.abdm.settings.v1", op, patch)

    /**
     * The whole stored settings bundle; !! fails the test on a null reply.
     */
    private fun stored() = bridge("read")!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lazy depth-first walk yielding the view itself, then each child's subtree.
     */
    private fun View.all(): Sequence<View> = sequence {
        yield(this@all)
        if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
    }

    /** The row whose title reads [title], or null when the page does not show it. */
    private fun Activity.row(title: String): View? = window.decorView.all()
        .firstOrNull { it.id == android.R.id.title && (it as TextView).text == title }?.parent?.parent as View?

    private fun View.summary() = findViewById<TextView>(android.R.id.summary)!!.text.toString()
    /**
     * A missing row or checkbox fails with NullPointerException.
     */
    private fun Activity.box(title: String) = row(title)!!.findViewById<CheckBox>(android.R.id.checkbox)!!
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * single(): the dialog must hold exactly one EditText.
     */
    private fun AlertDialog.input() = window!!.decorView.all().filterIsInstance<EditText>().single()
    /**
     * Presses OK and idles so the save lands; a refused value leaves the dialog open.
     */
    private fun AlertDialog.confirm(text: String) {
        input().setText(text)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test fun engineDropdownStoresChoiceAndShowsModuleEntryOnlyForAb() {
        val act = Robolectric.buildActivity(DownloadSettingActivity::class.java).setup().get()
        idle()
        fun spinner() = act.window.decorView.all().filterIsInstance<Spinner>().single()
        val s = spinner()
        assertEquals(listOf("迅雷下载引擎", "AB下载引擎"), (0 until s.count).map { s.getItemAtPosition(it).toString() })
        // Index 1 is the AB engine, preselected because the module setting is enabled at start.
        assertEquals(1, s.selectedItemPosition)
        assertNull(act.row("双引擎加速"))
        assertEquals("", act.row("模块设置")!!.summary())

        // Index 0 stores enabled=false and removes the module row; index 1 brings both back.
        spinner().setSelection(0); idle()
        assertFalse(stored().getBoolean("enabled"))
        assertNull(act.row("模块设置"))

        spinner().setSelection(1); idle()
        assertTrue(stored().getBoolean("enabled"))
        act.row("模块设置")!!.performClick()
        assertEquals(InfoFlowSettingActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test fun downloadFolderDialogSavesAbsolutePathsAndBlocksDefaultReset() {
        // The host's /sdcard path is stored before the page opens; the sync shown next expands it
        // to /storage/emulated/0.
        hostPrefs.edit().putString("download_path", "/sdcard/Foo").commit()
        val act = Robolectric.buildActivity(DownloadSettingActivity::class.java).setup().get()
        idle()
        // the host's folder is synced into the module settings
        assertEquals("/storage/emulated/0/Foo", stored().getString("download_dir"))

        act.row("下载目录")!!.performClick()
        // An /sdcard path is saved expanded in both the host preferences and the module settings.
        dialog().confirm("/sdcard/Movies")
        assertEquals("/storage/emulated/0/Movies", hostPrefs.getString("download_path", null))
        assertEquals("/storage/emulated/0/Movies", stored().getString("download_dir"))

        act.row("下载目录")!!.performClick()
        // A relative name changes neither store; both keep the previous path.
        dialog().confirm("Movies2")
        assertEquals("/storage/emulated/0/Movies", hostPrefs.getString("download_path", null))
        assertEquals("/storage/emulated/0/Movies", stored().getString("download_dir"))

        // The host path must be unchanged after this call.
        T0.D.p().S()
        assertEquals("/storage/emulated/0/Movies", hostPrefs.getString("download_path", null))
    }

    @Test fun modulePageShowsValuesChecksNumbersTogglesRowsAndFollowsExpMode() {
        // Values are stored before the page opens, so the first summaries must already show them.
        bridge("update", Bundle().apply {
            putInt("threads", 12); putInt("max_concurrent", 5); putInt("min_part_kb", 1024)
            putLong("speed_limit_mbps", 7); putInt("retry", 4); putBoolean("debug_log", false)
        })
        // dl_exp_mode true sets the title "实验性功能"; newIntent with false switches the same activity
        // to "模块设置".
        val intent = Intent(ctx, InfoFlowSettingActivity::class.java).putExtra("dl_exp_mode", true)
        val controller = Robolectric.buildActivity(InfoFlowSettingActivity::class.java, intent).setup()
        val act = controller.get()
        idle()
        assertEquals("实验性功能", act.title)
        assertEquals(listOf("12 线程", "5 个（0 为不限）", "1024 KiB", "7 MiB/s（0 为不限）", "4 次"),
            listOf("下载线程数", "最大并发下载数", "最小分段大小", "全局限速", "失败重试次数").map { act.row(it)!!.summary() })
        assertNull(act.row("显示资讯"))
        assertTrue(act.box("动态分段").isChecked)
        assertFalse(act.box("调试日志").isChecked)

        act.row("下载线程数")!!.performClick(); idle()
        val d = dialog()
        // 0, 257 and blank are refused: the dialog stays open with an error and threads stays 12.
        // 16 is accepted and closes it.
        for (bad in listOf("0", "257", "")) {
            // Cleared first, so each refusal has to set the error anew.
            d.input().error = null
            d.confirm(bad)
            assertTrue(d.isShowing)
            assertNotNull(d.input().error)
        }
        assertEquals(12, stored().getInt("threads"))
        d.confirm("16")
        assertFalse(d.isShowing)
        assertEquals(16, stored().getInt("threads"))
        assertEquals("16 线程", act.row("下载线程数")!!.summary())

        // Clicking a row flips both its checkbox and the stored flag.
        act.row("调试日志")!!.performClick(); idle()
        assertTrue(stored().getBoolean("debug_log"))
        assertTrue(act.box("调试日志").isChecked)
        act.row("动态分段")!!.performClick(); idle()
        assertFalse(stored().getBoolean("dynamic_part"))

        controller.newIntent(Intent().putExtra("dl_exp_mode", false))
        assertEquals("模块设置", act.title)
    }

    @Test fun infoFlowSwitchesStayOffAndBottomBarStaysOn() {
        val prefs = T0.D.p()
        // Each is called with true. Afterwards the host preference file must stay empty, F, E, G
        // and D must all return false, and D0.c.i() must return true.
        prefs.e(true); prefs.d0(true); prefs.i0(true); prefs.c0(true)
        assertTrue(hostPrefs.all.isEmpty())
        assertEquals(listOf(false, false, false, false), listOf(prefs.F(), prefs.E(), prefs.G(), prefs.D()))
        assertTrue(D0.c.i())
    }

    @Test fun bridgeClampsValuesAndMergesPatches() {
        bridge("update", Bundle().apply {
            // Clamped on store: threads 0 becomes 1, retry 5000 becomes 1024, min_part_kb 0
            // becomes 1, and negative speed limit and max_concurrent become 0.
            putInt("threads", 0); putInt("retry", 5000); putInt("min_part_kb", 0)
            putLong("speed_limit_mbps", -3); putInt("max_concurrent", -2)
        })
        assertEquals(1, stored().getInt("threads"))
        // A patch naming only threads keeps the earlier values; 300 clamps to 256, and enabled
        // stays true.
        val s = bridge("update", Bundle().apply { putInt("threads", 300) })!!
        assertEquals(listOf<Any>(256, 1024, 1, 0L, 0), listOf(s.getInt("threads"), s.getInt("retry"),
            s.getInt("min_part_kb"), s.getLong("speed_limit_mbps"), s.getInt("max_concurrent")))
        assertTrue(stored().getBoolean("enabled"))
    }

    @Test fun bridgeRejectsUnknownOpAndMissingPatch() {
        // An unknown op, or update without a patch, throws IllegalArgumentException back through
        // the call.
        assertThrows(IllegalArgumentException::class.java) { bridge("nope") }
        assertThrows(IllegalArgumentException::class.java) { bridge("update", null) }
    }
}
