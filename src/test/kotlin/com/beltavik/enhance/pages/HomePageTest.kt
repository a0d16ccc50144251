/*
 * Builds the host's HomeActivity under Robolectric after StandInHost.start() and checks what the
 * module has changed on it: the labels on the bar, nav buttons, tabs and menu, the done icon for
 * day or night, two views kept hidden, and the list fragments. Each test builds a fresh activity
 * through home(), so no state carries over between tests.
 */
package com.beltavik.enhance.pages

import J0.q
import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import com.android.providers.downloads.ui.R
import com.android.providers.downloads.ui.activity.HomeActivity
import com.beltavik.enhance.example.StandInHost
import miuix.appcompat.internal.app.widget.ActionBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 8, home page: titles, tabs, menu and its icon, hidden Xunlei parts, page split. */
@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    /**
     * StandInHost.start() must run before the build; setup() takes the activity through resume, so
     * its views and menu exist when tests read them.
     */
    private fun home(): HomeActivity {
        StandInHost.start()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Reads text as a String, so spanned titles compare equal to plain literals.
     */
    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test fun downloadAndRankAreRenamedOnBarTabsAndMenu() {
        val a = home()
        val shown = listOf(R.id.pages_action_bar_view, R.id.pages_nav_download, R.id.pages_nav_rank,
            R.id.pages_tab_download, R.id.pages_tab_rank).map { a.text(it) }
        // The bar starts on the download page, so its title matches the download button.
        assertEquals(listOf("下载中", "下载中", "已完成", "下载中", "已完成"), shown)
        assertEquals(listOf("下载中", "已完成"), listOf(R.id.action_page_4, R.id.action_page_5).map { a.menu.findItem(it).title.toString() })
        // The bar title must follow page switches, so renaming also covers titles set after
        // startup.
        a.requireViewById<View>(R.id.pages_nav_rank).performClick()
        assertEquals("已完成", a.text(R.id.pages_action_bar_view))
        a.requireViewById<View>(R.id.pages_nav_download).performClick()
        assertEquals("下载中", a.text(R.id.pages_action_bar_view))
    }

    @Test fun completedItemGetsModuleLightDoneIcon() = assertDoneIcon("dl_icon_done_light", "dl_icon_done_dark")

    @Config(qualifiers = "night")
    @Test fun completedItemGetsModuleDarkDoneIconAtNight() = assertDoneIcon("dl_icon_done_dark", "dl_icon_done_light")

    /**
     * The icon must match the expected drawable and differ from the other, so identical day and
     * night art fails the check.
     */
    private fun assertDoneIcon(expected: String, other: String) {
        val a = home()
        val icon = a.menu.findItem(R.id.action_page_5).icon!!
        val module = a.createPackageContext(StandInHost.MODULE_PKG, Context.CONTEXT_IGNORE_SECURITY)
        fun drawable(name: String) = module.getDrawable(module.resources.getIdentifier(name, "drawable", StandInHost.MODULE_PKG))!!
        assertTrue(same(icon, drawable(expected)))
        assertTrue(!same(icon, drawable(other)))
    }

    /**
     * Both must be BitmapDrawables; any other type throws ClassCastException.
     */
    private fun same(a: Drawable, b: Drawable) = (a as BitmapDrawable).bitmap.sameAs((b as BitmapDrawable).bitmap)

    @Test fun toolbarIconAndXunleiHeaderStayHiddenAfterHostShowsThem() {
        val a = home()
        assertEquals(listOf(View.GONE, View.GONE),
            listOf(R.id.pages_toolbar_icon, R.id.pages_xl_header).map { a.requireViewById<View>(it).visibility })
    }

    @Test fun rankPageBecomesCompletedListAndMoreButtonIsHidden() {
        val a = home()
        // The first fragment is skipped; the remaining two must both be of class q.
        val pages = a.fragments.fragments.drop(1)
        assertEquals(listOf(q::class.java, q::class.java), pages.map { it.javaClass })
        assertEquals(null, pages[0].arguments)
        assertEquals(1, pages[1].arguments!!.getInt("dl_tab"))
        assertEquals("下载中", a.text(R.id.pages_card_title))
        assertEquals(View.GONE, a.requireViewById<View>(R.id.more_button).visibility)
    }

    @Test fun onlyExactHostStringsAreRenamed() {
        val bar = home().requireViewById<ActionBarView>(R.id.pages_action_bar_view)
        // Only the exact "排行" maps to "已完成", even as a SpannableString; longer, spaced or empty
        // strings come back unchanged.
        val shown = listOf("下载列表", "下载 ", "排行榜", "", SpannableString("排行")).map { bar.setTitle(it); bar.text.toString() }
        assertEquals(listOf("下载列表", "下载 ", "排行榜", "", "已完成"), shown)
    }
}
