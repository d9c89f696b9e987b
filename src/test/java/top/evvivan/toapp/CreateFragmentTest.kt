/*
 * Robolectric tests for the create screen inside MainActivity, found by the fragment tag "create"
 * after StandIn.mainActivity(1). Each test fills the form through real views, clicks a button and
 * then polls with StandIn.await, because building, icon fetching and zip reading finish
 * asynchronously. Results are read back through the project DAO's one-shot query, the
 * started-activity queue of the activity's shadow, toasts and the APK's zip entries. The database
 * is reset before each test, so single() sees only the project made there.
 */
package top.evvivan.toapp

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.entity.ProjectStatus
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CreateFragmentTest {

    @Before
    fun freshDatabase() = StandIn.resetDatabase()

    /**
     * The cast fails when no fragment carries the tag, so each test first opens MainActivity at
     * index 1.
     */
    private fun create(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("create") as CreateFragment

    @Test
    fun generateFromUrlStoresAGeneratedProjectAndAsksToInstall() {
        val main = StandIn.mainActivity(1)
        val view = create(main).requireView()
        "Wiki Reader".forEach { view.findViewById<EditText>(R.id.etAppName).append(it.toString()) }
        // The name was appended one character at a time above, as typing delivers it. The expected
        // package name is the name lowercased with its space removed: "Wiki Reader" gives the
        // wikireader suffix.
        view.findViewById<EditText>(R.id.etUrl).setText("https://demo.example")
        view.findViewById<Button>(R.id.btnGenerate).performClick()

        val dao = AppDatabase.getDatabase(main).appProjectDao()
        // Polls until the build finishes and the stored status becomes GENERATED.
        StandIn.await { runBlocking { dao.getAllProjectsOnce() }.any { it.status == ProjectStatus.GENERATED } }
        val project = runBlocking { dao.getAllProjectsOnce() }.single()
        assertEquals(ProjectStatus.GENERATED, project.status)
        assertEquals("top.evvivan.toapp.wikireader", project.packageName)
        assertTrue(File(project.apkPath!!).isFile)
        // The install prompt is started after the build; peek leaves it queued for the next line
        // to take.
        StandIn.await { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(main).nextStartedActivity
        // The APK MIME type marks the started intent as an install request.
        assertEquals("application/vnd.android.package-archive", install.type)
        // The name field is cleared once the build succeeds.
        assertEquals("", view.findViewById<EditText>(R.id.etAppName).text.toString())
    }

    @Test
    fun aBuildLeftForOtherSettingsStillStoresItsResult() {
        val main = StandIn.mainActivity(1)
        create(main).requireView().findViewById<EditText>(R.id.etAppName).setText("Away")
        // Other settings opened and left once, so that opening it again is quicker than the build.
        create(main).requireView().findViewById<Button>(R.id.btnOtherSettings).performClick()
        Semantics.settle()
        // Back returns from other settings to the create page.
        main.onBackPressedDispatcher.onBackPressed()
        Semantics.settle()
        val view = create(main).requireView()
        view.findViewById<EditText>(R.id.etUrl).setText("https://demo.example")
        view.findViewById<Button>(R.id.btnGenerate).performClick()
        val dao = AppDatabase.getDatabase(main).appProjectDao()
        // Waits for the GENERATING row so that the page switch below happens while the build is
        // still running.
        StandIn.await { runBlocking { dao.getAllProjectsOnce() }.any { it.status == ProjectStatus.GENERATING } }
        view.findViewById<Button>(R.id.btnOtherSettings).performClick()
        // One step past the page's 250 ms slide: Create's view is gone while the build runs on.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        // The build must still store GENERATED after the create view has been torn down.
        StandIn.await { runBlocking { dao.getAllProjectsOnce() }.any { it.status == ProjectStatus.GENERATED } }
        assertEquals(ProjectStatus.GENERATED, runBlocking { dao.getAllProjectsOnce() }.single().status)
    }

    @Test
    fun zipWithoutEntryPageIsRefused() {
        val main = StandIn.mainActivity(1)
        val view = create(main).requireView()
        // The local source comes first, then the picker, which starts an activity for result.
        view.findViewById<Button>(R.id.btnSourceLocal).performClick()
        view.findViewById<Button>(R.id.btnPickLocalWeb).performClick()
        val zip = File(main.cacheDir, "site.zip")
        // The archive holds a single about.html entry and nothing named index.html.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("about.html")); it.write("<p>".toByteArray()) }
        val pick = shadowOf(main).nextStartedActivityForResult
        // The picker result is delivered by hand with the zip's file URI, since the shadow starts
        // no real picker.
        shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        StandIn.await { view.findViewById<TextView>(R.id.tvLocalWebInfo).text.isNotEmpty() }
        // The info line shows the no-entry message instead of a file listing.
        assertEquals(main.getString(R.string.local_web_no_entry), view.findViewById<TextView>(R.id.tvLocalWebInfo).text.toString())
    }

    @Test
    fun emptyNameIsRefused() {
        val main = StandIn.mainActivity(1)
        val view = create(main).requireView()
        view.findViewById<EditText>(R.id.etUrl).setText("https://demo.example")
        view.findViewById<Button>(R.id.btnGenerate).performClick()
        // A valid URL with an empty name is refused with a toast before anything is built.
        assertEquals(main.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast())
        // none() also passes on an empty table, so the check holds whether or not a row was
        // stored.
        assertTrue(runBlocking { AppDatabase.getDatabase(main).appProjectDao().getAllProjectsOnce() }.none { it.status == ProjectStatus.GENERATED })
    }

    @Test
    fun iconIsFetchedFromTheSitesDomainOrTheFailureShown() {
        // The app's own launcher icon bytes are served as the fetched icon; the path is relative
        // to the working directory.
        val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
        // Only the first site's domain has a served response, so the second fetch must fail.
        StandIn.serve(mapOf("favicon.im/demo.example" to png)).use {
            val main = StandIn.mainActivity(1)
            val view = create(main).requireView()
            val status = view.findViewById<TextView>(R.id.tvStatus)
            // The page path is dropped: the icon is looked up by the domain alone.
            view.findViewById<EditText>(R.id.etUrl).setText("https://demo.example/page")
            view.findViewById<Button>(R.id.btnFetchIcon).performClick()
            StandIn.await { status.text.toString() == main.getString(R.string.fetch_icon_success) }
            assertEquals(main.getString(R.string.fetch_icon_success), status.text.toString())
            // A fetched icon makes the preview view visible.
            assertEquals(android.view.View.VISIBLE, view.findViewById<android.view.View>(R.id.ivIcon).visibility)

            view.findViewById<EditText>(R.id.etUrl).setText("https://unknown.example")
            view.findViewById<Button>(R.id.btnFetchIcon).performClick()
            StandIn.await { status.text.toString() == main.getString(R.string.fetch_icon_failed) }
            assertEquals(main.getString(R.string.fetch_icon_failed), status.text.toString())
        }
    }

    @Test
    fun localZipSiteGoesIntoTheGeneratedApk() {
        val main = StandIn.mainActivity(1)
        val view = create(main).requireView()
        view.findViewById<EditText>(R.id.etAppName).setText("Offline")
        view.findViewById<Button>(R.id.btnSourceLocal).performClick()
        view.findViewById<Button>(R.id.btnPickLocalWeb).performClick()
        val zip = File(main.cacheDir, "site.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html")); it.write("<h1>offline</h1>".toByteArray())
            it.putNextEntry(ZipEntry("js/app.js")); it.write("run()".toByteArray())
        }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // Waits until the info text lists index.html, which shows that the zip has been read.
        StandIn.await { view.findViewById<TextView>(R.id.tvLocalWebInfo).text.contains("index.html") }
        view.findViewById<Button>(R.id.btnGenerate).performClick()

        val dao = AppDatabase.getDatabase(main).appProjectDao()
        StandIn.await { runBlocking { dao.getAllProjectsOnce() }.any { it.status == ProjectStatus.GENERATED } }
        val apk = runBlocking { dao.getAllProjectsOnce() }.single().apkPath!!
        // Each source file is stored under assets/www with its folder path kept.
        java.util.zip.ZipFile(apk).use { zipped ->
            assertEquals("<h1>offline</h1>", zipped.getInputStream(zipped.getEntry("assets/www/index.html")).reader().readText())
            assertEquals("run()", zipped.getInputStream(zipped.getEntry("assets/www/js/app.js")).reader().readText())
        }
    }
}
