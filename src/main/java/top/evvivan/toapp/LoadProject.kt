/*
 * Fetches a stored project by id through the DAO, passing back its nullable result.
 */
package top.evvivan.toapp

import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.entity.AppProject

suspend fun loadProject(db: AppDatabase, projectId: Long): AppProject? {
    return db.appProjectDao().getProjectById(projectId)
}
