/*
 * Tests the pages reached from the profile tab, index 2, each opened by clicking its row and then
 * settling. They cover a theme choice kept in the "Settings" preferences and applied through
 * AppCompatDelegate, and clearing the log only after a confirm. They also cover the about page's
 * in-app website, outside SDK link and feedback mail, a sponsor list, notice unread dots and the
 * dev works page's error and retry, all fed from JSON served through StandIn. The notice and dev
 * works singletons are reset by field name first so state left by earlier tests does not carry
 * over.
 */
package top.evvivan.toapp

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.evvivan.toapp.devworks.DevWorksCenter
import top.evvivan.toapp.notice.NoticeCenter
import top.evvivan.toapp.utils.AppLogger

@RunWith(RobolectricTestRunner::class)
class ProfilePagesTest {

    /**
     * AppCompatDelegate's default night mode is process-wide, so it goes back to following the
     * system after each test and the dark choice does not leak into later tests.
     */
    @After
    fun systemTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun open(main: MainActivity, row: Int) {
        // Rows are plain views clicked by id; the settle lets the pushed page's transaction and
        // animations finish.
        main.findViewById<View>(row).performClick()
        Semantics.settle()
    }

    private fun content(main: MainActivity) = main.findViewById<View>(android.R.id.content)

    @Test
    fun settingsThemeChoicePersistsAndApplies() {
        val main = StandIn.mainActivity(2)
        open(main, R.id.btnSettings)
        main.findViewById<View>(R.id.btnTheme).performClick()
        Semantics.settle()
        Semantics.click(content(main), main.getString(R.string.theme_dark))
        // -9 is not a night-mode constant, so a missing key fails the assert instead of matching
        // by chance.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, main.getSharedPreferences("Settings", 0).getInt("theme_mode", -9))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun logClearAfterTheDangerConfirmEmptiesTheLog() {
        val main = StandIn.mainActivity(2)
        // The entry is written before the log page opens, so the page shows it when it loads.
        AppLogger.i(main, "Test", "something to clear")
        open(main, R.id.btnAbout)
        open(main, R.id.btnLogs)
        assertTrue(main.findViewById<TextView>(R.id.tvLogContent).text.contains("something to clear"))
        main.findViewById<View>(R.id.btnClear).performClick()
        Semantics.settle()
        Semantics.click(content(main), main.getString(R.string.log_clear_confirm))
        assertEquals(main.getString(R.string.log_cleared), main.findViewById<TextView>(R.id.tvLogContent).text.toString())
        // The log is read back through AppLogger and not just the view, so the stored content must
        // be cleared too; orEmpty treats a missing log as empty.
        assertTrue(AppLogger.getLogContent(main).orEmpty().lines().none { it.contains("something to clear") })
    }

    @Test
    fun aboutOpensTheWebsiteInTheAppTheSdkLinksOutsideAndFeedbackMailsTheDeviceInfo() {
        val main = StandIn.mainActivity(2)
        open(main, R.id.btnAbout)
        open(main, R.id.btnWebsite)
        // The website opens inside the app as a WebPageFragment in fragment_container, unlike the
        // SDK link below, which starts an outside activity with its address as data.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is WebPageFragment)
        main.onBackPressedDispatcher.onBackPressed()
        Semantics.settle()
        open(main, R.id.btnSDKs)
        main.findViewById<View>(R.id.btnLiquidGlass).performClick()
        assertEquals("https://github.com/Kyant0/AndroidLiquidGlass", shadowOf(main).nextStartedActivity.dataString)
        main.onBackPressedDispatcher.onBackPressed()
        Semantics.settle()
        open(main, R.id.btnFeedback)
        main.findViewById<View>(R.id.btnSendEmail).performClick()
        // Sending may start a chooser, so the wait peeks for any started activity without removing
        // it.
        StandIn.await { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        // If the started intent is a chooser, its wrapped EXTRA_INTENT is the mail; otherwise the
        // intent itself is.
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: chooser
        // The body must carry the device details, which include the word Android.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).orEmpty().contains("Android"))
    }

    @Test
    fun supportPageListsTheServedSponsors() {
        // One sponsor is served; the page must show it as a row whose first child shows the name.
        StandIn.serve(mapOf("json.sponsors.example/Support-me/sponsors.json" to """{"sponsors":[{"name":"Alice","amount":12.5}]}""")).use {
            val main = StandIn.mainActivity(2)
            open(main, R.id.btnSupport)
            val list = main.findViewById<LinearLayout>(R.id.sponsorListContainer)
            // The list fills in only after loading, so the test polls for a first row.
            StandIn.await { list.childCount > 0 }
            val row = list.getChildAt(0) as LinearLayout
            assertEquals("Alice", (row.getChildAt(0) as TextView).text.toString())
        }
    }

    @Test
    fun readingANoticeRemovesItsDot() {
        val json = """{"version":9,"announcements":[{"id":"n1","title":{"en":"Hello"},"content":{"en":"Body"},"publish_time":"2026-01-01T00:00:00Z"}]}"""
        StandIn.serve(mapOf("notices.example/ToApp/notices.json" to json)).use {
            // The named fields of NoticeCenter are reset so it loads the served notices rather
            // than reusing what an earlier test left.
            StandIn.reset(NoticeCenter, "appContext", "allNotices")
            val main = StandIn.mainActivity(2)
            // One unread announcement gives a count of 1, which the profile row's dot must
            // reflect.
            StandIn.await { NoticeCenter.unreadCountState.value == 1 }
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ivNoticeDot).visibility)
            val pill = main.getString(R.string.announcement_has_unread)
            // The unread pill shows on the profile tab itself; opening the notice page must remove
            // it.
            StandIn.await { Semantics.texts(content(main)).contains(pill) }
            open(main, R.id.btnNotice)
            // Over a pushed page the pill is gone: it covers no title and opens no second copy.
            assertFalse(Semantics.texts(content(main)).contains(pill))
            // Each notice row has its own dot, visible until the row is opened.
            val dot = main.findViewById<View>(R.id.ivItemDot)
            assertEquals(View.VISIBLE, dot.visibility)
            main.findViewById<View>(R.id.noticeRow).performClick()
            Semantics.settle()
            // Opening the row hides its dot, shows the body and brings the unread count to 0.
            assertEquals(View.GONE, dot.visibility)
            assertTrue(Semantics.texts(content(main)).contains("Body"))
            assertEquals(0, NoticeCenter.unreadCountState.value)
        }
    }

    @Test
    fun devWorksShowTheErrorThenRetryLoadsTheServedWorks() {
        // With no dev works file served, loading fails and the error container must show.
        StandIn.reset(DevWorksCenter, "contextRef", "works")
        val main = StandIn.mainActivity(2)
        open(main, R.id.btnDevWorks)
        val error = main.findViewById<View>(R.id.errorContainer)
        StandIn.await { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, error.visibility)

        val json = """{"version":1,"works":[{"id":"w","name":{"en":"Tool"},"description":{"en":"Does things"},"url":"https://w.example"}]}"""
        // Once the file is served, retry must load it: the first row takes the name's English
        // entry and the error container hides.
        StandIn.serve(mapOf("json.example/ToApp/dev_works.json" to json)).use {
            main.findViewById<View>(R.id.btnRetry).performClick()
            val list = main.findViewById<LinearLayout>(R.id.container)
            StandIn.await { list.childCount > 0 }
            assertEquals("Tool", list.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())
            assertEquals(View.GONE, error.visibility)
        }
    }
}
