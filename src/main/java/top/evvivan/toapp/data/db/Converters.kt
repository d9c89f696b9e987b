/*
 * Room calls these when it writes and reads the status column: an enum is stored as its name and
 * read back from it.
 */
package top.evvivan.toapp.data.db

import androidx.room.TypeConverter
import top.evvivan.toapp.data.db.entity.ProjectStatus

/**
 * Stores ProjectStatus as its name; the two conversions are inverse of each other.
 */
class Converters {
    @TypeConverter
    fun fromStatus(status: ProjectStatus): String = status.name

    @TypeConverter
    fun toStatus(value: String): ProjectStatus = ProjectStatus.valueOf(value)
}
