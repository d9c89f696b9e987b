/*
 * Keeps a fixed catalogue of icons with a per-icon use counter stored in shared preferences, and
 * builds the lists an icon picker shows. init must run before anything reads or writes a counter,
 * because prefs is set only there, and getAllIcons, getPopularIcons(context) and
 * getIconsByCategory all read counters through getUseCount. Each call rebuilds IconData from the
 * catalogue, giving every entry a category found by matching substrings of its id and its current
 * count. Categories are kept as fixed Chinese labels and matched against the localized chip labels
 * through categoryLabels.
 */
package top.evvivan.toapp.utils

import android.content.Context
import android.content.SharedPreferences
import top.evvivan.toapp.R

object IconManager {
    /**
     * lateinit, so any counter read or write before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private const val PREFS_NAME = "icon_usage_prefs"
    /**
     * Each icon's counter is stored under this key, a dot and the icon id, for example
     * "icon_use_count.star".
     */
    private const val KEY_USE_COUNT = "icon_use_count"

    /**
     * category holds one of getCategory's fixed labels, not a localized string, and useCount is
     * the count read when the object was built; it does not track later increments.
     */
    data class IconData(
        val id: String,
        val nameResId: Int,
        val category: String,
        val drawableRes: Int,
        val useCount: Int = 0
    )

    // 预定义的热门图标数据（id、名称资源、图标资源）
    private val popularIcons = listOf(
        Triple("home", R.string.icon_home, R.drawable.ic_nav_home),
        Triple("web", R.string.icon_web, R.drawable.ic_nav_web),
        Triple("user", R.string.icon_user, R.drawable.ic_nav_user),
        Triple("settings", R.string.icon_settings, R.drawable.ic_nav_settings),
        Triple("info", R.string.icon_info, R.drawable.ic_nav_info),
        Triple("add", R.string.icon_add, R.drawable.ic_add),
        Triple("check", R.string.icon_check, R.drawable.ic_check),
        Triple("arrow_back", R.string.icon_arrow_back, R.drawable.ic_arrow_back),
        Triple("arrow_right", R.string.icon_arrow_right, R.drawable.ic_arrow_right),
        Triple("upload", R.string.icon_upload, R.drawable.ic_upload),
        Triple("list", R.string.icon_list, R.drawable.ic_list),
        Triple("person", R.string.icon_person, R.drawable.ic_person),
        Triple("crown", R.string.icon_crown, R.drawable.ic_crown),
        Triple("add_box", R.string.icon_add_box, R.drawable.ic_add_box),
        Triple("add_circle", R.string.icon_add_circle, R.drawable.ic_add_circle),
        Triple("close", R.string.icon_close, R.drawable.ic_close),
        Triple("done", R.string.icon_done, R.drawable.ic_done),
        Triple("refresh", R.string.icon_refresh, R.drawable.ic_refresh),
        Triple("work", R.string.icon_work, R.drawable.ic_work),
        Triple("business", R.string.icon_business, R.drawable.ic_business),
        Triple("lock", R.string.icon_lock, R.drawable.ic_lock),
        Triple("lock_open", R.string.icon_lock_open, R.drawable.ic_lock_open),
        Triple("grid_on", R.string.icon_grid_on, R.drawable.ic_grid_on),
        Triple("bar_chart", R.string.icon_bar_chart, R.drawable.ic_bar_chart),
        Triple("visibility", R.string.icon_visibility, R.drawable.ic_visibility),
        Triple("visibility_off", R.string.icon_visibility_off, R.drawable.ic_visibility_off),
        Triple("favorite", R.string.icon_favorite, R.drawable.ic_favorite),
        Triple("star", R.string.icon_star, R.drawable.ic_star),
        Triple("bookmark", R.string.icon_bookmark, R.drawable.ic_bookmark),
        Triple("notifications", R.string.icon_notifications, R.drawable.ic_notifications),
        Triple("error", R.string.icon_error, R.drawable.ic_error),
        Triple("people", R.string.icon_people, R.drawable.ic_people),
        Triple("play_arrow", R.string.icon_play_arrow, R.drawable.ic_play_arrow),
        Triple("play_circle", R.string.icon_play_circle, R.drawable.ic_play_circle),
        Triple("pause", R.string.icon_pause, R.drawable.ic_pause),
        Triple("east", R.string.icon_east, R.drawable.ic_east),
        Triple("chat", R.string.icon_chat, R.drawable.ic_chat),
        Triple("account_circle", R.string.icon_account_circle, R.drawable.ic_account_circle),
        Triple("timelapse", R.string.icon_timelapse, R.drawable.ic_timelapse),
        Triple("calendar_today", R.string.icon_calendar_today, R.drawable.ic_calendar_today),
        Triple("schedule", R.string.icon_schedule, R.drawable.ic_schedule),
        Triple("paid", R.string.icon_paid, R.drawable.ic_paid),
        Triple("location_on", R.string.icon_location_on, R.drawable.ic_location_on),
        Triple("history", R.string.icon_history, R.drawable.ic_history),
        Triple("shopping_bag", R.string.icon_shopping_bag, R.drawable.ic_shopping_bag),
        Triple("home_work", R.string.icon_home_work, R.drawable.ic_home_work),
        Triple("bookmark2", R.string.icon_bookmark, R.drawable.ic_bookmark),
        Triple("trending_up", R.string.icon_trending_up, R.drawable.ic_trending_up),
        Triple("explore", R.string.icon_explore, R.drawable.ic_explore),
        Triple("compass_calibration", R.string.icon_compass_calibration, R.drawable.ic_compass_calibration),
        Triple("local_fire_department", R.string.icon_local_fire_department, R.drawable.ic_local_fire_department),
        Triple("local_dining", R.string.icon_local_dining, R.drawable.ic_local_dining),
        Triple("fitness_center", R.string.icon_fitness_center, R.drawable.ic_fitness_center),
        Triple("pet", R.string.icon_pet, R.drawable.ic_pet),
        Triple("pets", R.string.icon_pets, R.drawable.ic_pets),
        Triple("sports_soccer", R.string.icon_sports_soccer, R.drawable.ic_sports_soccer),
        Triple("travel_explore", R.string.icon_travel_explore, R.drawable.ic_travel_explore)
    )

