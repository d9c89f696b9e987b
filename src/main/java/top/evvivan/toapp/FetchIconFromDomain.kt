/*
 * Downloads a larger favicon for a domain from favicon.im and decodes it. After clearing old logo
 * files, it saves the image as a timestamped PNG in the app's files directory. Each outcome
 * (success, undecodable body, non-200 status or any exception) is handed to its own handler on the
 * main thread.
 */
package top.evvivan.toapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Network and file I/O run on the caller's dispatcher. Only the result handlers switch to
 * Dispatchers.Main.
 */
internal suspend fun fetchIconFromDomain(
    domain: String, fragment: OtherSettingsFragment, context: Context,
    persistDraft: () -> Unit, logoUri: MutableState<String?>, isFetchingIcon: MutableState<Boolean>
) {
    try {
        val apiUrl = "https://favicon.im/$domain?larger=true"
        val url = java.net.URL(apiUrl)
        val connection = url.openConnection() as java.net.HttpURLConnection
        // Both timeouts are 10000 ms, so a stalled server throws and ends in the catch branch.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "Mozilla/5.0")
        val responseCode = connection.responseCode
        if (responseCode == java.net.HttpURLConnection.HTTP_OK) {
            val inputStream = connection.inputStream
            // Returns null when the body is not a decodable image, which leads to the
            // decode-failure handler.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            if (bitmap != null) {
                fragment.cleanOldLogoFiles(context)
                // The millisecond timestamp gives each saved logo a new name of the form
                // logo_<millis>.png.
                val imageFile = File(context.filesDir, "logo_${System.currentTimeMillis()}.png")
                java.io.FileOutputStream(imageFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                withContext(Dispatchers.Main) {
                    IconFetchSuccess(imageFile, fragment, context, persistDraft, logoUri, isFetchingIcon)()
                }
            } else withContext(Dispatchers.Main) { IconFetchDecodeFailed(context, isFetchingIcon)() }
        } else withContext(Dispatchers.Main) { IconFetchRequestFailed(context, isFetchingIcon)() }
        connection.disconnect()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { IconFetchError(context, isFetchingIcon)() }
    }
}
