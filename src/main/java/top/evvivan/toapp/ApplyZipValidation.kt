/*
 * Turns a ZIP validation result into UI state. On OK, the entry file is written to both entry-file
 * states and a short confirmation toast is shown. On any other result, the cached ZIP path is
 * cleared to null and a long toast shows the error message.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.LocalWebManager

/**
 * Applies ZIP validation result and updates UI accordingly.
 */
internal fun applyZipValidation(
    info: LocalWebManager.ValidateInfo,
    context: Context,
    persistDraft: () -> Unit,
    localEntryFile: MutableState<String?>,
    localZipEntryFile: MutableState<String>,
    localZipCachePath: MutableState<String?>
) {
    when (info.result) {
        LocalWebManager.ValidateResult.OK -> {
            AppLogger.i(context, "OtherSettings", "ZIP重新校验成功: entry=${info.entryFile}, 文件数=${info.fileCount}")
            setLocalEntryFile(localEntryFile, info.entryFile)
            setLocalZipEntryFile(localZipEntryFile, info.entryFile)
            Toast.makeText(context, context.getString(R.string.local_mode_zip_reselected), Toast.LENGTH_SHORT).show()
        }
        else -> {
            setLocalZipCachePath(localZipCachePath, null)
            Toast.makeText(
                context,
                context.getString(R.string.local_web_validate_failed, info.errorMessage),
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // Runs after either branch has set its states, so the saved draft holds the new values.
    persistDraft()
}
