/*
 * Shows the common fetch-icon failure toast and clears isFetchingIcon, which the settings screen
 * checks before it lets another fetch start.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class IconFetchError(
    private val context: Context,
    private val isFetchingIcon: MutableState<Boolean>,
) {
    operator fun invoke() {
        Toast.makeText(context, context.getString(R.string.fetch_icon_failed), Toast.LENGTH_SHORT).show()
        // Resets only the fetch flag; the current icon and draft are kept.
        isFetchingIcon.value = false
    }
}
