package top.evvivan.toapp.notice

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 公告中心。
 *
 * 数据来源：远程 JSON 文件，由客户端在后台拉取。解析后的公告包含以下字段：
 *   - id            唯一标识
 *   - 重要公告       important（true=重要 / false=普通）
 *   - 标题 / 内容    分别按中英双语存储（zhTitle/enTitle, zhContent/enContent）
 *   - 发布时间       publishTime
 *   - 过期时间       expireTime（过期后不可见；null=永不过期）
 *   - 提醒截止时间   remindUntil（之后不再计入未读；null=一直提醒）
 *   - confetti      彩带标记
 *
 * 展示层根据当前语言选取对应语言的文本（见 [titleFor] / [contentFor]）。
 *
 * 已读状态持久化到 NoticePrefs。
 */
object NoticeCenter {

    private const val PREFS_NAME = "NoticePrefs"
    private const val KEY_READ = "announcement_read_ids"
    // 拉取到的远程 JSON 缓存（用于离线时兜底展示）
    private const val KEY_CACHED_JSON = "cached_notices_json"
    private const val KEY_CACHED_VERSION = "cached_notices_version"

    private const val NOTICES_JSON_URL = "https://notices.example/ToApp/notices.json"

    private const val CONNECT_TIMEOUT_MS = 10000
    private const val READ_TIMEOUT_MS = 10000

    private val gson = Gson()

    // ===== 数据模型 =====

    /** 远程 JSON 中的一条公告条目。 */
    data class NoticeItem(
        @SerializedName("id")
        val id: String? = null,
        @SerializedName("important")
        val important: Boolean = false,
        @SerializedName("confetti")
        val confetti: Boolean = false,
        @SerializedName("remind_until")
        val remindUntil: String? = null,
        @SerializedName("title")
        val title: LocaleText? = null,
        @SerializedName("content")
        val content: LocaleText? = null,
        @SerializedName("publish_time")
        val publishTime: String? = null,
        @SerializedName("expire_time")
        val expireTime: String? = null,
    )

    /**
     * 一条公告（解析后的标准模型）。
     * @param id 唯一ID（字符串，远程定义）
     * @param important 是否为重要公告
     * @param zhTitle 中文标题（为空时回退英文）
     * @param enTitle 英文标题（为空时回退中文）
     * @param zhContent 中文内容（为空时回退英文）
     * @param enContent 英文内容（为空时回退中文）
     * @param publishTime 发布时间
     * @param expireTime 过期时间，null 表示永不过期；过期后的公告不再展示
     * @param remindUntil 提醒截止时间，null 表示一直提醒；之后不再计入未读
     * @param confetti 彩带标记
     */
    data class Announcement(
        val id: String,
        val important: Boolean,
        val zhTitle: String,
        val enTitle: String,
        val zhContent: String,
        val enContent: String,
        val publishTime: Date,
        val expireTime: Date? = null,
        val remindUntil: Date? = null,
        val confetti: Boolean = false
    )

    // ===== 远程 JSON 数据模型 =====

    data class NoticeData(
        @SerializedName("version") val version: Int = 0,
        @SerializedName("announcements") val announcements: List<NoticeItem> = emptyList()
    )

    data class LocaleText(
        @SerializedName("zh") val zh: String = "",
        @SerializedName("en") val en: String = ""
    )

    /**
     * Null until init. Before that, reads return false or empty and writes do nothing.
     */
    private var appContext: Context? = null

    /** 全部公告（未过滤过期、未解析已读）。由缓存或后台拉取更新。 */
    @Volatile
    private var allNotices: List<Announcement> = emptyList()

    private val _noticesState = MutableStateFlow<List<Announcement>>(emptyList())
    val noticesState: StateFlow<List<Announcement>> = _noticesState.asStateFlow()

    private val _unreadCountState = MutableStateFlow(0)
    val unreadCountState: StateFlow<Int> = _unreadCountState.asStateFlow()

    // 初始化（加载缓存 + 后台拉取远程最新）
    fun init(context: Context) {
        // Only the first call takes effect, so later calls never reload the cache or start another
        // fetch. The application context is kept so no Activity outlives its screen.
        if (appContext != null) return
        appContext = context.applicationContext
        loadFromCache()
        publish()
        fetchRemote()
    }

    // 解析时间：带时区偏移的 ISO 时间字符串 → Date；空白或无法解析时返回 null
    private fun parseTime(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        return try {
            // The string must carry an offset, such as +08:00 or Z. A plain local date-time throws
            // and yields null.
            val odt = OffsetDateTime.parse(s.trim())
            Date.from(odt.toInstant())
        } catch (e: Exception) {
            null
        }
    }

    // 把 JSON 公告条目转换为内部模型（中英分别存储，展示层按语言选取）
    private fun toAnnouncement(item: NoticeItem): Announcement? {
        // A missing or blank ID, title or content rejects the whole entry.
        val id = item.id?.trim()?.ifEmpty { null } ?: return null
        val title = item.title ?: return null
        val content = item.content ?: return null
        val publishTime = parseTime(item.publishTime) ?: return null
        // An unparseable expire or remind time becomes null, which means never expires or always
        // reminds. Only a missing or bad publish time rejects the entry.
        val expireTime = parseTime(item.expireTime)
        val remindUntil = parseTime(item.remindUntil)
        return Announcement(
            id = id,
            important = item.important,
            zhTitle = title.zh.ifBlank { title.en },
            enTitle = title.en.ifBlank { title.zh },
            zhContent = content.zh.ifBlank { content.en },
            enContent = content.en.ifBlank { content.zh },
            publishTime = publishTime,
            expireTime = expireTime,
            remindUntil = remindUntil,
            confetti = item.confetti
        )
    }

