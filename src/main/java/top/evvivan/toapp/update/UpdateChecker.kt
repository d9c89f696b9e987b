/*
 * Fetches one JSON document over HTTP on the IO dispatcher and turns it into a VersionInfo. The
 * result is kept only if isNewer rates it above the installed versionName. Failures are not caught
 * here: a non-200 reply, a timeout, or a missing versionName or downloadUrl comes out of
 * checkForUpdate as an exception, and the caller handles it.
 */
package top.evvivan.toapp.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the update server's version file and reports a release newer than the installed one.
 * The file: {"versionName": "1.2.0", "updateMessage": "...", "forceUpdate": false, "downloadUrl": "https://..."}.
 */
class UpdateChecker(private val context: Context) {

    companion object {
        private const val VERSION_URL = "https://update.example/ToApp/version.json"
        private const val TIMEOUT_MS = 10000

        /** Compares dotted versions number by number; a missing part counts as 0. */
        fun isNewer(candidate: String, installed: String): Boolean {
            // Parts that are not whole numbers count as 0: 1.2.0-beta splits into 1, 2 and 0-beta,
            // and 0-beta becomes 0.
            val a = candidate.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val b = installed.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                // The first part that differs decides. 1.10 against 1.9 compares 10 with 9 and is
                // newer; 1.2 against 1.2.0 differs nowhere and falls through to false.
                if (x != y) return x > y
            }
            return false
        }
    }

    /** Null when the installed version is current; throws when the server cannot be read. */
    suspend fun checkForUpdate(): VersionInfo? = withContext(Dispatchers.IO) {
        val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
        val text = try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // The status is checked before the body is read, so a non-200 reply throws with its
            // code instead of being parsed. disconnect runs on success and failure alike.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val json = JSONObject(text)
        // getString throws when versionName or downloadUrl is missing. A missing or
        // whitespace-only updateMessage becomes null, and a missing forceUpdate reads as false.
        val info = VersionInfo(
            versionName = json.getString("versionName"),
            updateMessage = json.optString("updateMessage").ifBlank { null },
            forceUpdate = json.optBoolean("forceUpdate", false),
            downloadUrl = json.getString("downloadUrl")
        )
        // An installed package with no versionName is treated as 0. So 1.0 from the server counts
        // as newer, while 0.0 does not.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        if (isNewer(info.versionName, installed)) info else null
    }
}
