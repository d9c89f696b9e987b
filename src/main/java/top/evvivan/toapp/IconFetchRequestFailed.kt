/*
 * Shows the shared fetch-icon failure toast and clears isFetchingIcon. Until the flag is cleared,
 * the settings screen ignores the fetch button.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class IconFetchRequestFailed(
    private val context: Context,
    private val isFetchingIcon: MutableState<Boolean>,
) {
    operator fun invoke() {
        Toast.makeText(context, context.getString(R.string.fetch_icon_failed), Toast.LENGTH_SHORT).show()
        // Clearing the flag ends the fetching state without touching the icon.
        isFetchingIcon.value = false
    }
}
