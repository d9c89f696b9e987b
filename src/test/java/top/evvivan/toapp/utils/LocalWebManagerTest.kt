/*
 * Builds small zip files in the cache folder and feeds them to LocalWebManager. validateZip finds
 * the entry page or refuses the archive, and extractToProject, getProjectDir and deleteProjectDir
 * handle the folder of one project id. The tests expect tool.exe to be neither counted nor
 * extracted, and a top-level index page to win over a nested one. They also expect a single ..
 * path to fail the whole archive.
 */
package top.evvivan.toapp.utils

import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LocalWebManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Entry names are stored exactly as given, which is how a test gets a ../ name into an
     * archive.
     */
    private fun zip(vararg entries: Pair<String, String>): Uri {
        val file = File.createTempFile("site", ".zip", context.cacheDir)
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, body) ->
                out.putNextEntry(ZipEntry(name))
                out.write(body.toByteArray())
                out.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    @Test
    fun validZipIsValidatedAndExtractedIntoTheProjectDir() {
        val uri = zip("site/index.html" to "<h1>hi</h1>", "site/app.css" to "h1{}", "tool.exe" to "MZ")
        val info = LocalWebManager.validateZip(context, uri)
        assertEquals(LocalWebManager.ValidateResult.OK, info.result)
        assertEquals("site/index.html", info.entryFile)
        // Three entries give a count of two, because tool.exe is not counted.
        assertEquals(2, info.fileCount)

        assertTrue(LocalWebManager.extractToProject(context, 5L, uri))
        val dir = LocalWebManager.getProjectDir(context, 5L)
        assertEquals("<h1>hi</h1>", File(dir, "site/index.html").readText())
        assertFalse(File(dir, "tool.exe").exists())
        assertTrue(LocalWebManager.deleteProjectDir(context, 5L))
        assertFalse(dir.exists())
    }

    @Test
    fun rootEntryWinsOverNestedOne() {
        val info = LocalWebManager.validateZip(context, zip("a/index.html" to "", "index.htm" to ""))
        assertEquals("index.htm", info.entryFile)
    }

    @Test
    fun traversalAndMissingEntryAreRefused() {
        assertEquals(LocalWebManager.ValidateResult.INVALID_PATH,
            LocalWebManager.validateZip(context, zip("index.html" to "", "../evil.js" to "")).result)
        // index.html three folders down is not taken as the entry, and page.html is not one
        // either, so the result is NO_ENTRY. Both files are still counted.
        val noEntry = LocalWebManager.validateZip(context, zip("a/b/c/index.html" to "", "page.html" to ""))
        assertEquals(LocalWebManager.ValidateResult.NO_ENTRY, noEntry.result)
        assertEquals(2, noEntry.fileCount)
    }
}
