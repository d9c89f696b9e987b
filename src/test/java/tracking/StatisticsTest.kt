/*
 * Restarts the application with a statistics key in the manifest meta-data and a chosen consent,
 * scrolls a list in a plain Activity and reads what EventReporter received. Before each test two
 * static flags are cleared, so that onCreate sets statistics up again. The tests expect scroll
 * records, which carry the first row's text and the activity's class name. These records should
 * appear only with a key other than YOUR_APP_KEY_HERE and with consent given.
 */
package tracking

import android.app.Activity
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.evvivan.toapp.Semantics
import top.evvivan.toapp.StandIn
import top.evvivan.toapp.ToAppApplication

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    private val app = RuntimeEnvironment.getApplication() as ToAppApplication

    @Before
    fun statisticsNotStarted() {
        // Clears the static flags authorized and started, so what an earlier test's onCreate set
        // cannot carry over into this one.
        listOf("authorized", "started").forEach { v::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(null, false) }
    }

    /**
     * Starts the application again with [key] in its manifest meta-data, as a build with that key
     * would, for a user who has agreed to the privacy terms or not.
     */
    private fun startAppWithKey(key: String, consented: Boolean = true) {
        StandIn.consent(consented)
        // Writes into the package info Robolectric keeps for this app, so the onCreate below reads
        // the new key from the meta-data.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("BaiduMobAd_STAT_ID", key)
        app.onCreate()
    }

    /** Resumes an activity with a scrolling list, scrolls it and leaves; returns the scroll records reported. */
    private fun scrollAList(): List<ActionRecord> {
        // Records from earlier scrolls stay in the reporter, so only those added after this count
        // are returned.
        val before = EventReporter.getInstance().scrolls.size
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val scroll = ScrollView(controller.get())
        val rows = LinearLayout(controller.get()).apply { orientation = LinearLayout.VERTICAL }
        (1..40).forEach { i -> rows.addView(TextView(controller.get()).apply { text = "Row $i" }) }
        scroll.addView(rows)
        controller.get().setContentView(scroll)
        controller.start().resume().visible()
        Semantics.settle(1000)
        scroll.scrollTo(0, 300)
        // The window reports scrolling to its observers when it draws, which Robolectric leaves out.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
            .invoke(scroll.viewTreeObserver)
        Semantics.settle(1000)
        controller.pause()
        // Records are read only after pause and a further 1.5 s of main-looper time, so reporting
        // done when the activity leaves is included.
        Semantics.settle(1500)
        return EventReporter.getInstance().scrolls.drop(before)
    }

    @Test
    fun withAKeyScrollingAListHandsScrollRecordsToTheReporter() {
        startAppWithKey("a-real-key")
        val records = scrollAList()
        assertTrue(records.isNotEmpty())
        assertEquals("Row 1", records.first().title)
        assertEquals(Activity::class.java.name, records.first().screen)
    }

    @Test
    fun withThePlaceholderKeyOrBeforeConsentNothingIsRecorded() {
        startAppWithKey("YOUR_APP_KEY_HERE")
        assertTrue(scrollAList().isEmpty())
        // Consent is withdrawn while the key stays valid, so only the missing consent can keep
        // records away.
        startAppWithKey("a-real-key", consented = false)
        assertTrue(scrollAList().isEmpty())
    }
}
