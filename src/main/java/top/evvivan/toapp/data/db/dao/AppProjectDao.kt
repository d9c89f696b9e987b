/*
 * Room DAO for app_projects. Single writes and lookups are suspend functions. The list queries are
 * ordered oldest first by createdAt, and those returning Flow are re-run and re-emitted by Room
 * whenever the table changes.
 */
package top.evvivan.toapp.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import top.evvivan.toapp.data.db.entity.AppProject

@Dao
interface AppProjectDao {
    /**
     * REPLACE: inserting a row whose id already exists deletes the old row and writes the new one.
     * An id of 0 lets Room generate one, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(project: AppProject): Long

    @Update
    suspend fun update(project: AppProject)

    @Delete
    suspend fun delete(project: AppProject)

    @Query("DELETE FROM app_projects WHERE id = ?")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM app_projects ORDER BY createdAt ASC")
    fun getAllProjects(): Flow<List<AppProject>>

    /**
     * Every status except DRAFT, so GENERATING and FAILED rows are listed along with GENERATED.
     * The literal must match the name that Converters stores.
     */
    @Query("SELECT * FROM app_projects WHERE status != 'DRAFT' ORDER BY createdAt ASC")
    fun getCompletedProjects(): Flow<List<AppProject>>

    /**
     * A one-shot snapshot of the same query as getAllProjects, for callers that do not observe
     * changes.
     */
    @Query("SELECT * FROM app_projects ORDER BY createdAt ASC")
    suspend fun getAllProjectsOnce(): List<AppProject>

    @Query("SELECT * FROM app_projects WHERE id = ?")
    suspend fun getProjectById(id: Long): AppProject?
}
