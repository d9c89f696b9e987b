/*
 * A singleton that loads a list of portfolio works from a remote JSON file, caches that JSON and
 * its version in SharedPreferences, and exposes the result as a StateFlow of UiState. init stores
 * the application context and, when no context was stored before, fills works from the cache; it
 * then starts a background fetch. retry marks the state as loading and fetches again. Each parsed
 * response replaces the shared works list, and publish then builds a new UiState from it.
 */
package top.evvivan.toapp.devworks

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DevWorksCenter {

    private const val DEV_WORKS_JSON_URL = "https://json.example/ToApp/dev_works.json"
    private const val PREFS_NAME = "DevWorksPrefs"
    private const val KEY_CACHED_JSON = "cached_dev_works_json"
    private const val KEY_CACHED_VERSION = "cached_dev_works_version"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000
    const val FALLBACK_SITE_URL = "https://portfolio.example/"

    private val gson = Gson()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    @Volatile private var works: List<Work> = emptyList()
    /**
     * Holds the application context. While it is null, loadFromCache returns an empty list.
     */
    private var contextRef: Context? = null

    /** Returns the name appropriate for the current system language (zh/en). */
    fun nameFor(w: Work): String {
        // Any language code not starting with "zh" gets the English fields.
        val lang = Locale.getDefault().language
        return if (lang.startsWith("zh")) w.zhName else w.enName
    }

    /** Returns the description appropriate for the current system language (zh/en). */
    fun descFor(w: Work): String {
        val lang = Locale.getDefault().language
        return if (lang.startsWith("zh")) w.zhDesc else w.enDesc
    }

    fun init(context: Context) {
        val appContext = context.applicationContext
        val firstInit = contextRef == null
        contextRef = appContext
        // Load cache first, only on the first init
        if (firstInit) {
            // loadFromCache also assigns works through mergeParsed. isLoading is true only when
            // the cache yields nothing, so cached works show without a loading state while the
            // fetch runs.
            val cached = loadFromCache()
            _state.value = UiState(
                works = works,
                isLoading = cached.isEmpty(),
                hasError = false
            )
        }
        // Then fetch remote
        fetchRemote(appContext!!)
    }

    fun retry(context: Context) {
        contextRef = context.applicationContext
        // Clears any error and shows loading before the fetch thread starts, so the UI reacts at
        // once.
        _state.value = _state.value.copy(isLoading = true, hasError = false)
        fetchRemote(contextRef!!)
    }

    private fun fetchJson(): String? {
        val url = URL(DEV_WORKS_JSON_URL)
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            // Any status other than 200 returns null, which fetchRemote treats as a failure. The
            // finally block still disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchRemote(context: Context) {
        // HttpURLConnection blocks, so the request runs on a new thread. Network and parse
        // exceptions both become null and end in a failed publish.
        Thread {
            val raw = try {
                fetchJson()
            } catch (e: Exception) {
                null
            }
            if (raw == null) {
                publish(isLoading = false, remoteFailed = true)
                return@Thread
            }
            val data: Response? = try {
                gson.fromJson(raw, Response::class.java)
            } catch (e: Exception) {
                null
            }
            if (data == null) {
                publish(isLoading = false, remoteFailed = true)
                return@Thread
            }
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A remote version equal to the cached one skips saving and re-parsing, so works keeps
            // its cached contents. For example, cached 3 and remote 3 just clears loading. The -1
            // default means a first fetch stores its data unless its version is -1.
            if (data.version == prefs.getInt(KEY_CACHED_VERSION, -1)) {
                publish(isLoading = false, remoteFailed = false)
                return@Thread
            }
            // Save cache
            prefs.edit()
                .putString(KEY_CACHED_JSON, raw)
                .putInt(KEY_CACHED_VERSION, data.version)
                .apply()
            // Sets works before publish reads it, so the new UiState carries the fresh list.
            mergeParsed(data)
            publish(isLoading = false, remoteFailed = false)
        }.start()
    }

    private fun loadFromCache(): List<Work> {
        val context = contextRef ?: return emptyList()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_CACHED_JSON, null) ?: return emptyList()
        val data = try {
            gson.fromJson(raw, Response::class.java)
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        return mergeParsed(data)
    }

    private fun mergeParsed(data: Response): List<Work> {
        val parsed = mutableListOf<Work>()
        for (raw in data.works) {
            val converted = toWork(raw) ?: continue
            parsed.add(converted)
        }
        works = parsed
        return parsed
    }

    /**
     * hasError is set only when the fetch failed and no works exist. If the fetch fails but the
     * cache gave two works, those two stay visible with no error.
     */
    private fun publish(isLoading: Boolean, remoteFailed: Boolean = false) {
        _state.value = UiState(
            works = works,
            isLoading = isLoading,
            hasError = remoteFailed && works.isEmpty()
        )
    }

    // ---------------- Conversion ----------------

    private fun toWork(raw: WorkData): Work? {
        // Entries without an id, name, description or url are dropped. Each blank language text
        // falls back to the other one: zh "" with en "Tool" gives zhName "Tool".
        val id = raw.id?.trim().orEmpty()
        if (id.isEmpty()) return null
        val rawNames = raw.name ?: return null
        val rawDescs = raw.description ?: return null
        val url = raw.url?.trim().orEmpty()
        if (url.isEmpty()) return null
        val zhName = rawNames.zh.ifBlank { rawNames.en }
        val enName = rawNames.en.ifBlank { rawNames.zh }
        val zhDesc = rawDescs.zh.ifBlank { rawDescs.en }
        val enDesc = rawDescs.en.ifBlank { rawDescs.zh }
        return Work(id, zhName, enName, zhDesc, enDesc, url)
    }

    // ---------------- Data classes ----------------

    data class Work(
        val id: String,
        val zhName: String,
        val enName: String,
        val zhDesc: String,
        val enDesc: String,
        val url: String
    )

    /**
     * isLoading defaults to true, so the initial StateFlow value reads as loading before init
     * runs.
     */
    data class UiState(
        val works: List<Work> = emptyList(),
        val isLoading: Boolean = true,
        val hasError: Boolean = false
    )

    // ---------------- JSON mapping ----------------

    data class Response(
        @SerializedName("version") val version: Int = 0,
        @SerializedName("works") val works: List<WorkData> = emptyList()
    )

    /**
     * The fields are nullable so that missing JSON keys arrive as null and toWork can filter those
     * entries out.
     */
    data class WorkData(
        @SerializedName("id") val id: String? = null,
        @SerializedName("name") val name: LocaleText? = null,
        @SerializedName("description") val description: LocaleText? = null,
        @SerializedName("url") val url: String? = null
    )

    data class LocaleText(
        @SerializedName("zh") val zh: String = "",
        @SerializedName("en") val en: String = ""
    )
}
