/*
 * Builds, merges and repairs the app configuration JSON string with org.json. buildFullConfig
 * writes a fresh object from form input. buildMergedConfig lays edits over an existing JSON string
 * and falls back to defaultConfigJson when that string is blank or any exception is thrown.
 * sanitizeConfig fixes fields in place and returns null if no key is left. All three use
 * entryFileOrDefault for the local entry, shouldRegeneratePackageName to decide on packageName,
 * and isValidVersionName. Local mode adds sourceType, localEntryFile and localIsSingleHtmlMode,
 * and the merge and sanitize paths remove those keys when local mode is off.
 */
package top.evvivan.toapp.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * 纯逻辑工具类：构建和清理应用配置 JSON。
 */
object ConfigJsonBuilder {

    /**
     * When one of these placeholder packages is stored and a non-blank app name is given,
     * shouldRegeneratePackageName asks for a new package.
     */
    private val GENERIC_DEFAULT_PACKAGES = setOf(
        "top.evvivan.toapp.app",
        "top.evvivan.toapp.myapp"
    )

    private const val DEFAULT_PREFIX = "top.evvivan.toapp"

    // ================================================================
    // 公开 API
    // ================================================================

    /**
     * 构建完整的应用配置 JSON（用于创建新应用）。
     *
     * @param appName         应用名称
     * @param url             主 URL（第一条链接为空时使用）
     * @param links           链接列表（每项包含 url、title、icon、desktopMode）
     * @param packageName     应用包名（为空时不写入）
     * @param versionName     版本号（为空时不写入）
     * @param logoUri         Logo 资源 URI
     * @param darkMode        是否启用暗黑模式
     * @param nonFullScreen   是否非全屏模式
     * @param disablePullToRefresh 是否禁用下拉刷新
     * @param isLocalMode     是否为本地 HTML 模式
     * @param entryFile       本地模式入口文件名（如 "index.html"）
     * @param isSingleHtmlMode 单页面/多页面模式（本地模式专用）
     * @param edgeToEdge      是否启用边到边显示
     * @return 合法的 JSON 字符串
     */
    fun buildFullConfig(
        appName: String,
        url: String,
        links: List<LinkItemInput>,
        packageName: String,
        versionName: String,
        logoUri: String?,
        darkMode: Boolean,
        nonFullScreen: Boolean,
        disablePullToRefresh: Boolean,
        isLocalMode: Boolean = false,
        entryFile: String? = null,
        isSingleHtmlMode: Boolean = false,
        edgeToEdge: Boolean = true
    ): String {
        val json = JSONObject()
        json.put("appName", appName)

        val resolvedUrl = links.firstOrNull()?.url ?: url
        // 本地模式下 url 为空时使用入口文件
        val finalUrl = when {
            isLocalMode && resolvedUrl.isBlank() -> entryFileOrDefault(entryFile)
            resolvedUrl.isBlank() -> url  // 保留调用方传来的 url
            else -> resolvedUrl
        }
        json.put("url", finalUrl)

        // Local-only keys; the entry file is resolved again rather than taken from finalUrl, so it
        // is set even when a link url is present.
        if (isLocalMode) {
            json.put("sourceType", "local")
            json.put("localEntryFile", entryFileOrDefault(entryFile))
            json.put("localIsSingleHtmlMode", isSingleHtmlMode)
        }

        // Blank package, version or logo values are left out rather than written as empty strings.
        if (packageName.isNotBlank()) json.put("packageName", packageName)
        if (versionName.isNotBlank()) json.put("versionName", versionName)
        if (!logoUri.isNullOrBlank()) json.put("logoUri", logoUri)

        json.put("darkMode", darkMode)
        json.put("nonFullScreen", nonFullScreen)
        json.put("disablePullToRefresh", disablePullToRefresh)
        json.put("edgeToEdge", edgeToEdge)

        val linksArray = JSONArray()
        // Titles come from position: index 0 with appName "Foo" gives "Foo", index 2 gives "页面3".
        // A link with an icon stores an empty title. Links with a blank url are skipped but still
        // use up their index.
        links.forEachIndexed { index, input ->
            val title = if (index == 0 && appName.isNotBlank()) appName else "页面${index + 1}"
            // 设置了图标的链接不保存标题
            val linkTitle = if (input.icon.isBlank()) input.title.ifBlank { title } else ""
            val iconVal = if (input.icon.isNotBlank()) input.icon else ""
            if (input.url.isNotBlank()) {
                linksArray.put(JSONObject()
                    .put("url", input.url)
                    .put("title", linkTitle)
                    .put("icon", iconVal)
                    .put("desktopMode", input.desktopMode))
            }
        }
        // If every input link was dropped, one home link built from finalUrl is added so links is
        // not empty while a url exists.
        if (linksArray.length() == 0 && finalUrl.isNotBlank()) {
            linksArray.put(JSONObject()
                .put("url", finalUrl)
                .put("title", appName.ifBlank { "主页" })
                .put("icon", "home")
                .put("desktopMode", false))
        }
        json.put("links", linksArray)

        return json.toString()
    }

