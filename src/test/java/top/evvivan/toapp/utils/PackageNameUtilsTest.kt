/*
 * Pins how PackageNameUtils turns an app name into a package name and which names it accepts.
 */
package top.evvivan.toapp.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageNameUtilsTest {

    @Test
    fun generatedNamesAreValidAndStartWithALetter() {
        assertEquals("top.evvivan.toapp.app", PackageNameUtils.generatePackageName("  "))
        // Blank input gives app, and input with no usable characters gives myapp. A segment led by
        // a digit gets app in front, and the empty segment between two dots is dropped.
        assertEquals("top.evvivan.toapp.myapp", PackageNameUtils.generatePackageName("!!!"))
        assertEquals("top.evvivan.toapp.app2048.game", PackageNameUtils.generatePackageName("2048..Game"))
        assertTrue(PackageNameUtils.isValidPackageName(PackageNameUtils.generatePackageName("My Site")))
    }

    @Test
    fun validationNeedsTwoLetterLedSegmentsAndRefusesTheAppsOwnPrefix() {
        assertTrue(PackageNameUtils.isValidPackageName("com.my_app.x1"))
        assertFalse(PackageNameUtils.isValidPackageName("single"))
        assertFalse(PackageNameUtils.isValidPackageName("com.1abc"))
        assertFalse(PackageNameUtils.isValidPackageName("top.evvivan.toapp"))
    }
}
