/*
 * Holds string constants for the create-draft flow: the SharedPreferences file name, the draft
 * field keys, an entry-source value, and the Intent and Bundle keys used to pass results back.
 * Saved data is looked up by these exact strings, so changing a value leaves drafts stored under
 * the old key unread.
 */
package top.evvivan.toapp.utils

/**
 * 创建草稿持久化常量。
 * 集中管理 SharedPreferences 键名和 ActivityResult Intent 键名，避免硬编码字符串。
 */
object DraftConstants {
    // SharedPreferences 键（草稿持久化）
    const val KEY_NAME = "draft_name"
    const val KEY_URL = "draft_url"
    const val KEY_ICON_URI = "draft_icon_uri"
    /**
     * Unlike the other persistence keys, this one has no "draft_" prefix.
     */
    const val KEY_LAST_APK = "last_apk_path"
    const val KEY_CONFIG_JSON = "draft_config_json"
    const val KEY_LOCAL_ZIP_URI = "draft_local_zip_uri"
    const val KEY_LOCAL_HTML_URI = "draft_local_html_uri"
    const val KEY_LOCAL_ENTRY_FILE = "draft_local_entry_file"
    const val KEY_LOCAL_ZIP_CACHE_PATH = "draft_local_zip_cache_path"

    // 入口来源常量
    const val ENTRY_SOURCE_CREATE = "create"

    // SharedPreferences 文件名
    const val PREFS_NAME = "CreateDraft"

    // ActivityResult 意图 Key
    const val RESULT_ICON_PICKER = "icon_picker_result"
    const val RESULT_SELECTED_ICON_ID = "selected_icon_id"
    const val RESULT_SELECTED_ICON_POSITION = "selected_icon_position"
    const val RESULT_CLEAR_CREATE_FORM = "clear_create_form"
    const val RESULT_BUILD_APK = "request_build_apk"
    const val RESULT_OTHER_SETTINGS_CONFIG = "other_settings_config"

    // 通用 Bundle 键
    const val EXTRA_ICON_POSITION = "current_icon_position"
}
