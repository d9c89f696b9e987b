/*
 * Finishes a successful icon fetch: the fetched file's absolute path becomes the logo URI, which
 * is saved through the fragment and the draft callback, then a toast is shown and the fetching
 * flag cleared.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal class IconFetchSuccess(
    private val file: File,
    private val fragment: OtherSettingsFragment,
    private val context: Context,
    private val persistDraft: () -> Unit,
    private val logoUri: MutableState<String?>,
    private val isFetchingIcon: MutableState<Boolean>,
) {
    operator fun invoke() {
        logoUri.value = file.absolutePath
        fragment.saveDraftIconUri(context, logoUri.value)
        persistDraft()
        Toast.makeText(context, context.getString(R.string.fetch_icon_success), Toast.LENGTH_SHORT).show()
        // Cleared last, so the flag stays true until saving and the toast are done.
        isFetchingIcon.value = false
    }
}
