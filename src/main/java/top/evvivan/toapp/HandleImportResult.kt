/*
 * Imports projects from the chosen uri on the IO dispatcher, then reports the outcome in a long
 * toast, showing the imported count on success.
 */
package top.evvivan.toapp

import android.content.Context
import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.evvivan.toapp.data.db.dao.AppProjectDao

internal suspend fun ProjectTransferFragment.handleImportResult(
    context: Context,
    uri: Uri,
    dao: AppProjectDao
) {
    val result = withContext(Dispatchers.IO) { importFromUri(context, uri, dao) }
    when (result) {
        is ProjectTransferFragment.ImportResult.Success -> {
            Toast.makeText(
                context,
                context.getString(R.string.import_success_with_count, result.count),
                Toast.LENGTH_LONG
            ).show()
        }
        // Failed is matched by equality rather than type, so it carries no detail and gets one
        // fixed message.
        ProjectTransferFragment.ImportResult.Failed -> {
            Toast.makeText(context, context.getString(R.string.import_failed), Toast.LENGTH_LONG).show()
        }
    }
}
