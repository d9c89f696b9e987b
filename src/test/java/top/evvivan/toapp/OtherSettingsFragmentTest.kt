/*
 * Tests the Other settings screen opened two ways: from Create's filled form through
 * btnOtherSettings, and from a stored project's row on Home. Each test starts from an emptied
 * database. The screen is Compose, so tabs and buttons are clicked by their string resources, and
 * fields are addressed by their order among editable nodes. The checks cover how edits flow back
 * into Create and its draft in SharedPreferences, package validation before a build, stored rows
 * and their status after building or failing, the icon picker round trip, and how leaving with
 * changes asks to save or discard.
 */
package top.evvivan.toapp

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.data.db.entity.ProjectStatus
import top.evvivan.toapp.utils.DraftConstants
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtherSettingsFragmentTest {

    @Before
    fun freshDatabase() = StandIn.resetDatabase()

    /**
     * The content root holds both the plain views and the Compose roots that Semantics walks.
     */
    private fun content(main: MainActivity) = main.findViewById<View>(android.R.id.content)

    /** Fills Create's form and opens Other settings from it. */
    private fun openFromCreate(): MainActivity {
        val main = StandIn.mainActivity(1)
        val create = main.supportFragmentManager.findFragmentByTag("create")!!.requireView()
        create.findViewById<EditText>(R.id.etAppName).setText("Demo")
        create.findViewById<EditText>(R.id.etUrl).setText("https://demo.example")
        create.findViewById<Button>(R.id.btnOtherSettings).performClick()
        // settle lets the fragment transaction run; the wait for "Demo" confirms the screen
        // received Create's app name before any field is edited.
        Semantics.settle()
        StandIn.await { Semantics.texts(content(main)).contains("Demo") }
        return main
    }

    @Test
    fun editsComeBackToCreateOnLeaving() {
        val main = openFromCreate()
        // Indexes count only nodes with a SetText action, in tree order, on the tab shown; on the
        // info tab 0, 1 and 2 are the name, package and version fields.
        Semantics.setText(content(main), 0, "Edited")
        Semantics.setText(content(main), 1, "com.edited.app")
        Semantics.setText(content(main), 2, "2.0")
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_ui))
        // After a page is added on the UI tab, index 2 is that page's address field, which the
        // links check below reads back as the second entry.
        Semantics.click(content(main), main.getString(R.string.other_settings_add_page))
        Semantics.setText(content(main), 2, "https://second.example")
        // Back with unsaved edits brings up the exit dialog; choosing save must pop the screen,
        // which leaves the back stack empty.
        main.onBackPressedDispatcher.onBackPressed()
        Semantics.settle()
        Semantics.click(content(main), main.getString(R.string.exit_unsaved_save))
        StandIn.await { main.supportFragmentManager.backStackEntryCount == 0 }

        val create = main.supportFragmentManager.findFragmentByTag("create")!!.requireView()
        assertEquals("Edited", create.findViewById<EditText>(R.id.etAppName).text.toString())
        // draft is a lambda so each call reads the preferences again; mode 0 is MODE_PRIVATE.
        val draft = { JSONObject(main.getSharedPreferences(DraftConstants.PREFS_NAME, 0).getString(DraftConstants.KEY_CONFIG_JSON, null)!!) }
        val config = draft()
        assertEquals("com.edited.app", config.getString("packageName"))
        assertEquals("2.0", config.getString("versionName"))
        assertEquals("https://second.example", config.getJSONArray("links").getJSONObject(1).getString("url"))
        // A package set by hand survives a later rename in Create.
        create.findViewById<EditText>(R.id.etAppName).append(" 2")
        assertEquals("com.edited.app", draft().getString("packageName"))
    }

    @Test
    fun invalidPackageIsRefusedAndAValidBuildStoresTheProjectAndClearsCreate() {
        val main = openFromCreate()
        // A package without dots fails validation: a toast appears and the screen stays pushed,
        // back stack count 1.
        Semantics.setText(content(main), 1, "bad")
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_build))
        Semantics.click(content(main), main.getString(R.string.other_settings_build_apk))
        assertEquals(main.getString(R.string.other_settings_info_package_error), ShadowToast.getTextOfLatestToast())
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)

        // Fields are counted per visible tab, so the test returns to the info tab before setting
        // index 1 again.
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_info))
        Semantics.setText(content(main), 1, "com.good.app")
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_build))
        Semantics.click(content(main), main.getString(R.string.other_settings_build_apk))
        val dao = AppDatabase.getDatabase(main).appProjectDao()
        // The build finishes in the background, so the DAO is polled through runBlocking until a
        // row reaches GENERATED.
        StandIn.await { runBlocking { dao.getAllProjectsOnce() }.any { it.status == ProjectStatus.GENERATED } }
        val project = runBlocking { dao.getAllProjectsOnce() }.first { it.status == ProjectStatus.GENERATED }
        assertEquals("com.good.app", project.packageName)
        // The stored apkPath must point to a file that really exists.
        assertTrue(File(project.apkPath!!).isFile)

        // The build counts as saved: leaving asks nothing, and the built project stays.
        main.onBackPressedDispatcher.onBackPressed()
        StandIn.await { main.supportFragmentManager.backStackEntryCount == 0 }
        // The built project keeps GENERATED after leaving, so exiting does not roll it back.
        assertEquals(ProjectStatus.GENERATED, runBlocking { dao.getProjectById(project.id) }!!.status)
        val create = main.supportFragmentManager.findFragmentByTag("create")!!.requireView()
        // A successful build empties Create's name field.
        assertEquals("", create.findViewById<EditText>(R.id.etAppName).text.toString())
    }

    @Test
    fun iconPickerTripKeepsTheEditsAndPutsTheChoiceOnItsPage() {
        val main = openFromCreate()
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_ui))
        Semantics.click(content(main), main.getString(R.string.other_settings_add_page))
        Semantics.setText(content(main), 2, "https://second.example")
        Semantics.clickDescribed(content(main), "")
        // The category chips show their icons in English too.
        val chips = main.findViewById<LinearLayout>(R.id.categoryContainer)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }
            .single { it.text == main.getString(R.string.icon_picker_navigation) }.performClick()
        val grid = main.findViewById<RecyclerView>(R.id.iconGrid)
        // The grid needs a layout pass to create view holders; without it
        // findViewHolderForAdapterPosition returns null.
        StandIn.layOut(grid)
        // More than one icon is required so that position 1, the second icon, exists to be picked.
        assertTrue(grid.adapter!!.itemCount > 1)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The picker has closed once the back stack is down to 1, leaving Other settings, and its
        // Compose content shows descriptions again.
        StandIn.await { main.supportFragmentManager.backStackEntryCount == 1 && Semantics.descriptions(content(main)).isNotEmpty() }
        Semantics.settle()

        // With the back arrow dropped, the descriptions left are the pages' icons in order: the
        // first page keeps "home", and the second must now hold the chosen icon, different from
        // the first.
        val icons = Semantics.descriptions(content(main)).filter { it != main.getString(R.string.icon_arrow_back) }
        assertEquals("home", icons[0])
        assertTrue(icons.toString(), icons.size == 2 && icons[1] !in listOf("", "home"))
        // Edits made before opening the picker, like the second page's address, are already in the
        // only stored row.
        val rows = runBlocking { AppDatabase.getDatabase(main).appProjectDao().getAllProjectsOnce() }
        assertEquals("https://second.example", JSONObject(rows.single().configJson!!).getJSONArray("links").getJSONObject(1).getString("url"))
    }

    /** Stores a project and opens Other settings from its row on Home. */
    private fun openFromHome(): Pair<MainActivity, Long> {
        // The JSON mirrors the row's own fields, giving the screen a complete stored config;
        // insert returns the new row's id.
        val config = """{"appName":"Stored","url":"https://s.example","packageName":"com.s.app","versionName":"1.0"}"""
        val dao = AppDatabase.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()).appProjectDao()
        val id = runBlocking { dao.insert(AppProject(appName = "Stored", url = "https://s.example", packageName = "com.s.app", versionName = "1.0", configJson = config)) }
        val main = StandIn.mainActivity(0)
        // The database was reset, so position 0 is the project just inserted.
        StandIn.homeList(main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        StandIn.await { Semantics.texts(content(main)).contains("Stored") }
        return main to id
    }

    @Test
    fun buildFromAHomeRowThenInstallNowStartsTheInstall() {
        val (main, _) = openFromHome()
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_build))
        Semantics.click(content(main), main.getString(R.string.other_settings_build_apk))
        // A build started from a stored project ends in a dialog whose positive button installs at
        // once.
        StandIn.await { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Semantics.settle(100)
        // The install must start an intent typed as an Android package archive.
        assertEquals("application/vnd.android.package-archive", shadowOf(main).nextStartedActivity.type)
    }

    @Test
    fun aBuildThatCannotWriteItsApkSaysSo() {
        val (main, id) = openFromHome()
        // The app's external files folder, where the APK goes, is a plain file.
        main.getExternalFilesDir(null)!!.apply { deleteRecursively(); writeText("") }
        Semantics.click(content(main), main.getString(R.string.other_settings_tab_build))
        Semantics.click(content(main), main.getString(R.string.other_settings_build_apk))
        // Any toast ends the wait, and it must be the failure message; the row stays DRAFT, so a
        // failed build does not mark the project generated.
        StandIn.await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(main.getString(R.string.generation_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(ProjectStatus.DRAFT, runBlocking { AppDatabase.getDatabase(main).appProjectDao().getProjectById(id) }!!.status)
    }

    @Test
    fun discardOnExitRestoresTheStoredProject() {
        val (main, id) = openFromHome()
        val dao = AppDatabase.getDatabase(main).appProjectDao()

        // An edit to a stored project is written to its row while the screen is still open, so the
        // test waits for the DAO to show it.
        Semantics.setText(content(main), 0, "Changed")
        StandIn.await { runBlocking { dao.getProjectById(id) }!!.appName == "Changed" }
        main.onBackPressedDispatcher.onBackPressed()
        Semantics.settle()
        // Leaving still asks, because the edit differs from what the project held when the screen
        // opened; discard must put the stored name back.
        assertTrue(Semantics.texts(content(main)).contains(main.getString(R.string.exit_unsaved_title)))
        Semantics.click(content(main), main.getString(R.string.exit_unsaved_discard))
        StandIn.await { runBlocking { dao.getProjectById(id) }!!.appName == "Stored" }
        assertEquals("Stored", runBlocking { dao.getProjectById(id) }!!.appName)
    }
}
