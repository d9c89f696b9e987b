package top.evvivan.toapp

import top.evvivan.toapp.data.db.entity.ProjectStatus
import java.io.File

/** One row of Home's project list. [file] is the generated APK, when there is one. */
data class AppInfo(
    val name: String,
    val time: String,
    val file: File?,
    val logoUri: String?,
    val configJson: String?,
    val status: ProjectStatus,
    val projectId: Long,
    val isLocalWeb: Boolean
)
