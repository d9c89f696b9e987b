package top.evvivan.toapp.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One app project. The columns must match the CREATE TABLE in AppDatabase_Impl.
 */
@Entity(tableName = "app_projects")
data class AppProject(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val appName: String,
    val url: String,
    val packageName: String,
    val versionName: String,
    val iconPath: String? = null,
    val configJson: String? = null,
    val status: ProjectStatus = ProjectStatus.DRAFT,
    val apkPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val errorMessage: String? = null,
    val localEntryFile: String? = null,
    val isSingleHtmlMode: Boolean = false
)
