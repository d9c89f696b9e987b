/*
 * Robolectric tests for ApkGenerator.generate. One test builds an APK from a bundled template
 * asset, a web folder, an icon and a config string, then reads the result back with ApkModule,
 * ZipFile and ApkVerifier. The other checks that a template that is missing or not a zip makes
 * generate return false and leaves no output file. template() copies the asset into the cache
 * directory on every call, so each test gets a fresh copy.
 */
package top.evvivan.toapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.android.apksig.ApkVerifier
import com.reandroid.apk.ApkModule
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ApkGeneratorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun template(): File = File(context.cacheDir, "template.apk").also { file ->
        context.assets.open("template.apk").use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    @Test
    fun generatedApkCarriesTheAppsIdentityConfigAndWebFilesAndVerifies() {
        // The web folder holds a nested css directory; its files are expected under assets/www in
        // the APK with their subpaths kept.
        val web = File(context.filesDir, "local_web/1").apply { mkdirs() }
        File(web, "index.html").writeText("<h1>hi</h1>")
        File(web, "css").mkdirs(); File(web, "css/a.css").writeText("h1{}")
        val icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val config = """{"packageName":"com.example.news","versionName":"2.1","links":[]}"""
        val out = File(context.getExternalFilesDir(null), "out.apk")
        val messages = mutableListOf<String>()

        // The trailing lambda collects progress messages; the last one must be the output path, as
        // the final assertion checks.
        assertTrue(ApkGenerator.generate(context, template(), out, "News", "index.html", icon, config, web, "index.html") { messages += it })

        // Package name and version come from the config string and the label from the app name
        // argument, all read back from the binary manifest.
        ApkModule.loadApkFile(out).use { apk ->
            val manifest = apk.androidManifest
            assertEquals("com.example.news", manifest.packageName)
            assertEquals("2.1", manifest.versionName)
            assertEquals("News", manifest.applicationLabelString)
        }
        ZipFile(out).use { zip ->
            val written = JSONObject(zip.getInputStream(zip.getEntry("assets/config.json")).reader().readText())
            assertEquals("com.example.news", written.getString("packageName"))
            assertEquals("index.html", written.getString("localEntryFile"))
            assertEquals("h1{}", zip.getInputStream(zip.getEntry("assets/www/css/a.css")).reader().readText())
            val iconBytes = zip.getInputStream(zip.getEntry("res/mipmap/ic_launcher.png")).readBytes()
            // Only the first two bytes are compared: a PNG file begins with 0x89 followed by 'P',
            // so the icon must have been stored as a PNG.
            assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), iconBytes.copyOf(2))
        }
        // Checked as for Android 6 too, so the v1 (JAR) signature is verified beside v2.
        val result = ApkVerifier.Builder(out).setMinCheckedPlatformVersion(23).build().verify()
        // The error list is the assertion message, so a failed verification reports its reasons.
        assertTrue(result.errors.toString(), result.isVerified)
        assertTrue(result.isVerifiedUsingV1Scheme && result.isVerifiedUsingV2Scheme)
        assertEquals(out.absolutePath, messages.last())
    }

    @Test
    fun missingOrBrokenTemplateFails() {
        val out = File(context.cacheDir, "x.apk")
        // The missing-template case passes null for the icon, the web folder and the entry file.
        assertFalse(ApkGenerator.generate(context, File(context.cacheDir, "none.apk"), out, "A", "https://a.example", null, "{}", null, null))
        val broken = File(context.cacheDir, "broken.apk").apply { writeText("not a zip") }
        assertFalse(ApkGenerator.generate(context, broken, out, "A", "https://a.example", null, "{}", null, null))
        // Neither failure may leave an output file behind.
        assertFalse(out.exists())
    }
}
