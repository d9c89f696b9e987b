/*
 * Loads a saved project's APK path and version name into Compose state, reading the database on
 * the IO dispatcher and skipping the load when the id is zero.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.evvivan.toapp.data.db.dao.AppProjectDao

internal class ProjectLoadEffect(
    private val projectId: Long,
    private val projectDao: AppProjectDao,
    private val projectApkPath: MutableState<String?>,
    private val versionName: MutableState<String>,
) {
    suspend operator fun invoke() {
        if (projectId == 0L) return
        val project = withContext(Dispatchers.IO) {
            projectDao.getProjectById(projectId)
        }
        // If no project is found, the path becomes null.
        projectApkPath.value = project?.apkPath
        // Only fill in the version name from the project when the user left it blank
        if (versionName.value.isBlank() && !project?.versionName.isNullOrBlank()) {
            // The check above proves project is non-null here.
            versionName.value = project!!.versionName
        }
    }
}
