/*
 * Builds an APK from a bundled template for the settings screen and records the result in the
 * project database. generateApk, a suspend extension on the fragment, copies the template asset
 * into the cache, works out the local web source when local mode is on, calls
 * ApkGenerator.generate, and inserts or updates the AppProject row only when the build succeeds.
 * It reads and writes the screen's MutableState holders directly and switches to Dispatchers.Main
 * for every UI step. finishGeneration and notifyGenerationError both clear isGeneratingState, and
 * each notify helper does the same after its toast.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.data.db.entity.ProjectStatus
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.LocalWebManager
import top.evvivan.toapp.utils.PackageNameUtils

/**
 * It never changes dispatcher for its own work, so the asset copy, extraction and database calls
 * run on whatever dispatcher the caller's coroutine uses. State values are read from the holders
 * as each step runs, not copied at the start.
 */
internal suspend fun OtherSettingsFragment.generateApk(
    context: Context,
    configJson: String,
    linkItems: SnapshotStateList<OtherSettingsFragment.LinkItemState>,
    projectDao: AppProjectDao,
    initialConfig: OtherSettingsFragment.ConfigModel,
    isGeneratingState: MutableState<Boolean>,
    appNameState: MutableState<String>,
    logoUriState: MutableState<String?>,
    isLocalModeState: MutableState<Boolean>,
    currentProjectIdState: MutableState<Long>,
    localIsSingleHtmlModeState: MutableState<Boolean>,
    localHtmlUriState: MutableState<String>,
    localZipUriState: MutableState<String>,
    localZipCachePathState: MutableState<String?>,
    fallbackUrlState: MutableState<String>,
    localEntryFileState: MutableState<String?>,
    packageNameState: MutableState<String>,
    versionNameState: MutableState<String>,
    darkModeState: MutableState<Boolean>,
    nonFullScreenState: MutableState<Boolean>,
    disablePullToRefreshState: MutableState<Boolean>,
    edgeToEdgeState: MutableState<Boolean>,
    entrySource: String,
    onSaveAndBack: ((Boolean, String?, String?, Boolean) -> Unit)?,
    lastApkPathState: MutableState<String?>,
    projectApkPathState: MutableState<String?>
) {
    // Any exception an inner step does not handle lands in the outer catch, which logs it and
    // shows the error dialog.
    try {
        // The copy goes to the same cache file on every run, and FileOutputStream truncates it, so
        // an earlier copy is overwritten.
        val templateApk = File(context.cacheDir, "template.apk")
        try {
            // use closes both streams even when copyTo throws; any failure to open the asset or
            // write the copy takes the missing-template path.
            context.assets.open("template.apk").use { input ->
                FileOutputStream(templateApk).use { output -> input.copyTo(output) }
            }
        } catch (e: Exception) {
            // Every early return must clear isGeneratingState on the main thread. Each helper
            // shows its toast and resets the flag.
            withContext(Dispatchers.Main) { context.showMissingTemplateError(isGeneratingState) }
            // Returning here skips the build, the database and finishGeneration.
            return
        }

        // The millisecond suffix keeps repeated builds of one app name apart, giving a name such
        // as ToApp_Gen_Demo_<millis>.apk in the app's external files directory.
        val outputApk = File(
            context.getExternalFilesDir(null),
            "ToApp_Gen_${appNameState.value}_${System.currentTimeMillis()}.apk"
        )
        // With no logo URI, a null bitmap is passed to the generator.
        val logoBitmap = logoUriState.value?.let { loadBitmapFromUri(context, it) }

        // localProjectSource is the directory packaged into the APK, or null in URL mode.
        val localProjectSource = if (isLocalModeState.value) {
            val projectDir = LocalWebManager.getProjectDir(context, currentProjectIdState.value)
            // listFiles returns null when the path cannot be listed, which counts as empty here,
            // so an empty or unreadable directory leads to a fresh import.
            val hasLocalFiles = projectDir.exists() && projectDir.isDirectory && (projectDir.listFiles()?.isNotEmpty() == true)
            // Single-HTML mode counts only when an HTML URI is set; otherwise the ZIP branches
            // decide.
            val isSingleHtml = localIsSingleHtmlModeState.value && localHtmlUriState.value.isNotBlank()

            // Already extracted project files take precedence over re-importing the source
            when {
                hasLocalFiles -> projectDir
                isSingleHtml -> {
                    // A parse failure becomes null through runCatching and ends the build with an
                    // invalid-URI message.
                    val uri = runCatching { Uri.parse(localHtmlUriState.value) }.getOrNull()
                    if (uri == null) {
                        withContext(Dispatchers.Main) { showInvalidLocalWebUri(context, isGeneratingState) }
                        return
                    }
                    // The import writes into the project directory, which is then returned as the
                    // source.
                    if (!LocalWebManager.importSingleHtml(context, currentProjectIdState.value, uri)) {
                        withContext(Dispatchers.Main) { showLocalWebHtmlExtractFailed(context, isGeneratingState) }
                        return
                    }
                    LocalWebManager.getProjectDir(context, currentProjectIdState.value)
                }
                // Reached only with no extracted files and no usable single HTML, so a blank ZIP
                // URI leaves nothing to package.
                localZipUriState.value.isBlank() -> {
                    withContext(Dispatchers.Main) { showLocalWebNotFound(context, isGeneratingState) }
                    return
                }
                else -> {
                    // A cached ZIP copy that still exists on disk is used before the URI is read
                    // again.
                    val extractOk = if (localZipCachePathState.value != null && File(localZipCachePathState.value!!).exists()) {
                        LocalWebManager.extractToProjectFromFile(context, currentProjectIdState.value, localZipCachePathState.value!!)
                    } else {
                        // A parse failure yields null, and the && short-circuits so
                        // extractToProject is not called with it.
                        val zipUri = try {
                            Uri.parse(localZipUriState.value)
                        } catch (e: Exception) {
                            null
                        }
                        zipUri != null && LocalWebManager.extractToProject(context, currentProjectIdState.value, zipUri)
                    }
                    if (!extractOk) {
                        withContext(Dispatchers.Main) { showLocalWebExtractFailed(context, isGeneratingState) }
                        return
                    }
                    LocalWebManager.getProjectDir(context, currentProjectIdState.value)
                }
            }
        } else null

        // localProjectSource is null outside local mode; an exception thrown here goes to the
        // outer catch.
        val success = ApkGenerator.generate(
            context,
            templateApk,
            outputApk,
            appNameState.value,
            fallbackUrlState.value,
            logoBitmap,
            configJson,
            localProjectSource,
            localEntryFileState.value
        )

        // The database is touched only after a successful build. A failed build still reaches
        // finishGeneration, which then clears the flag and says that the build failed.
        if (success) {
            // The stored config is rebuilt from current state rather than reusing configJson, so
            // the saved row matches the fields the screen holds now.
            val projectConfigJson = buildConfigJson(
                appNameState.value,
                fallbackUrlState.value,
                linkItems,
                packageNameState.value,
                versionNameState.value,
                logoUriState.value,
                darkModeState.value,
                nonFullScreenState.value,
                disablePullToRefreshState.value,
                isLocalModeState.value,
                localEntryFileState.value,
                localIsSingleHtmlModeState.value,
                edgeToEdgeState.value
            )

            // An id of 0 means no saved project yet; the id from insert is written back, so a
            // later build updates this row instead of inserting another.
            if (currentProjectIdState.value == 0L) {
                // A blank package name is replaced by one generated from the app name, and a blank
                // version becomes 1.0.
                val packageName = packageNameState.value.ifBlank { PackageNameUtils.generatePackageName(appNameState.value) }
                val newProject = AppProject(
                    id = 0L,
                    appName = appNameState.value,
                    url = fallbackUrlState.value,
                    packageName = packageName,
                    versionName = versionNameState.value.ifBlank { "1.0" },
                    iconPath = logoUriState.value,
                    configJson = projectConfigJson,
                    status = ProjectStatus.GENERATED,
                    apkPath = outputApk.absolutePath,
                    localEntryFile = localEntryFileState.value,
                    isSingleHtmlMode = localIsSingleHtmlModeState.value
                )
                currentProjectIdState.value = projectDao.insert(newProject)
            } else {
                // If no row has this id, nothing is written, yet the build still counts as a
                // success.
                val project = projectDao.getProjectById(currentProjectIdState.value)
                if (project != null) {
                    // Blank package and version fields keep the stored values, the icon path
                    // changes only when the logo differs from the one the screen opened with, and
                    // a null entry file keeps the stored one.
                    projectDao.update(project.copy(
                        appName = appNameState.value,
                        url = fallbackUrlState.value,
                        packageName = packageNameState.value.ifBlank { project.packageName },
                        versionName = versionNameState.value.ifBlank { project.versionName },
                        iconPath = if (logoUriState.value != initialConfig.logoUri) logoUriState.value else project.iconPath,
                        configJson = projectConfigJson,
                        status = ProjectStatus.GENERATED,
                        apkPath = outputApk.absolutePath,
                        updatedAt = System.currentTimeMillis(),
                        localEntryFile = localEntryFileState.value ?: project.localEntryFile,
                        isSingleHtmlMode = localIsSingleHtmlModeState.value
                    ))
                }
            }
        }

        // finishGeneration writes Compose state and shows a dialog, so it runs on the main thread.
        withContext(Dispatchers.Main) {
            finishGeneration(
                success,
                context,
                outputApk,
                this@generateApk,
                entrySource,
                onSaveAndBack,
                isGeneratingState,
                lastApkPathState,
                projectApkPathState,
                localZipUriState,
                localHtmlUriState,
                localIsSingleHtmlModeState,
                appNameState
            )
        }
    } catch (e: Exception) {
        // The failure goes to the app log through AppLogger as well as to stderr.
        AppLogger.e(context, "OtherSettings", "APK生成异常: ${e.message}", e)
        e.printStackTrace()
        // The dialog helper clears isGeneratingState, so the busy state ends even after an
        // unexpected error.
        withContext(Dispatchers.Main) { notifyGenerationError(context, e, isGeneratingState) }
    }
}

