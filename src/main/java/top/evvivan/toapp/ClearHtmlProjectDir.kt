package top.evvivan.toapp

import android.content.Context
import androidx.compose.runtime.MutableState
import top.evvivan.toapp.utils.LocalWebManager

/**
 * Deletes the directory of the current project.
 */
internal fun clearHtmlProjectDir(context: Context, currentProjectId: MutableState<Long>) {
    // The id is read at call time, so the current project's directory is deleted.
    LocalWebManager.deleteProjectDir(context, readCurrentProjectId(currentProjectId))
}
