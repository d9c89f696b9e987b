package top.evvivan.toapp.utils

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object EdgeToEdgeUtils {

    /**
     * Apply bottom padding that respects the system navigation bar inset.
     *
     * @param view The view whose original bottom padding will be preserved.
     */
    fun applyNavBarBottomPadding(view: View) {
        // The padding is captured once, so repeated inset dispatches do not accumulate. For
        // example, 16 + 48 stays 64 rather than growing to 112.
        val initialBottomPadding = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val navBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val currentBottom = v.paddingBottom
            val targetBottom = initialBottomPadding + navBarInset
            if (currentBottom != targetBottom) {
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, targetBottom)
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