    /**
     * 合并已有配置与编辑变更（用于编辑现有应用）。
     * 保留已有配置中无法从 UI 直接修改的字段（如 darkMode 等）。
     *
     * @param name           新应用名称
     * @param url            新 URL
     * @param existingConfig 已有的原始配置 JSON（可空）
     * @param logoUri        Logo URI（可空）
     * @param isLocalMode    是否为本地模式
     * @param entryFile      本地模式入口文件
     * @param isSingleHtmlMode 是否为单页面模式（本地模式专用）
     */
    fun buildMergedConfig(
        name: String,
        url: String,
        existingConfig: String?,
        logoUri: String? = null,
        isLocalMode: Boolean = false,
        entryFile: String? = null,
        isSingleHtmlMode: Boolean = false
    ): String {
        // No stored config to merge, so defaults are built; fields such as darkMode only exist in
        // a stored config.
        if (existingConfig.isNullOrBlank()) {
            return defaultConfigJson(name, url, logoUri, isLocalMode, entryFile)
        }

        return try {
            val json = JSONObject(existingConfig)
            // Read before appName is overwritten so the package check can compare the stored
            // package with the one generated from the old name.
            val oldName = json.optString("appName", "").trim()

            json.put("appName", name)
            json.put("url", url)
            // A blank logoUri keeps whatever logo the stored config already has.
            if (!logoUri.isNullOrBlank()) {
                json.put("logoUri", logoUri)
            }

            val defaultEntry = entryFileOrDefault(entryFile)
            if (isLocalMode) {
                json.put("sourceType", "local")
                json.put("localEntryFile", entryFile?.ifBlank { null } ?: defaultEntry)
                json.put("localIsSingleHtmlMode", isSingleHtmlMode)
            } else {
                // Switching to remote mode drops every local-mode key so a stale entry file is not
                // carried over.
                json.remove("sourceType")
                json.remove("localEntryFile")
                json.remove("localIsSingleHtmlMode")
            }

            // 包名：旧包名为空、无效或为通用默认包名时重新生成
            val rawPackage = json.optString("packageName", "").trim()
            // The package name is replaced only when it is blank, invalid, or a generic default or
            // the one generated from the old name while a name is given. Otherwise it is kept.
            if (shouldRegeneratePackageName(rawPackage, name, oldName)) {
                json.put("packageName", PackageNameUtils.generatePackageName(name))
            }

            // 版本号校验
            val rawVersion = json.optString("versionName", "").trim()
            if (rawVersion.isNotBlank() && !isValidVersionName(rawVersion)) {
                json.put("versionName", "1.0")
            }

            // 同步 links 第一条
            val linksArray = json.optJSONArray("links")
            if (linksArray != null && linksArray.length() > 0) {
                // The first link and top-level url are kept in step; in local mode both become the
                // entry file whatever url was passed.
                val first = linksArray.optJSONObject(0) ?: JSONObject()
                val effectiveUrl = if (isLocalMode) defaultEntry else url
                first.put("url", effectiveUrl)
                json.put("url", effectiveUrl)
                // When slot 0 held a non-object, the new object is written over it at index 0.
                if (linksArray.optJSONObject(0) == null) {
                    linksArray.put(0, first)
                }
                // 外部链接规范化：本地模式下去除尾部斜线
                if (isLocalMode) {
                    for (i in 1 until linksArray.length()) {
                        val link = linksArray.optJSONObject(i) ?: continue
                        val linkUrl = link.optString("url", "")
                        if (linkUrl.isNotBlank()) {
                            link.put("url", linkUrl.trimEnd('/'))
                        }
                    }
                }
            } else {
                // With no links array or an empty one, a single home link is created; in local
                // mode the top-level url also points at the entry file.
                val newLinks = JSONArray()
                newLinks.put(defaultLinkItem(
                    if (isLocalMode) defaultEntry else url,
                    name, entryFile
                ))
                json.put("links", newLinks)
                if (isLocalMode) json.put("url", defaultEntry)
            }

            json.toString()
        } catch (e: Exception) {
            // Any parse or put failure discards the whole stored config, not only the bad field.
            defaultConfigJson(name, url, logoUri, isLocalMode, entryFile)
        }
    }

