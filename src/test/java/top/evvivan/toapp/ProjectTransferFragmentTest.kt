/*
 * Tests moving projects out and back in on the transfer page, reached from the profile tab. Each
 * file picker is answered by handing a file Uri back as the result of the pending
 * startActivityForResult. Export writes every project, with its icon file and local web folder,
 * into one archive; import restores rows from that archive or from plain JSON and refuses anything
 * else. A toast marks the end of each transfer, so ShadowToast is reset before a later step waits
 * for the next one.
 */
package top.evvivan.toapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class ProjectTransferFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getDatabase(app).appProjectDao()

    @Before
    fun freshDatabase() = StandIn.resetDatabase()

    private fun openTransfer(): MainActivity {
        val main = StandIn.mainActivity(2)
        main.findViewById<View>(R.id.btnProjectTransfer).performClick()
        Semantics.settle()
        return main
    }

    private fun content(main: MainActivity) = main.findViewById<View>(android.R.id.content)

    /**
     * The picker is launched after the click, so the test waits for it, then answers with
     * RESULT_OK and the file's Uri, as a document picker would.
     */
    private fun pick(main: MainActivity, file: File) {
        StandIn.await { shadowOf(main).peekNextStartedActivityForResult() != null }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Import lives on its own tab; its toast is awaited, so callers reset ShadowToast first or a
     * leftover toast ends the wait early.
     */
    private fun import(main: MainActivity, file: File) {
        Semantics.click(content(main), main.getString(R.string.import_tab))
        Semantics.click(content(main), main.getString(R.string.import_button))
        pick(main, file)
        StandIn.await { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun exportedProjectsComeBackWithIconsAndWebFolders() {
        // The project has both an icon file with known bytes and a local web folder with one page,
        // so export must carry both.
        val icon = File(app.filesDir, "logo_a.png").apply { writeBytes(byteArrayOf(7, 7)) }
        val id = runBlocking {
            dao.insert(AppProject(appName = "A", url = "index.html", packageName = "com.x.a", versionName = "1.0",
                iconPath = icon.path, configJson = """{"sourceType":"local"}"""))
        }
        File(LocalWebManager.getProjectDir(app, id), "index.html").apply { parentFile!!.mkdirs() }.writeText("hi")

        val main = openTransfer()
        Semantics.click(content(main), main.getString(R.string.export_button))
        val out = File(app.cacheDir, "all.toapp")
        pick(main, out)
        StandIn.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.export_success), ShadowToast.getTextOfLatestToast())
        // Reset so the import's wait does not stop at the export toast.
        ShadowToast.reset()

        // The row, icon and web folder are all removed, so only the archive can bring them back.
        runBlocking { dao.deleteById(id) }
        icon.delete()
        LocalWebManager.deleteProjectDir(app, id)
        import(main, out)

        // single fails unless the import made exactly one row.
        val restored = runBlocking { dao.getAllProjectsOnce() }.single()
        assertEquals("A", restored.appName)
        // The restored icon path may differ from the original, but its bytes must match.
        assertTrue(File(restored.iconPath!!).readBytes().contentEquals(byteArrayOf(7, 7)))
        assertEquals("hi", File(LocalWebManager.getProjectDir(app, restored.id), "index.html").readText())

        // Imported once more, the copy's icon is a file of its own: deleting one copy leaves the other's.
        ShadowToast.reset()
        import(main, out)
        // Two imports give two rows whose icon paths are all different yet hold the same bytes.
        val icons = runBlocking { dao.getAllProjectsOnce() }.map { it.iconPath!! }
        assertEquals(2, icons.distinct().size)
        assertTrue(icons.all { File(it).readBytes().contentEquals(byteArrayOf(7, 7)) })
    }

    @Test
    fun jsonImportsAndAnythingElseFails() {
        val json = File(app.cacheDir, "p.json").apply {
            writeText("""{"projects":[{"appName":"J","url":"https://j.example","packageName":"com.j","versionName":"1.0"}]}""")
        }
        val main = openTransfer()
        // The names before the import plus "J" at the end show that JSON import appends one row
        // and keeps existing rows.
        val before = runBlocking { dao.getAllProjectsOnce() }.map { it.appName }
        import(main, json)
        assertEquals(main.getString(R.string.import_success_with_count, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(before + "J", runBlocking { dao.getAllProjectsOnce() }.map { it.appName })

        ShadowToast.reset()
        import(main, File(app.cacheDir, "x.txt").apply { writeText("neither zip nor json") })
        assertEquals(main.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast())
    }
}