    /**
     * sortedByDescending is stable, so icons with equal counts keep catalogue order; with no use
     * recorded yet this returns the first 50 of the 57 catalogue entries. A negative limit makes
     * take throw IllegalArgumentException.
     */
    fun getPopularIcons(context: Context, limit: Int = 50): List<IconData> {
        return getAllIcons(context)
            .sortedByDescending { it.useCount }
            .take(limit)
    }

    /**
     * Returns the raw id, name and drawable triples with no counts or categories and never touches
     * prefs, so it works before init.
     */
    fun getPopularIcons(): List<Triple<String, Int, Int>> {
        return popularIcons
    }

    fun getAllIcons(context: Context): List<IconData> {
        // Reads one preference per entry on every call. "bookmark2" shares bookmark's name and
        // drawable but keeps its own counter key.
        return popularIcons.map { icon ->
            IconData(
                id = icon.first,
                nameResId = icon.second,
                category = getCategory(icon.first),
                drawableRes = icon.third,
                useCount = getUseCount(icon.first)
            )
        }
    }

    /**
     * Only the last six labels have entries in categoryLabels; the all chip is handled by
     * getIconsByCategory's literal check, and the popular label matches no icon there.
     */
    fun getCategories(context: Context): List<String> {
        return listOf(
            context.getString(R.string.icon_picker_all),
            context.getString(R.string.icon_picker_popular),
            context.getString(R.string.icon_picker_navigation),
            context.getString(R.string.icon_picker_interface),
            context.getString(R.string.icon_picker_function),
            context.getString(R.string.icon_picker_media),
            context.getString(R.string.icon_picker_direction),
            context.getString(R.string.icon_picker_status)
        )
    }

    /**
     * Only "全部" or "All" return everything. Any other value must equal one of getCategory's fixed
     * labels, or its localized chip label from getCategories, to match.
     */
    fun getIconsByCategory(context: Context, category: String): List<IconData> {
        return if (category == "全部" || category == "All") {
            getAllIcons(context)
        } else {
            // Builds every icon first, then resolves each icon's label string through the context
            // once per icon. For example, an icon with category "状态" is kept when category is "状态"
            // itself or equals the string of R.string.icon_picker_status.
            getAllIcons(context).filter { it.category == category || categoryLabels[it.category]?.let(context::getString) == category }
        }
    }

    /** getCategory's fixed labels to the strings that the category chips show. */
    private val categoryLabels = mapOf(
        "导航" to R.string.icon_picker_navigation, "界面" to R.string.icon_picker_interface, "功能" to R.string.icon_picker_function,
        "媒体" to R.string.icon_picker_media, "方向" to R.string.icon_picker_direction, "状态" to R.string.icon_picker_status
    )

    /**
     * The first branch that matches wins, so order matters: "home_work" contains both "home" and
     * "work" and becomes "导航", "lock_open" becomes "状态", and ids matching nothing, such as "user",
     * "person" or "calendar_today", fall to "界面".
     */
    private fun getCategory(iconId: String): String {
        return when {
            iconId.contains("home") || iconId.contains("menu") || iconId.contains("navigation") || 
            iconId.contains("explore") || iconId.contains("compass") || iconId.contains("travel") -> "导航"
            iconId.contains("settings") || iconId.contains("grid") || iconId.contains("view") || 
            iconId.contains("visibility") -> "界面"
            iconId.contains("add") || iconId.contains("remove") || iconId.contains("close") || 
            iconId.contains("check") || iconId.contains("done") || iconId.contains("delete") || 
            iconId.contains("refresh") || iconId.contains("work") || iconId.contains("business") -> "功能"
            iconId.contains("camera") || iconId.contains("image") || iconId.contains("video") || 
            iconId.contains("music") || iconId.contains("play") || iconId.contains("pause") -> "媒体"
            iconId.contains("arrow") || iconId.contains("direction") || iconId.contains("move") || 
            iconId.contains("east") -> "方向"
            iconId.contains("favorite") || iconId.contains("star") || iconId.contains("alert") || 
            iconId.contains("info") || iconId.contains("error") || iconId.contains("bookmark") || 
            iconId.contains("notifications") || iconId.contains("lock") || iconId.contains("people") -> "状态"
            else -> "界面"
        }
    }

    /**
     * Ids never incremented, including ids outside the catalogue, read as 0.
     */
    fun getUseCount(iconId: String): Int {
        return prefs.getInt("$KEY_USE_COUNT.$iconId", 0)
    }

    fun incrementUseCount(iconId: String) {
        val count = getUseCount(iconId)
        // apply updates the in-memory value at once and writes to disk later, so a getUseCount
        // right after sees the new value, for example 3 then 4.
        prefs.edit().putInt("$KEY_USE_COUNT.$iconId", count + 1).apply()
    }

    fun init(context: Context) {
        // Calling it again just replaces prefs with a handle to the same private preferences file.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