    // 从本地缓存加载（上次拉取成功的结果，离线兜底）
    private fun loadFromCache() {
        val context = appContext ?: return
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cached = sp.getString(KEY_CACHED_JSON, null) ?: return
        applyParsed(cached)
    }

    // 后台拉取远程 JSON；失败/无网静默忽略；成功后更新缓存与展示
    private fun fetchRemote() {
        Thread {
            // Any network or HTTP failure ends the thread here, leaving the cached list in place.
            val jsonText = try { fetchJson() } catch (e: Exception) { null } ?: return@Thread
            val context = appContext ?: return@Thread
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val data = try {
                gson.fromJson(jsonText, NoticeData::class.java)
            } catch (e: Exception) {
                null
            } ?: return@Thread
            // 版本未变则无需更新
            if (data.version == sp.getInt(KEY_CACHED_VERSION, -1)) return@Thread
            sp.edit()
                .putString(KEY_CACHED_JSON, jsonText)
                .putInt(KEY_CACHED_VERSION, data.version)
                .apply()
            applyParsed(jsonText)
            // This runs after allNotices is replaced, so read IDs of notices dropped remotely are
            // removed. Loading from the cache alone never prunes.
            pruneReadIds()
            publish()
        }.start()
    }

    // 把 JSON 文本解析为公告列表（覆盖全部公告）
    private fun applyParsed(jsonText: String) {
        val data = try {
            gson.fromJson(jsonText, NoticeData::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        // Entries that fail conversion are dropped silently. If the JSON itself fails to parse,
        // allNotices keeps its previous value.
        allNotices = data.announcements.mapNotNull { toAnnouncement(it) }
    }

    // 清理已读 ID（公告可能被远程下线时清理其已读记录）
    private fun pruneReadIds() {
        val context = appContext ?: return
        val remainingIds = allNotices.map { it.id }.toSet()
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = sp.getStringSet(KEY_READ, emptySet()) ?: return
        val pruned = stored.filterTo(mutableSetOf()) { it in remainingIds }
        if (pruned.size != stored.size) {
            sp.edit().putStringSet(KEY_READ, pruned).apply()
        }
    }

    // 同步拉取远程 JSON；非 200 响应返回 null
    private fun fetchJson(): String? {
        val url = URL(NOTICES_JSON_URL)
        val conn = url.openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else null
        } finally {
            conn.disconnect()
        }
    }

    // 发布全部公告并刷新未读数
    private fun publish() {
        // This publishes every notice, expired ones included. Expiry filtering happens only in
        // visibleNotices.
        _noticesState.value = allNotices
        refresh()
    }

    // ===== 可见性与未读 =====

    /** 当前可见公告（未过期）。 */
    fun visibleNotices(): List<Announcement> {
        val now = getNow()
        // 没有过期时间的公告始终显示。
        return allNotices.filter { it.expireTime == null || it.expireTime.time > now }
    }

    /** 当前时间。由客户端本地系统时间决定。*/
    private fun getNow() = System.currentTimeMillis()

    /** 提醒是否处于有效期内。remindUntil 为 null 表示一直提醒。 */
    fun isReminding(a: Announcement): Boolean {
        val until = a.remindUntil ?: return true
        return until.time > getNow()
    }

    /** 是否已读。 */
    fun isRead(id: String): Boolean {
        val context = appContext ?: return false
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_READ, emptySet())
            ?.contains(id) ?: false
    }

    /** 标记某条已读。 */
    fun markRead(id: String) {
        val context = appContext ?: return
        // Skips the write and the recount when the ID is already stored.
        if (isRead(id)) return
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        val set = sp.getStringSet(KEY_READ, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(id)
        sp.edit().putStringSet(KEY_READ, set).apply()
        refresh()
    }

    /** 全部标为已读。 */
    fun markAllRead() {
        val context = appContext ?: return
        val ids = unreadNotices().map { it.id }.toSet()
        // Nothing unread means no write and no state update.
        if (ids.isEmpty()) return
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val set = sp.getStringSet(KEY_READ, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.addAll(ids)
        sp.edit().putStringSet(KEY_READ, set).apply()
        refresh()
    }

    /** 未读公告数。 */
    fun unreadCount(): Int = unreadNotices().size

    /** 当前可见、未读且仍在提醒期内的公告列表。 */
    fun unreadNotices(): List<Announcement> = visibleNotices()
        .filter { !isRead(it.id) }
        .filter { isReminding(it) }

    /** 重新计算未读数。 */
    fun refresh() {
        // The count is taken at call time. A notice crossing its expiry or reminder cutoff changes
        // it only on the next refresh.
        _unreadCountState.value = unreadCount()
    }

    // ===== 本地化：按当前系统语言选取公告文本 =====

    /** 公告标题的本地化文本。 */
    fun titleFor(a: Announcement): String {
        val lang = Locale.getDefault().language
        // Any zh locale (Simplified or Traditional) gets Chinese. Every other language gets
        // English.
        return if (lang.startsWith("zh")) a.zhTitle else a.enTitle
    }

    /** 公告内容的本地化文本。 */
    fun contentFor(a: Announcement): String {
        val lang = Locale.getDefault().language
        return if (lang.startsWith("zh")) a.zhContent else a.enContent
    }
}
