/*
 * Exposes one Flow straight from the DAO, so each collector runs its own Room query and gets every
 * later change. The database comes from the process-wide getDatabase when the ViewModel is
 * created.
 */
package top.evvivan.toapp.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.Flow
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.entity.AppProject

/** Home's project list: every stored project, re-emitted whenever the table changes. */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    val allProjects: Flow<List<AppProject>> = AppDatabase.getDatabase(application).appProjectDao().getAllProjects()
}
