/*
 * Handles a zip the user picked for a local web app, validating it on Dispatchers.IO and then
 * either recording it or clearing the selection. An OK result stores the URI, entry file and
 * cached copy path, then fills a green status with the file name, entry and file list. Each
 * failure result nulls all three fields, shows a red status and a toast, and returns before the
 * success UI is touched. It must be called from a coroutine.
 */
package top.evvivan.toapp

import android.net.Uri
import android.view.View
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.evvivan.toapp.utils.LocalWebManager

suspend fun CreateFragment.handlePickedZip(uri: Uri) {
    val validation = withContext(Dispatchers.IO) { validatePickedZip(uri) }
    when (validation.result) {
        LocalWebManager.ValidateResult.OK -> {
            localZipUri = uri
            localWebEntryFile = validation.entryFile
            // The copy is made only after validation passes, so a rejected archive is never copied
            // here.
            localZipCachePath = withContext(Dispatchers.IO) { copyPickedZip(uri) }
        }
        LocalWebManager.ValidateResult.NO_ENTRY -> {
            localZipUri = null
            localWebEntryFile = null
            localZipCachePath = null
            setLocalWebStatus(getString(R.string.local_web_no_entry), "#EF5350", "#C62828")
            Toast.makeText(requireContext(), getString(R.string.local_web_no_entry), Toast.LENGTH_SHORT).show()
            return
        }
        LocalWebManager.ValidateResult.TOO_MANY_FILES -> {
            localZipUri = null
            localWebEntryFile = null
            localZipCachePath = null
            setLocalWebStatus(getString(R.string.local_web_too_many_files), "#EF5350", "#C62828")
            Toast.makeText(requireContext(), getString(R.string.local_web_too_many_files), Toast.LENGTH_SHORT).show()
            return
        }
        LocalWebManager.ValidateResult.INVALID_PATH -> {
            localZipUri = null
            localWebEntryFile = null
            localZipCachePath = null
            setLocalWebStatus(getString(R.string.local_web_invalid_path), "#EF5350", "#C62828")
            Toast.makeText(requireContext(), getString(R.string.local_web_invalid_path), Toast.LENGTH_SHORT).show()
            return
        }
    }

    // This is empty when the URI has no last path segment.
    val fileName = uri.lastPathSegment?.substringAfterLast("/") ?: ""
    // This is added after the OK message, and is empty when validation reports no entry file.
    val entryHint = validation.entryFile?.let { "，入口：$it" } ?: ""

    val fileListText = if (validation.fileNames.isNotEmpty()) {
        // At most ten names are listed. For example, 14 names show the first 10 plus a "more" line
        // with 14 - 10 = 4.
        val listContent = if (validation.fileNames.size <= 10) {
            validation.fileNames.joinToString("\n") { "  • $it" }
        } else {
            val showing = validation.fileNames.take(10)
            val more = validation.fileNames.size - 10
            showing.joinToString("\n") { "  • $it" } + "\n  " + getString(R.string.local_web_file_list_more, more)
        }
        "\n" + getString(R.string.local_web_file_list_title, validation.fileNames.size) + "\n" + listContent
    } else ""

    setLocalWebStatus(getString(R.string.local_web_ok, fileName) + entryHint + fileListText, "#34C759", "#30D158")
    // The label uses validation.fileCount, not the size of fileNames.
    btnPickLocalWeb.text = getString(R.string.local_web_selected, validation.fileCount)
    btnClearLocalWeb.visibility = View.VISIBLE
}
