/*
 * Drives MainActivity end to end under Robolectric. A first launch without consent finishes at
 * once and hands off to PrivacyConsentActivity, and agreeing there starts MainActivity again,
 * which shows its tabs as fragments found by tag and keeps them across recreation. Other tests
 * check that text typed in the create tab survives switching tabs. They also check that a version
 * file served through StandIn decides whether an update dialog appears, and whether its download
 * goes through DownloadManager and on to a package install. Compose dialogs are read and clicked
 * through Semantics, and Semantics.settle runs the main looper between steps so that asserts see
 * finished work.
 */
package top.evvivan.toapp

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.microsoft.clarity.Clarity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.evvivan.toapp.utils.AppLogger

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun freshStartAsksForConsentThenEntersHomeAndSurvivesRecreation() {
        // handedOn collects whatever reaches the default uncaught-exception handler; installing it
        // before any activity starts makes it the previous handler that the crash check at the end
        // expects to be called.
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        // The same Clarity.config instance after the first launch shows analytics were not set up
        // without consent; a different instance after consent shows they were.
        val analyticsBefore = Clarity.config
        // setup() runs create, start and resume; with no consent stored, MainActivity is already
        // finishing when it returns.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        // Usage analytics start only once the user has agreed.
        assertSame(analyticsBefore, Clarity.config)
        // nextStartedActivity removes the started intent from the shadow's queue, and that same
        // intent is fed to the consent activity to reproduce the real hand-off.
        val consentIntent = shadowOf(main).nextStartedActivity
        assertEquals(PrivacyConsentActivity::class.java.name, consentIntent.component!!.className)

        val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java, consentIntent).setup().get()
        val enter = consent.findViewById<Button>(R.id.btnEnterApp)
        // The enter button stays disabled until the checkbox is checked; performClick toggles the
        // box, which enables the button.
        assertFalse(enter.isEnabled)
        consent.findViewById<CheckBox>(R.id.cbAgree).performClick()
        assertTrue(enter.isEnabled)
        enter.performClick()
        // Consent is read back through the static check, using the consent activity as context, so
        // agreeing must have been stored and not just held in the view.
        assertTrue(PrivacyConsentActivity.isConsentGiven(consent))
        val mainIntent = shadowOf(consent).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)

        // visible() attaches the window, so fragments can report isVisible and Compose content can
        // lay out.
        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().visible()
        // 300 ms lets the posted fragment work run before the home fragment is looked up by tag.
        Semantics.settle(300)
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("home") is HomeFragment)
        assertNotSame(analyticsBefore, Clarity.config)

        // Recreated on each tab, as on a configuration change, the tab comes back with its content.
        listOf("home", "create", "profile").forEachIndexed { index, tag ->
            controller.get().selectedTabIndex = index
            controller.get().showTab(index)
            Semantics.settle(300)
            // recreate() replaces the activity instance, so controller.get() after it returns the
            // new activity, not the one the tab was chosen on.
            controller.recreate()
            Semantics.settle(300)
            // The !! fails with a NullPointerException if the tag is missing after recreation;
            // isVisible also needs the fragment added, shown and with an attached view.
            assertTrue(tag, controller.get().supportFragmentManager.findFragmentByTag(tag)!!.isVisible)
        }
        // Each start ran AppLogger.init; a crash is still logged once and handed to the handler from before.
        val crash = RuntimeException("boom")
        // This calls whatever handler is installed now, after several starts; exactly one entry in
        // handedOn means the earlier handler is reached once and not once per start.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertEquals(listOf<Throwable>(crash), handedOn)
        // Splitting on the marker and subtracting one counts its occurrences: a log with one crash
        // splits into two parts, giving 1.
        assertEquals(1, AppLogger.getLogContent(consent)!!.split("CRASH DETECTED").size - 1)
    }

    @Test
    fun switchingTabsKeepsCreatesTypedText() {
        // Index 1 opens the create tab, which the lookup by the "create" tag relies on.
        val main = StandIn.mainActivity(1)
        // The same fragment reference is kept and read again after the switch, so the tab must
        // come back as this instance and not a new one.
        val create = main.supportFragmentManager.findFragmentByTag("create") as CreateFragment
        create.requireView().findViewById<EditText>(R.id.etAppName).setText("Kept")
        main.showTab(2)
        Semantics.settle(300)
        assertTrue(main.supportFragmentManager.findFragmentByTag("profile") is ProfileFragment)
        main.showTab(1)
        Semantics.settle(300)
        // Reading through the reference taken before switching means a replaced fragment or a
        // rebuilt empty field would fail here.
        assertEquals("Kept", create.requireView().findViewById<EditText>(R.id.etAppName).text.toString())
    }

    /**
     * Builds the single served response, keyed by host and path, with forceUpdate set so the
     * dialog should offer no way to postpone.
     */
    private fun versionFile(version: String) = mapOf("update.example/ToApp/version.json" to
        """{"versionName":"$version","updateMessage":"Faster builds","forceUpdate":true,"downloadUrl":"https://update.example/app.apk"}""")

    @Test
    fun aNewerServedVersionShowsTheUpdateDialogAndAnEqualOneDoesNot() {
        // The served response holds only inside the use block and is closed at its end.
        StandIn.serve(versionFile("9.9")).use {
            val main = StandIn.mainActivity(0)
            val content = main.findViewById<android.view.View>(android.R.id.content)
            // The version check does not finish synchronously, so the test polls until the
            // dialog's title shows.
            StandIn.await { Semantics.texts(content).contains(main.getString(R.string.update_available_title)) }
            val texts = Semantics.texts(content)
            // The whole text list is the failure message; one text must carry both the new version
            // and the message.
            assertTrue(texts.toString(), texts.any { it.contains("9.9") && it.contains("Faster builds") })
            // With forceUpdate true, the dialog must not show the later button.
            assertFalse(texts.contains(main.getString(R.string.update_later)))
        }
        StandIn.serve(versionFile("1.0")).use {
            val main = StandIn.mainActivity(0)
            // An equal version shows nothing to wait for, so a fixed 2000 ms settle stands in for
            // the wait before asserting absence.
            Semantics.settle(2000)
            assertFalse(Semantics.texts(main.findViewById(android.R.id.content)).contains(main.getString(R.string.update_available_title)))
        }
    }

    @Test
    fun updateDownloadsThroughDownloadManagerThenOffersTheInstall() {
        StandIn.serve(versionFile("9.9")).use {
            val main = StandIn.mainActivity(0)
            val content = main.findViewById<android.view.View>(android.R.id.content)
            StandIn.await { Semantics.texts(content).contains(main.getString(R.string.update_download)) }
            Semantics.click(content, main.getString(R.string.update_download))

            val downloads = main.getSystemService(android.app.DownloadManager::class.java)
            // Exactly one request must have been enqueued.
            assertEquals(1, shadowOf(downloads).requestCount)
            // The assigned id is not known to the test, so the first id from 0 to 10 with a
            // recorded request is taken; first throws if none exists.
            val id = (0L..10L).first { shadowOf(downloads).getRequest(it) != null }
            val request = shadowOf(downloads).getRequest(id)
            assertEquals("https://update.example/app.apk", shadowOf(request).uri.toString())
            // Marking the request successful and writing one byte at its destination gives the
            // completion handler a finished download with a file on disk.
            shadowOf(request).status = android.app.DownloadManager.STATUS_SUCCESSFUL
            java.io.File(shadowOf(request).destination.path!!).writeBytes(byteArrayOf(1))
            // This broadcast plays the system's completion notice for that id.
            main.sendBroadcast(android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id))
            StandIn.await { Semantics.texts(content).contains(main.getString(R.string.update_install_prompt)) }
            Semantics.click(content, main.getString(R.string.install))
            // The install offer must start an intent typed as an Android package archive.
            assertEquals("application/vnd.android.package-archive", shadowOf(main).nextStartedActivity.type)
        }
    }
}
