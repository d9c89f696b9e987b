/*
 * Downloads a site's favicon with an HTTP GET to the favicon.im service, decodes the response into
 * a bitmap and passes the result to one of the fragment's callbacks on the main thread.
 */
package top.evvivan.toapp

import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.evvivan.toapp.utils.AppLogger
import java.net.HttpURLConnection
import java.net.URL

/**
 * The connection and decoding run on the caller's dispatcher. Only the callbacks switch to
 * Dispatchers.Main.
 */
internal suspend fun CreateFragment.fetchIconFromUrl(domain: String) {
    try {
        val faviconUrl = "https://favicon.im/$domain?larger=true"
        AppLogger.i(requireContext(), "CreateFragment", "Favicon URL: $faviconUrl")
        val url = URL(faviconUrl)

        val connection = url.openConnection() as HttpURLConnection
        // Both timeouts are 10 seconds, given in milliseconds. If either runs out, an exception is
        // thrown and handled below.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "Mozilla/5.0")

        // Reading responseCode sends the request.
        val responseCode = connection.responseCode
        AppLogger.i(requireContext(), "CreateFragment", "响应码: $responseCode")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            val inputStream = connection.inputStream
            // decodeStream returns null when the body is not a decodable image, which leads to the
            // decode-failure callback.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            if (bitmap != null) {
                withContext(Dispatchers.Main) {
                    onFetchIconSuccess(bitmap)
                }
            } else {
                withContext(Dispatchers.Main) {
                    onFetchIconDecodeFailed()
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                onFetchIconHttpError(responseCode)
            }
        }

        connection.disconnect()

    } catch (e: Exception) {
        // Timeouts, I/O errors and a malformed URL all end up here.
        AppLogger.e(requireContext(), "CreateFragment", "获取图标失败: ${e.message}", e)
        withContext(Dispatchers.Main) {
            onFetchIconFailed()
        }
    }
}
