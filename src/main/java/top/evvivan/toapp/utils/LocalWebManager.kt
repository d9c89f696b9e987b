/*
 * Imports local web content for a project into its own directory under the app's private files, at
 * filesDir/local_web/<projectId>. A single HTML file is written there as index.html. A ZIP is
 * checked by validateZip in one pass and unpacked by doExtractZip in a second pass.
 * extractToProject reads the ZIP from a content URI, and extractToProjectFromFile reads a copy
 * made earlier by copyUriToCache. Both extract paths first wipe the target directory through
 * prepareTargetDir. The import, copy, validate and cleanup methods catch exceptions and report
 * failure as false, null or an INVALID_PATH result instead of throwing.
 */
package top.evvivan.toapp.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * 本地网页项目管理器
 * 负责单个 HTML 导入、ZIP 解压、目录管理
 */
object LocalWebManager {

    /** ZIP 安全限制 */
    private const val MAX_FILE_COUNT = 500

    /** ZIP 入口搜索常量 */
    private const val MAX_ENTRY_DEPTH = 2
    /**
     * Matched case-insensitively against the last path segment of each entry, so a file named
     * INDEX.HTML also counts as an entry file.
     */
    private val ENTRY_NAMES = listOf("index.html", "index.htm")

    /** ZIP 禁止的文件扩展名 */
    private val BLOCKED_EXTENSIONS = setOf("exe", "dll", "so", "apk", "bin", "sh", "bat", "cmd", "ps1")

    /**
     * 校验 ZIP 文件结果枚举
     */
    enum class ValidateResult { OK, NO_ENTRY, TOO_MANY_FILES, INVALID_PATH }

    /**
     * 校验 ZIP 文件结果
     * fileNames 文件列表
     * totalSize 累计解压后总大小（字节）
     */
    data class ValidateInfo(
        val result: ValidateResult,
        val fileCount: Int = 0,
        val entryFile: String? = null,
        val fileNames: List<String> = emptyList(),
        val totalSize: Long = 0L,
        val errorMessage: String? = null
    )

    /**
     * 从项目ID获取本地网页目录
     */
    fun getProjectDir(context: Context, projectId: Long): File =
        File(context.filesDir, "local_web/$projectId")

    /**
     * 检查项目是否是本地网页项目
     * configJson 包含 "sourceType":"local"
     */
    fun isLocalWebProject(configJson: String?): Boolean {
        /**
         * Null, empty or whitespace-only configs return false without reaching the JSON parser.
         */
        if (configJson.isNullOrBlank()) return false
        return try {
            // A missing key yields the empty default, so {"sourceType":"local"} gives true, while
            // {} or malformed JSON (caught below) gives false.
            JSONObject(configJson).optString("sourceType", "") == "local"
        } catch (_: Exception) { false }
    }

    /**
     * 检查本地网页目录是否存在有效文件
     */
    fun isLocalWebDirValid(context: Context, projectId: Long): Boolean {
        val dir = getProjectDir(context, projectId)
        // listFiles returns null when the path cannot be listed; comparing with true turns that
        // null into false instead of throwing.
        return dir.exists() && dir.isDirectory && dir.listFiles()?.isNotEmpty() == true
    }

    /**
     * 将 URI 指向的文件复制到缓存目录
     */
    fun copyUriToCache(context: Context, uri: Uri, projectId: Long): String? {
        AppLogger.i(context, "LocalWebManager", "复制URI到缓存: projectId=$projectId")
        try {
            val cacheDir = File(context.cacheDir, "local_web_cache")
            if (!cacheDir.exists()) cacheDir.mkdirs()

            // Positive ids give a stable name such as web_7.zip, so a later copy for id 7
            // overwrites the earlier one. Ids of zero or below fall back to the current time in
            // milliseconds.
            val cacheFile = File(cacheDir, "web_${(if (projectId > 0) projectId else System.currentTimeMillis())}.zip")
            // If the resolver returns no stream, the elvis branch deletes any leftover file with
            // this name, so the size check below fails and null is returned.
            context.contentResolver.openInputStream(uri)?.use { input ->
                cacheFile.outputStream().use { output -> input.copyTo(output) }
            } ?: cacheFile.delete()

            // A zero-length copy is treated as a failure, the same as a stream that could not be
            // opened.
            if (cacheFile.exists() && cacheFile.length() > 0) {
                AppLogger.i(context, "LocalWebManager", "URI复制成功: ${cacheFile.absolutePath}, 大小=${cacheFile.length()}")
                return cacheFile.absolutePath
            }
            AppLogger.w(context, "LocalWebManager", "URI复制失败: 文件为空")
            return null
        } catch (e: Exception) {
            AppLogger.e(context, "LocalWebManager", "URI复制异常: ${e.message}", e)
            return null
        }
    }

    /**
     * 准备项目目标目录：已存在则先删除，再创建
     * 供 extractToProject / extractToProjectFromFile 使用
     */
    private fun prepareTargetDir(context: Context, projectId: Long): File {
        val targetDir = getProjectDir(context, projectId)
        // Removing the old tree first keeps files from an earlier import from surviving next to
        // the new content.
        if (targetDir.exists()) targetDir.deleteRecursively()
        targetDir.mkdirs()
        return targetDir
    }

