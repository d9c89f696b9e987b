/*
 * Robolectric tests for the home list's long-press actions and for project export and import.
 * localProject() inserts a row and writes its icon, APK and web folder where the app keeps them,
 * so deletion and export can be checked against real files. Each test opens MainActivity at tab 0,
 * long-presses a row, picks a menu entry by its text through Semantics, then polls with
 * StandIn.await because the actions finish asynchronously. Export targets and import sources are
 * handed over by delivering a file URI as the activity result.
 */
package top.evvivan.toapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.utils.LocalWebManager
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls AppDatabase.getDatabase again and gets the DAO of the current
     * database after the reset.
     */
    private val dao get() = AppDatabase.getDatabase(app).appProjectDao()

    @Before
    fun freshDatabase() = StandIn.resetDatabase()

    /** A local-web project with an icon, an APK and a web folder, as the app leaves them on disk. */
    private fun localProject(name: String): AppProject {
        // The icon and APK hold only a few bytes; the tests check only that the files exist and
        // how their entries are named.
        val icon = File(app.filesDir, "logo_$name.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val apk = File(app.getExternalFilesDir(null), "$name.apk").apply { writeBytes(byteArrayOf(4)) }
        val id = runBlocking {
            // The id returned by insert names the web folder, so the folder is written only after
            // the row exists.
            dao.insert(AppProject(appName = name, url = "index.html", packageName = "com.x.$name", versionName = "1.0",
                iconPath = icon.path, apkPath = apk.path, configJson = """{"sourceType":"local","appName":"$name"}"""))
        }
        File(LocalWebManager.getProjectDir(app, id), "index.html").apply { parentFile!!.mkdirs() }.writeText("<h1>$name</h1>")
        // Read back so that the returned project carries its stored id.
        return runBlocking { dao.getProjectById(id)!! }
    }

    @Test
    fun storedProjectsAreListedAndDeleteRemovesRowAndFiles() {
        val kept = localProject("Kept")
        val gone = localProject("Gone")
        val main = StandIn.mainActivity(0)
        val list = StandIn.homeList(main)
        // Both rows are listed and the empty-state text is hidden.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, main.findViewById<TextView>(R.id.tvEmpty).visibility)
        // The row buttons show the backgrounds the layout names, untinted by the Material theme.
        for (id in listOf(R.id.btnInstall, R.id.btnShare)) {
            assertNull(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(id).backgroundTintList)
        }

        // Position 1 must hold the row named Gone, since the wait below is for that row's
        // deletion.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        Semantics.settle()
        Semantics.click(main.findViewById(android.R.id.content), main.getString(R.string.action_delete_project))
        // Deletion needs a confirmation click after the menu entry.
        Semantics.click(main.findViewById(android.R.id.content), main.getString(R.string.confirm_delete_yes))
        StandIn.await { runBlocking { dao.getProjectById(gone.id) } == null }

        assertEquals(listOf(kept.id), runBlocking { dao.getAllProjectsOnce() }.map { it.id })
        // Deleting one row removes its APK, icon and web folder while the other project's files
        // stay.
        assertFalse(File(gone.apkPath!!).exists())
        assertFalse(File(gone.iconPath!!).exists())
        assertFalse(LocalWebManager.getProjectDir(app, gone.id).exists())
        assertTrue(File(kept.apkPath!!).exists())
    }

    /** Exports the first row on Home into the file [name]. */
    private fun exportFirstRow(main: MainActivity, name: String): File {
        StandIn.homeList(main).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        Semantics.settle()
        Semantics.click(main.findViewById(android.R.id.content), main.getString(R.string.action_export_project))
        // Export asks for a target file; the test waits for that request and answers it with a
        // file in the cache directory.
        StandIn.await { shadowOf(main).peekNextStartedActivityForResult() != null }
        val out = File(app.cacheDir, name)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // The export counts as done once the file has content.
        StandIn.await { out.length() > 0 }
        return out
    }

    @Test
    fun singleProjectExportHoldsMetadataIconAndWebFiles() {
        val project = localProject("Solo")
        val main = StandIn.mainActivity(0)
        val out = exportFirstRow(main, "solo.toapp")

        ZipFile(out).use { zip ->
            val names = zip.entries().toList().map { it.name }
            // The icon goes under icons/ by its file name and the web files under local_web/ by
            // project id; the entry list is the failure message.
            assertTrue(names.toString(), names.containsAll(listOf("metadata.json", "icons/logo_Solo.png", "local_web/${project.id}/index.html")))
        }

        // Imported in Profile → Project transfer, the copy comes with its web files.
        main.showTab(2)
        Semantics.settle()
        main.findViewById<View>(R.id.btnProjectTransfer).performClick()
        Semantics.settle()
        Semantics.click(main.findViewById(android.R.id.content), main.getString(R.string.import_tab))
        Semantics.click(main.findViewById(android.R.id.content), main.getString(R.string.import_button))
        StandIn.await { shadowOf(main).peekNextStartedActivityForResult() != null }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // The success toast must report exactly one imported project.
        StandIn.await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.import_success_with_count, 1) }
        // The import adds a second project with a new id, and its web folder must hold the
        // exported page.
        val copy = runBlocking { dao.getAllProjectsOnce() }.single { it.id != project.id }
        assertEquals("<h1>Solo</h1>", File(LocalWebManager.getProjectDir(app, copy.id), "index.html").readText())
    }

    @Test
    fun aLocalProjectWhoseWebFilesAreGoneIsExportedAsAnOrdinaryOne() {
        val project = localProject("Bare")
        // The row stays, but its web folder is removed before the export.
        LocalWebManager.deleteProjectDir(app, project.id)
        val out = exportFirstRow(StandIn.mainActivity(0), "bare.toapp")
        ZipFile(out).use { zip ->
            val metadata = JSONObject(zip.getInputStream(zip.getEntry("metadata.json")).reader().readText())
            assertEquals(2, metadata.getInt("schema_version"))
            val config = JSONObject(metadata.getJSONArray("projects").getJSONObject(0).getString("configJson"))
            assertEquals("Bare", config.getString("appName"))
            // Without web files the exported config loses sourceType, so the project is no longer
            // marked local, while keys such as appName are kept.
            assertFalse(config.has("sourceType"))
        }
    }
}
