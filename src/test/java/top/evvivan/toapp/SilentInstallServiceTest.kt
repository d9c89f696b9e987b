/*
 * Starts SilentInstallService under Robolectric with the path of an APK file written into the
 * cache folder. It waits until the service stops itself and then expects exactly one
 * package-installer session to exist.
 */
package top.evvivan.toapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SilentInstallServiceTest {

    @Test
    fun apkIsWrittenIntoAnInstallSessionAndTheServiceStops() {
        val app = RuntimeEnvironment.getApplication()
        val apk = File(app.cacheDir, "gen.apk").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val intent = Intent(app, SilentInstallService::class.java).putExtra("apk_path", apk.absolutePath)
        val service = Robolectric.buildService(SilentInstallService::class.java, intent).create().startCommand(0, 1).get()

        // StandIn.await returns after 10 s without failing, so if the service never stops, the
        // assertion below is what reports it.
        StandIn.await { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }
}