    /**
     * 导入单个 HTML 文件
     * 用于单HTML场景（无需ZIP）
     */
    fun importSingleHtml(context: Context, projectId: Long, uri: Uri): Boolean {
        AppLogger.i(context, "LocalWebManager", "开始导入单个HTML: projectId=$projectId")

        try {
            // Builds the same path as getProjectDir and then clears it the same way
            // prepareTargetDir does, so an HTML import replaces any earlier ZIP content.
            val targetDir = File(context.filesDir, "local_web/$projectId")
            if (targetDir.exists()) targetDir.deleteRecursively()
            targetDir.mkdirs()

            val targetFile = File(targetDir, "index.html")

            // The returns inside this block leave importSingleHtml itself, because use is inline.
            // Reaching the line after the block therefore means openInputStream gave null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val fileSize = FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }

                // fileSize is the byte count reported by copyTo. Success still depends on the
                // written file being non-empty.
                if (targetFile.exists() && targetFile.length() > 0) {
                    AppLogger.i(context, "LocalWebManager", "HTML导入成功: projectId=$projectId, 大小=$fileSize")
                    return true
                } else {
                    AppLogger.w(context, "LocalWebManager", "HTML导入失败: 文件为空 projectId=$projectId")
                    return false
                }
            }

            AppLogger.w(context, "LocalWebManager", "HTML导入失败: 无法读取文件 projectId=$projectId")
            return false
        } catch (e: Exception) {
            AppLogger.e(context, "LocalWebManager", "HTML导入异常: projectId=$projectId, ${e.message}", e)
            return false
        }
    }

    /**
     * 从缓存文件路径解压 ZIP 到项目目录
     */
    fun extractToProjectFromFile(context: Context, projectId: Long, filePath: String): Boolean {
        AppLogger.i(context, "LocalWebManager", "从文件解压到项目: projectId=$projectId, path=$filePath")
        try {
            // The project directory is cleared before the cache file's existence is checked.
            val targetDir = prepareTargetDir(context, projectId)
            val zipFile = File(filePath)
            if (!zipFile.exists()) {
                AppLogger.w(context, "LocalWebManager", "缓存文件不存在: $filePath")
                return false
            }
            zipFile.inputStream().use { input ->
                doExtractZip(input, targetDir, context)
            }
            AppLogger.i(context, "LocalWebManager", "从文件解压成功: projectId=$projectId")
            return true
        } catch (e: Exception) {
            AppLogger.e(context, "LocalWebManager", "从文件解压失败: projectId=$projectId, ${e.message}", e)
            return false
        }
    }

    /**
     * 解压 ZIP 到项目目录
     */
    fun extractToProject(context: Context, projectId: Long, uri: Uri): Boolean {
        AppLogger.i(context, "LocalWebManager", "开始解压ZIP到项目: projectId=$projectId")

        try {
            val targetDir = prepareTargetDir(context, projectId)
            // The ?: run branch runs only when openInputStream returns null. Any failure while
            // unzipping is thrown and handled by the catch below.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                doExtractZip(inputStream, targetDir, context)
            } ?: run {
                AppLogger.w(context, "LocalWebManager", "无法打开URI: $uri")
                return false
            }

            AppLogger.i(context, "LocalWebManager", "ZIP解压成功: projectId=$projectId")
            return true
        } catch (e: Exception) {
            AppLogger.e(context, "LocalWebManager", "ZIP解压失败: projectId=$projectId, ${e.message}", e)
            return false
        }
    }

    /**
     * 校验 ZIP 文件：快速检测是否存在入口文件，统计文件数，拦截路径遍历
     */
    fun validateZip(context: Context, uri: Uri): ValidateInfo {
        AppLogger.i(context, "LocalWebManager", "开始校验ZIP: $uri")
        try {
            var entryFile: String? = null
            var altEntry: String? = null
            var fileCount = 0
            var totalSize = 0L
            val fileNames = mutableListOf<String>()

            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                ZipInputStream(inputStream).use { zis ->
                    var entry = zis.nextEntry
                    // Entries are read one by one from the stream, so the check never loads the
                    // whole archive into memory.
                    while (entry != null) {
                        val name = entry.name

                        // 路径遍历拦截
                        if (name.contains("..") || name.startsWith("/")) {
                            AppLogger.w(context, "LocalWebManager", "ZIP校验失败: 非法路径 $name")
                            return ValidateInfo(ValidateResult.INVALID_PATH, errorMessage = "Invalid path: $name")
                        }

                        // Directory entries are not counted toward fileCount or listed in
                        // fileNames.
                        if (entry.isDirectory) {
                            zis.closeEntry()
                            entry = zis.nextEntry
                            continue
                        }

                        // ext 兜底：跳过可执行文件
                        val ext = name.substringAfterLast('.', "").lowercase()
                        // Blocked files are skipped silently. They do not fail validation and do
                        // not count toward the file limit.
                        if (ext in BLOCKED_EXTENSIONS) {
                            zis.closeEntry()
                            entry = zis.nextEntry
                            continue
                        }

                        fileNames.add(name)
                        // 累计解压后大小
                        if (entry.size > 0) totalSize += entry.size
                        fileCount++

                        if (fileCount > MAX_FILE_COUNT) {
                            AppLogger.w(context, "LocalWebManager", "ZIP校验失败: 文件过多 $fileCount > $MAX_FILE_COUNT")
                            return ValidateInfo(ValidateResult.TOO_MANY_FILES)
                        }

                        // 入口文件判定 + 标记辅助项
                        val baseName = name.substringAfterLast('/').ifEmpty { name }
                        if (baseName.lowercase() in ENTRY_NAMES) {
                            // Depth is the number of slashes: "index.html" has depth 0,
                            // "site/index.html" has depth 1, and "a/b/c/index.htm" has depth 3, so
                            // the last is ignored.
                            val depth = name.count { it == '/' }
                            if (depth == 0) {
                                entryFile = name
                            } else if (depth <= MAX_ENTRY_DEPTH && entryFile == null) {
                                // A nested candidate is kept only while no root entry has been
                                // found. A later nested match replaces an earlier one.
                                altEntry = name
                            }
                        }

                        zis.closeEntry()
                        entry = zis.nextEntry
                    }
                }
            } ?: run {
                AppLogger.w(context, "LocalWebManager", "ZIP校验失败: 无法打开文件")
                return ValidateInfo(ValidateResult.INVALID_PATH, errorMessage = "Cannot open file")
            }

            // A root-level index always wins over a nested one, even when the nested entry
            // appeared first in the archive.
            if (entryFile == null) entryFile = altEntry

            if (entryFile == null) {
                AppLogger.w(context, "LocalWebManager", "ZIP校验失败: 未找到index.html, 文件数=$fileCount")
                // Only the result and fileCount are filled in here; fileNames and totalSize keep
                // their empty defaults.
                return ValidateInfo(ValidateResult.NO_ENTRY, fileCount)
            }

            AppLogger.i(context, "LocalWebManager", "ZIP校验成功: entry=$entryFile, 文件数=$fileCount, 大小=$totalSize")
            return ValidateInfo(ValidateResult.OK, fileCount, entryFile, fileNames, totalSize)

        } catch (e: Exception) {
            AppLogger.e(context, "LocalWebManager", "ZIP校验异常: ${e.message}", e)
            // Read and parse errors are reported as INVALID_PATH, with the exception message
            // carried in errorMessage.
            return ValidateInfo(ValidateResult.INVALID_PATH, errorMessage = e.message)
        }
    }

    /**
     * 清理过期缓存文件（超过 24 小时）
     */
    fun cleanupOldCacheFiles(context: Context) {
        try {
            val cacheDir = File(context.cacheDir, "local_web_cache")
            if (!cacheDir.exists()) return
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an Int before it is widened for
            // the Long subtraction.
            val threshold = System.currentTimeMillis() - 24 * 60 * 60 * 1000
            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < threshold) file.delete()
            }
            AppLogger.i(context, "LocalWebManager", "缓存清理完成")
        } catch (e: Exception) {
            AppLogger.w(context, "LocalWebManager", "缓存清理失败: ${e.message}")
        }
    }

    /**
     * 实际解压逻辑（内部使用）
     * 统一路径穿越拦截 + 可执行文件扩展名兜底
     */
    private fun doExtractZip(inputStream: java.io.InputStream, targetDir: File, context: Context) {
        ZipInputStream(inputStream).use { zipInputStream ->
            var entry: ZipEntry? = zipInputStream.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val name = entry.name
                    // Uses the same name rules as validateZip, but an unsafe entry is skipped here
                    // instead of aborting the whole extraction.
                    if (name.contains("..") || name.startsWith("/")) {
                        zipInputStream.closeEntry()
                        entry = zipInputStream.nextEntry
                        continue
                    }
                    val ext = name.substringAfterLast('.', "").lowercase()
                    if (ext in BLOCKED_EXTENSIONS) {
                        zipInputStream.closeEntry()
                        entry = zipInputStream.nextEntry
                        continue
                    }
                    val outFile = File(targetDir, entry.name)
                    // Parent directories are created for every file, because an archive may list a
                    // file before, or without, its directory entry.
                    outFile.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry, and then closeEntry
                    // moves the stream to the next one.
                    FileOutputStream(outFile).use { output ->
                        zipInputStream.copyTo(output)
                    }
                } else if (!entry.name.contains("..") && !entry.name.startsWith("/")) {
                    File(targetDir, entry.name).mkdirs()
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        }
    }

    /**
     * 删除项目目录
     */
    fun deleteProjectDir(context: Context, projectId: Long): Boolean {
        AppLogger.i(context, "LocalWebManager", "删除项目目录: projectId=$projectId")

        // Built the same way as getProjectDir. A directory that does not exist counts as already
        // deleted, so the method returns true.
        val targetDir = File(context.filesDir, "local_web/$projectId")
        return if (targetDir.exists()) {
            targetDir.deleteRecursively()
        } else true
    }
}