/**
 * Shows a fixed toast, then clears the busy flag; it writes Compose state, so callers should be on
 * the main thread.
 */
internal fun notifyTemplateMissing(
    context: Context,
    isGeneratingState: MutableState<Boolean>
) {
    ToastCompat.show(context, "缺失底层模板 template.apk", Toast.LENGTH_SHORT)
    isGeneratingState.value = false
}

/**
 * Same pattern as above, for a local HTML URI that cannot be used.
 */
internal fun notifyHtmlUriInvalid(
    context: Context,
    isGeneratingState: MutableState<Boolean>
) {
    ToastCompat.show(context, "本地HTML文件地址无效", Toast.LENGTH_SHORT)
    isGeneratingState.value = false
}

/**
 * Same pattern, for a failed single-HTML import.
 */
internal fun notifyHtmlImportFailed(
    context: Context,
    isGeneratingState: MutableState<Boolean>
) {
    ToastCompat.show(context, "本地HTML项目同步失败", Toast.LENGTH_SHORT)
    isGeneratingState.value = false
}

/**
 * Same pattern, for local mode with no ZIP chosen.
 */
internal fun notifyZipMissing(
    context: Context,
    isGeneratingState: MutableState<Boolean>
) {
    ToastCompat.show(context, "请先上传本地ZIP项目", Toast.LENGTH_SHORT)
    isGeneratingState.value = false
}

