/*
 * Handles the exit dialog's discard choice. Under the save lock it puts the database back the way
 * the screen found it, then navigates back on Main. A project created during this visit, meaning
 * the argument id is 0 but a current id is set, has its row deleted. A project opened from storage
 * gets its row restored to the opening name, URL, package and version, with the stored icon path
 * merged into the config JSON. The function is launched on Dispatchers.IO, so the DAO calls run
 * there.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.evvivan.toapp.OtherSettingsFragment.ConfigModel
import top.evvivan.toapp.data.db.dao.AppProjectDao

internal suspend fun discardChanges(
    saveMutex: Mutex,
    projectId: Long,
    projectDao: AppProjectDao,
    initialConfig: ConfigModel,
    fragment: OtherSettingsFragment,
    currentProjectId: MutableState<Long>,
    onDiscardAndBack: () -> Unit
) {
    // Saves run under the mutex so two saves cannot interleave a delete and an update of the same
    // project.
    saveMutex.withLock {
        // Read inside the lock, so it reflects any save that finished before this one took the
        // lock.
        val currentId = currentProjectId.value
        // A current id with projectId 0 deletes the current project. With current id 0 nothing is
        // written and the screen just closes.
        if (currentId != 0L && projectId == 0L) {
            projectDao.deleteById(currentId)
        } else if (currentId != 0L && projectId != 0L) {
            // If the row is already gone, nothing is written and the screen still closes.
            val existingEntity = projectDao.getProjectById(projectId)
            if (existingEntity != null) {
                // The stored icon path takes priority over the config's logoUri.
                val newIconPath = existingEntity.iconPath ?: initialConfig.logoUri
                // The config this screen was opened with, not the edited state.
                var newConfigJson = fragment.arguments?.getString("config_json")
                if (!newIconPath.isNullOrBlank()) {
                    val config = try {
                        // A missing or unparsable config_json is kept as is rather than failing
                        // the save.
                        JSONObject(newConfigJson ?: "")
                    } catch (_: Exception) {
                        null
                    }
                    if (config != null) {
                        // Rewritten only when the value differs. For example, a config whose
                        // logoUri is missing and a stored path of logo_1.png gives a config with
                        // logoUri set to logo_1.png.
                        if (config.optString("logoUri", null) != newIconPath) {
                            config.put("logoUri", newIconPath)
                            newConfigJson = config.toString()
                        }
                    }
                }

                // Every field not listed here, such as the stored APK path, keeps its current
                // stored value.
                val updatedEntity = existingEntity.copy(
                    appName = initialConfig.appName,
                    url = initialConfig.url,
                    packageName = initialConfig.packageName,
                    versionName = initialConfig.versionName,
                    iconPath = newIconPath,
                    configJson = newConfigJson
                )
                projectDao.update(updatedEntity)
            }
        }
        // Navigation runs on the main thread, still inside the lock, so it happens only after the
        // write has finished.
        withContext(Dispatchers.Main) {
            confirmDiscardAndBack(fragment, onDiscardAndBack)
        }
    }
}
