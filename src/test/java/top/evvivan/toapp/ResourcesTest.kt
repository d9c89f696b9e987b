/*
 * Checks resources without starting any activity. Every listed layout must inflate under the app
 * theme and contain one known child id, and the format strings in both Chinese and English must
 * keep the arguments their callers pass; one English label is also checked word for word.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyLayoutInflatesWithTheAppTheme() {
        // Layouts may resolve theme attributes while inflating, so the application context gets
        // the app theme first.
        app.setTheme(R.style.Theme_ToApp)
        val inflater = LayoutInflater.from(app)
        val layouts = mapOf(
            R.layout.activity_main to R.id.fragment_container,
            R.layout.activity_privacy_consent to R.id.cbAgree,
            R.layout.fragment_about_app to R.id.tvVersion,
            R.layout.fragment_app_log to R.id.tvLogContent,
            R.layout.fragment_create to R.id.rgLocalSubMode,
            R.layout.fragment_dev_works to R.id.errorContainer,
            R.layout.fragment_feedback to R.id.btnOnlineForm,
            R.layout.fragment_home to R.id.recyclerView,
            R.layout.fragment_icon_picker to R.id.iconGrid,
            R.layout.fragment_notice to R.id.noticeListRoot,
            R.layout.fragment_open_source to R.id.btnLiquidGlass,
            R.layout.fragment_settings to R.id.tvThemeStatus,
            R.layout.fragment_support_me to R.id.konfettiView,
            R.layout.item_dev_work to R.id.tvDesc,
            R.layout.item_icon to R.id.iconName,
            R.layout.fragment_web_page to R.id.webView,
            R.layout.notice_item to R.id.tvImportantBadge
        )
        layouts.forEach { (layout, child) ->
            val view = inflater.inflate(layout, FrameLayout(app), false)
            // The layout's entry name is the failure message, so a missing child names the layout
            // it was missing from.
            assertNotNull(app.resources.getResourceEntryName(layout), view.findViewById(child))
        }
    }

    @Test
    fun formattedStringsTakeTheirCallersArgumentsInBothLanguages() {
        for (language in listOf("zh", "en")) {
            // The configuration is copied before the locale is set, so createConfigurationContext
            // yields that language's resources without changing the application's own.
            val config = Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
            val res = app.createConfigurationContext(config).resources
            // An integer argument must appear in the result, for example 3 in the import count; a
            // translation that drops its placeholder fails.
            assertTrue(res.getString(R.string.import_success_with_count, 3).contains("3"))
            assertTrue(res.getString(R.string.local_web_file_list_more, 12).contains("12"))
            assertTrue(res.getString(R.string.local_web_file_list_title, 4).contains("4"))
            assertTrue(res.getString(R.string.local_web_selected, 7).contains("7"))
            // Each of these takes a single string argument, and the marker passed in must appear
            // in the output.
            for (id in listOf(R.string.status_error_with_message, R.string.update_version_format, R.string.confirm_delete_message,
                    R.string.install_failed_with_message, R.string.local_web_ok, R.string.local_web_validate_failed,
                    R.string.status_saved_to, R.string.share_failed_with_message, R.string.share_apk_extra_text)) {
                assertTrue(res.getString(id, "ARG").contains("ARG"))
            }
            // Strings with two arguments are checked for the second one, so a translation that
            // loses a later placeholder is caught.
            assertTrue(res.getString(R.string.local_web_html_ok, "a.html", "2 KB").contains("2 KB"))
            assertTrue(res.getString(R.string.feedback_email_body, "DEV", "LOG").contains("LOG"))
        }
        val en = Configuration(app.resources.configuration).apply { setLocale(Locale.ENGLISH) }
        // The English label of the generate button is checked word for word.
        assertEquals("Generate", app.createConfigurationContext(en).getString(R.string.generate))
    }
}