/**
 * Same pattern, for a ZIP that could not be extracted.
 */
internal fun notifyZipExtractFailed(
    context: Context,
    isGeneratingState: MutableState<Boolean>
) {
    ToastCompat.show(context, "本地ZIP项目解压失败", Toast.LENGTH_SHORT)
    isGeneratingState.value = false
}

internal fun notifyGenerationError(
    context: Context,
    e: Exception,
    isGeneratingState: MutableState<Boolean>
) {
    // The debug_mode flag in the toapp_config preferences chooses between the full stack trace and
    // a fixed short message; it is false when unset.
    val debugMode = context.getSharedPreferences("toapp_config", Context.MODE_PRIVATE)
        .getBoolean("debug_mode", false)
    val message = if (debugMode) {
        "生成失败\n[${e.stackTraceToString()}]"
    } else {
        "生成失败，请前往 “其他-->日志” 导出日志并反馈。"
    }
    MaterialAlertDialogBuilder(
        context,
        com.google.android.material.R.style.ThemeOverlay_Material3_MaterialAlertDialog
    )
        .setTitle("错误")
        .setMessage(message)
        .setPositiveButton("确定", null)
        .show()
    // The flag is cleared right after show returns, without waiting for the user to close the
    // dialog.
    isGeneratingState.value = false
}

