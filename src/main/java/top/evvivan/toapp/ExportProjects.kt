/*
 * Reads all projects and builds a zip archive of them, each step on the IO dispatcher; an empty
 * list stops with a toast, otherwise the bytes are stored and the save prompt is launched.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.evvivan.toapp.data.db.dao.AppProjectDao

internal suspend fun ProjectTransferFragment.exportProjects(
    context: Context,
    exportLauncher: ActivityResultLauncher<String>,
    dao: AppProjectDao,
    pendingExportContent: MutableState<ByteArray?>
) {
    val projects = withContext(Dispatchers.IO) { dao.getAllProjectsOnce() }
    if (projects.isEmpty()) {
        Toast.makeText(context, context.getString(R.string.export_empty), Toast.LENGTH_LONG).show()
        return
    }
    val content = withContext(Dispatchers.IO) { createExportZip(projects, context) }
    // Stored before launch, since the launcher receives only a file name, not the archive.
    pendingExportContent.value = content
    exportLauncher.launch(defaultExportFileName(context))
}
