/*
 * Finishes an APK generation run by clearing the generating flag. On success it logs and cleans
 * old local web cache files, shows the output path, starts the install and records that path. When
 * the screen was opened from the create flow, it also clears the create draft, posts a clear-form
 * result and calls onSaveAndBack. On failure it logs the app name and shows a short toast.
 */
package top.evvivan.toapp

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.DraftConstants
import top.evvivan.toapp.utils.LocalWebManager

internal fun handleApkGenerated(
    success: Boolean,
    context: Context,
    outputFile: File,
    fragment: OtherSettingsFragment,
    entrySource: String,
    onSaveAndBack: (String, Long, String, String, Boolean) -> Unit,
    isGenerating: MutableState<Boolean>,
    lastApkPath: MutableState<String>,
    projectApkPath: MutableState<String>,
    localZipUri: MutableState<String>,
    localHtmlUri: MutableState<String>,
    localIsSingleHtmlMode: MutableState<Boolean>,
    appName: MutableState<String>,
) {
    // This runs first on both branches, so the generating state ends whether the build succeeded
    // or failed.
    isGenerating.value = false
    if (success) {
        AppLogger.i(context, "OtherSettings", "APK生成成功: ${outputFile.absolutePath}")

        LocalWebManager.cleanupOldCacheFiles(context)

        // The edited flag is reset only on success; a failed build leaves it as it was.
        fragment.hasUserEdited.value = false

        Toast.makeText(context, context.getString(R.string.status_saved_to, outputFile.absolutePath), Toast.LENGTH_LONG).show()
        fragment.installApk(context, outputFile)
        fragment.saveLastApkPath(context, outputFile.absolutePath)
        lastApkPath.value = outputFile.absolutePath
        projectApkPath.value = outputFile.absolutePath
        // Only the create entry source leaves the screen after a successful build; other entry
        // sources stay on it.
        if (entrySource == DraftConstants.ENTRY_SOURCE_CREATE) {
            fragment.suppressReturnConfigToCreate = true
            fragment.clearCreateDraft(context)
            fragment.parentFragmentManager.setFragmentResult(DraftConstants.RESULT_CLEAR_CREATE_FORM, Bundle().apply {
                putString("entry_source", entrySource)
            })
            // This passes an empty name and id 0L, together with the current local zip URI, HTML
            // URI and single-HTML mode values.
            onSaveAndBack(
                "",
                0L,
                localZipUri.value,
                localHtmlUri.value,
                localIsSingleHtmlMode.value
            )
        }
    } else {
        AppLogger.e(context, "OtherSettings", "APK生成失败: ${appName.value}")
        Toast.makeText(context, context.getString(R.string.generation_failed), Toast.LENGTH_SHORT).show()
    }
}
