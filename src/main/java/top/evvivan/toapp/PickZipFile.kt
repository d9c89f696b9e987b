package top.evvivan.toapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.evvivan.toapp.utils.LocalWebManager

/**
 * Clears the project directory, validates the picked ZIP file and applies the result on the main thread.
 */
internal suspend fun pickZipFile(
    context: Context,
    uri: Uri,
    currentProjectId: MutableState<Long>,
    persistDraft: () -> Unit,
    localEntryFile: MutableState<String?>,
    localZipEntryFile: MutableState<String>,
    localZipCachePath: MutableState<String?>
) {
    // Deleted before validating, so the old directory is gone even if the new ZIP fails.
    LocalWebManager.deleteProjectDir(context, readCurrentProjectId(currentProjectId))
    val info = LocalWebManager.validateZip(context, uri)
    // Applying the result shows Toasts and writes state, so it switches to Main.
    withContext(Dispatchers.Main) {
        applyZipValidation(info, context, persistDraft, localEntryFile, localZipEntryFile, localZipCachePath)
    }
}