    /**
     * 清洗和修复配置 JSON：确保 appName、url、packageName、版本号、localEntryFile 等字段合法。
     *
     * @param appName    新应用名
     * @param targetUrl  目标 URL
     * @param configJson 原始配置 JSON
     * @param isLocalMode 是否为本地模式
     * @param entryFile  入口文件名（本地模式用）
     * @return 修复后的 JSON 字符串，结果为空对象时返回 null
     */
    fun sanitizeConfig(
        appName: String,
        targetUrl: String,
        configJson: String?,
        isLocalMode: Boolean = false,
        entryFile: String? = null
    ): String? {
        // Unparseable input is treated as an empty object, so only the fields below are rebuilt.
        val json = try {
            if (configJson.isNullOrBlank()) JSONObject() else JSONObject(configJson)
        } catch (e: Exception) {
            JSONObject()
        }

        val oldName = json.optString("appName", "").trim()
        // Blank arguments leave stored appName and url untouched instead of clearing them.
        if (appName.isNotBlank()) {
            json.put("appName", appName)
        }
        if (targetUrl.isNotBlank()) {
            json.put("url", targetUrl)
        }

        // 本地模式字段处理
        if (isLocalMode) {
            json.put("sourceType", "local")
            // 入口文件校验，防止路径穿越
            val safeEntryFile = entryFile?.ifBlank { null }
                ?: json.optString("localEntryFile", "").ifBlank { null }
                ?: "index.html"
            // Entry priority is the argument, then the stored value, then "index.html". A value
            // containing ".." or starting with a slash or backslash is replaced: "../a.html"
            // becomes "index.html", "sub/a.html" is kept.
            val validEntryFile = if (safeEntryFile.contains("..") || safeEntryFile.startsWith("/") || safeEntryFile.startsWith("\\")) {
                "index.html"
            } else {
                safeEntryFile
            }
            json.put("localEntryFile", validEntryFile)
        } else {
            json.remove("sourceType")
            json.remove("localEntryFile")
            json.remove("localIsSingleHtmlMode")
        }

        // 包名处理
        val rawPackage = json.optString("packageName", "").trim()
        var finalPackage = rawPackage
        val oldAppName = oldName.trim()
        // oldName is compared in trimmed form, matching how the stored package is read.
        if (shouldRegeneratePackageName(rawPackage, appName, oldAppName)) {
            finalPackage = PackageNameUtils.generatePackageName(appName)
        }
        // A package is written only when non-blank, so an empty result never adds the key.
        if (finalPackage.isNotBlank()) {
            json.put("packageName", finalPackage)
        }

        // 版本号处理
        val rawVersion = json.optString("versionName", "").trim()
        if (rawVersion.isNotBlank() && !isValidVersionName(rawVersion)) {
            json.put("versionName", "1.0")
        }

        // null is returned only when no key remains, which lets callers tell an empty config from
        // a populated one.
        return if (json.length() == 0) null else json.toString()
    }

    // ================================================================
    // 辅助函数
    // ================================================================

    /** A missing or blank entry file falls back to index.html. */
    private fun entryFileOrDefault(entryFile: String?): String = entryFile?.ifBlank { null } ?: "index.html"

    /**
     * The fallback config always generates a package from the name, sets edgeToEdge true and holds
     * a single home link; other flags are left unset.
     */
    private fun defaultConfigJson(
        name: String,
        url: String,
        logoUri: String?,
        isLocalMode: Boolean = false,
        entryFile: String? = null
    ): String {
        val json = JSONObject()
        json.put("appName", name)
        json.put("url", url)
        if (!logoUri.isNullOrBlank()) json.put("logoUri", logoUri)
        json.put("packageName", PackageNameUtils.generatePackageName(name))
        json.put("edgeToEdge", true)
        if (isLocalMode) {
            json.put("sourceType", "local")
            json.put("localEntryFile", entryFileOrDefault(entryFile))
        }
        json.put("links", JSONArray().put(defaultLinkItem(url, name, entryFile)))
        return json.toString()
    }

    /**
     * The link carries no desktopMode key, and a blank url is replaced by the entry file name.
     */
    private fun defaultLinkItem(url: String, name: String, entryFile: String? = null): JSONObject {
        val defaultEntry = entryFileOrDefault(entryFile)
        val linkUrl = url.ifBlank { defaultEntry }
        return JSONObject()
            .put("url", linkUrl)
            .put("title", name.ifBlank { "主页" })
            .put("icon", "home")
    }

    fun isValidVersionName(value: String) =
        Regex("^\\d+(\\.\\d+){0,2}$").matches(value)

    /**
     * The checks run in order: a blank or invalid package is always replaced, even when appName is
     * blank; a valid package is then kept when appName is blank.
     */
    fun shouldRegeneratePackageName(rawPackage: String, appName: String, oldAppName: String): Boolean {
        if (rawPackage.isBlank()) return true
        if (!PackageNameUtils.isValidPackageName(rawPackage)) return true
        if (appName.isBlank()) return false
        // A package still generated from the previous name follows the new one; one set by hand stays.
        return rawPackage in GENERIC_DEFAULT_PACKAGES || rawPackage == PackageNameUtils.generatePackageName(oldAppName)
    }

    // ================================================================
    // 数据结构
    // ================================================================

    /**
     * 外部链接输入项。
     */
    data class LinkItemInput(
        val url: String,
        val title: String,
        val icon: String,
        val desktopMode: Boolean = false
    )
}