/**
 * Shows the result of a build. It must run on the main thread. A build that failed without an
 * exception clears the busy flag and is shown as failed; an exception has its own dialog.
 */
internal fun finishGeneration(
    success: Boolean,
    context: Context,
    outputApk: File,
    fragment: OtherSettingsFragment,
    entrySource: String,
    onSaveAndBack: ((Boolean, String?, String?, Boolean) -> Unit)?,
    isGeneratingState: MutableState<Boolean>,
    lastApkPathState: MutableState<String?>,
    projectApkPathState: MutableState<String?>,
    localZipUriState: MutableState<String>,
    localHtmlUriState: MutableState<String>,
    localIsSingleHtmlModeState: MutableState<Boolean>,
    appNameState: MutableState<String>
) {
    // Cleared first, so the busy state ends on both success and failure.
    isGeneratingState.value = false
    if (success) {
        // A successful build counts as the saved state, so leaving right after it asks nothing.
        fragment.hasUserEdited.value = false
        // The last-build path and the project's APK path both point at the new file.
        lastApkPathState.value = outputApk.absolutePath
        projectApkPathState.value = outputApk.absolutePath
        // When opened from the project manager with a callback, the callback gets true plus the
        // current local source fields; otherwise the success is only logged. The dialog below
        // appears in both cases.
        if (entrySource == OtherSettingsFragment.ENTRY_PROJECT_MANAGER && onSaveAndBack != null) {
            onSaveAndBack(true, localZipUriState.value, localHtmlUriState.value, localIsSingleHtmlModeState.value)
        } else {
            AppLogger.i(context, "OtherSettings", "APK生成成功: ${appNameState.value}")
        }
        MaterialAlertDialogBuilder(
            context,
            com.google.android.material.R.style.ThemeOverlay_Material3_MaterialAlertDialog
        )
            .setTitle("成功")
            .setMessage("${appNameState.value}打包完毕")
            .setPositiveButton("立即安装") { _, _ ->
                AppLogger.i(context, "OtherSettings", "用户选择安装APK: ${outputApk.name}")
                // Installation is handed to the fragment's installApk with the new file.
                fragment.installApk(context, outputApk)
            }
            .setNeutralButton("后台静默安装") { _, _ ->
                AppLogger.i(context, "OtherSettings", "用户选择后台静默安装APK: ${outputApk.name}")
                // The service receives the APK only as its absolute path under the apk_path extra.
                val intent = Intent(context, SilentInstallService::class.java).apply {
                    putExtra("apk_path", outputApk.absolutePath)
                }
                context.startService(intent)
            }
            .setNegativeButton("取消", null)
            .show()
    } else {
        // A build that failed without an exception gets only a short toast from the string
        // resource.
        Toast.makeText(context, context.getString(R.string.generation_failed), Toast.LENGTH_SHORT).show()
    }
}
