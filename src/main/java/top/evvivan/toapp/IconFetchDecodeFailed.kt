/*
 * Shows the shared fetch-icon failure toast and clears the fetching flag so the fetch button works
 * again. The settings screen builds and calls it on Main when a picked image cannot be decoded.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class IconFetchDecodeFailed(
    private val context: Context,
    private val isFetchingIcon: MutableState<Boolean>,
) {
    operator fun invoke() {
        Toast.makeText(context, context.getString(R.string.fetch_icon_failed), Toast.LENGTH_SHORT).show()
        // Only the flag is reset; logoUri and the saved draft stay unchanged.
        isFetchingIcon.value = false
    }
}
