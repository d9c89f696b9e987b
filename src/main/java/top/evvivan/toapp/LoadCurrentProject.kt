/*
 * Looks up the stored project for the screen's current id. The Build tab uses it to show the
 * project's saved APK path.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.data.db.entity.AppProject

internal suspend fun loadCurrentProject(
    projectDao: AppProjectDao,
    currentProjectId: MutableState<Long>
): AppProject? {
    // The id is read at call time. The result is null when no project has that id.
    return projectDao.getProjectById(currentProjectId.value)
}
