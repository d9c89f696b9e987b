/*
 * Writes the given bytes to the chosen uri on the IO dispatcher and reports the outcome with a
 * long toast.
 */
package top.evvivan.toapp

import android.content.Context
import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProjectTransferFragment.handleExportResult(
    context: Context,
    uri: Uri,
    data: ByteArray
) {
    // Only the Boolean from writeBytesToUri decides which message is shown.
    val success = withContext(Dispatchers.IO) {
        writeBytesToUri(context, uri, data)
    }
    if (success) {
        Toast.makeText(context, context.getString(R.string.export_success), Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, context.getString(R.string.export_failed), Toast.LENGTH_LONG).show()
    }
}
