/*
 * Saves the editor's current field values as a project row, inserting a new draft or updating the
 * existing one. Each value is read from a Compose state holder and is first turned into a config
 * JSON string by the fragment. An id of 0 in currentProjectId means the project is not stored yet.
 * After the first insert the returned id is written back, so later calls take the update path.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.data.db.entity.ProjectStatus
import top.evvivan.toapp.utils.PackageNameUtils

suspend fun saveProjectState(
    saveMutex: Mutex,
    fragment: OtherSettingsFragment,
    linkItems: SnapshotStateList<OtherSettingsFragment.LinkItemState>,
    projectDao: AppProjectDao,
    initialConfig: OtherSettingsFragment.ConfigModel,
    appName: MutableState<String>,
    fallbackUrl: MutableState<String>,
    packageName: MutableState<String>,
    versionName: MutableState<String>,
    logoUri: MutableState<String?>,
    darkMode: MutableState<Boolean>,
    nonFullScreen: MutableState<Boolean>,
    disablePullToRefresh: MutableState<Boolean>,
    isLocalMode: MutableState<Boolean>,
    localEntryFile: MutableState<String?>,
    localIsSingleHtmlMode: MutableState<Boolean>,
    edgeToEdge: MutableState<Boolean>,
    currentProjectId: MutableState<Long>
) {
    // Holding the shared lock makes two overlapping saves run one after the other, so both cannot
    // see id 0 and insert twice.
    saveMutex.withLock {
        var configJson = fragment.buildConfigJson(
            appName = appName.value,
            fallbackUrl = fallbackUrl.value,
            linkItems = linkItems,
            packageName = packageName.value,
            versionName = versionName.value,
            iconPath = logoUri.value,
            darkMode = darkMode.value,
            nonFullScreen = nonFullScreen.value,
            disablePullToRefresh = disablePullToRefresh.value,
            isLocalMode = isLocalMode.value,
            localEntryFile = localEntryFile.value,
            localSingleHtmlMode = localIsSingleHtmlMode.value,
            edgeToEdge = edgeToEdge.value
        )
        if (currentProjectId.value == 0L) {
            // A new project with nothing filled in is not stored
            if ((appName.value.isBlank() && fallbackUrl.value.isBlank() && linkItems.none { it.url.isNotBlank() }) && logoUri.value.isNullOrBlank()) return@withLock
            // A blank package name is replaced by one generated from the app name, so the new row
            // never stores it blank.
            val finalPkg = packageName.value.ifBlank { PackageNameUtils.generatePackageName(appName.value) }
            // For example, an empty version field is stored as "1.0".
            val finalVer = versionName.value.ifBlank { "1.0" }
            val newProject = AppProject(
                id = 0L,
                appName = appName.value, 
                url = fallbackUrl.value, 
                packageName = finalPkg, 
                versionName = finalVer, 
                iconPath = logoUri.value, 
                configJson = configJson, 
                status = ProjectStatus.DRAFT, 
                localEntryFile = localEntryFile.value,
                isSingleHtmlMode = localIsSingleHtmlMode.value
            )
            // Writing back the id that insert returns makes the next save update this row instead
            // of adding another.
            currentProjectId.value = projectDao.insert(newProject)
        } else {
            // If no row has this id, let is skipped and nothing is written.
            projectDao.getProjectById(currentProjectId.value)?.let {
                // An icon unchanged since the screen's initial config keeps the stored iconPath,
                // so an untouched icon field does not overwrite it.
                val saveIcon = if (logoUri.value != initialConfig.logoUri) logoUri.value else it.iconPath
                // This keeps the config's "logoUri" equal to the stored icon path.
                if (logoUri.value == initialConfig.logoUri && !it.iconPath.isNullOrBlank()) {
                    // If the JSON cannot be parsed, the config is saved as built.
                    val configObject = try { JSONObject(configJson) } catch (e: Exception) { null }
                    if (configObject != null) {
                        configObject.put("logoUri", it.iconPath)
                        configJson = configObject.toString()
                    }
                }
                // Blank package or version fields and a null entry file keep their stored values.
                // The app name and URL are overwritten even when blank.
                projectDao.update(it.copy(appName = appName.value, url = fallbackUrl.value, packageName = packageName.value.ifBlank { it.packageName }, versionName = versionName.value.ifBlank { it.versionName }, iconPath = saveIcon, configJson = configJson, updatedAt = System.currentTimeMillis(), localEntryFile = localEntryFile.value ?: it.localEntryFile, isSingleHtmlMode = localIsSingleHtmlMode.value))
            }
        }
    }
}
