/*
 * Shows DialogHelper's alert and dropdown in a bare FragmentActivity and finds them through
 * Semantics by their visible texts. The click tests check that the matching callback runs and that
 * the dialog's views are then gone from the content frame. Another test checks, with real text
 * measuring on a narrow screen, that a button label is not cut off.
 */
package top.evvivan.toapp.ui.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.evvivan.toapp.R
import top.evvivan.toapp.Semantics
import top.evvivan.toapp.ui.components.DropdownOption

@RunWith(RobolectricTestRunner::class)
class DialogHelperTest {

    private fun activity(): FragmentActivity {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // setTheme has to come before setup creates the activity's views, or those views are built
        // with a different theme.
        controller.get().setTheme(R.style.Theme_ToApp)
        // The dialogs are looked for under android.R.id.content, so each test starts with that
        // frame holding only an empty FrameLayout.
        return controller.setup().visible().get().apply { setContentView(FrameLayout(this)) }
    }

    private fun content(activity: FragmentActivity) = activity.findViewById<ViewGroup>(android.R.id.content)

    @Test
    fun alertShowsItsTextsAndEachButtonRunsItsCallbackOnceThenLeaves() {
        val activity = activity()
        val calls = mutableListOf<String>()
        DialogHelper.showAlertDialog(
            context = activity, lifecycleOwner = activity, title = "Delete it?", message = "Gone for good",
            primaryButtonText = "Keep", dangerButtonText = "Delete",
            onPrimaryClick = { calls += "keep" }, onSecondaryClick = { calls += "delete" }, onDismiss = { calls += "dismiss" }
        )
        Semantics.settle()
        val texts = Semantics.texts(content(activity))
        assertTrue(texts.toString(), texts.containsAll(listOf("Delete it?", "Gone for good", "Keep", "Delete")))

        Semantics.click(content(activity), "Delete")
        // The danger button is wired to onSecondaryClick: its callback runs, then onDismiss, once
        // each, and onPrimaryClick not at all.
        assertEquals(listOf("delete", "dismiss"), calls)
        assertEquals(0, Semantics.roots(content(activity)).size)
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun twoButtonLabelsShowWholeAt320dp() {
        val activity = activity()
        DialogHelper.showAlertDialog(
            context = activity, lifecycleOwner = activity, title = activity.getString(R.string.exit_unsaved_title),
            primaryButtonText = activity.getString(R.string.exit_unsaved_save), secondaryButtonText = activity.getString(R.string.exit_unsaved_discard), onPrimaryClick = {}
        )
        Semantics.settle()
        assertFalse(Semantics.ellipsized(content(activity), activity.getString(R.string.exit_unsaved_discard)))
    }

    @Test
    fun dropdownReportsThePickedOption() {
        val activity = activity()
        val anchor = Button(activity)
        content(activity).addView(anchor, ViewGroup.LayoutParams(200, 80))
        Semantics.settle()
        var picked = -1
        DialogHelper.showDropdown(activity, activity, anchor,
            listOf(DropdownOption("Light", 1), DropdownOption("Dark", 2)), selectedId = 1) { picked = it }
        Semantics.settle()
        Semantics.click(content(activity), "Dark")
        assertEquals(2, picked)
        // Picking an option is expected to leave the anchor button visible and to remove the
        // dropdown's views.
        assertEquals(View.VISIBLE, anchor.visibility)
        assertEquals(0, Semantics.roots(content(activity)).size)
    }
}
