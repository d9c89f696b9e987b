/*
 * Room database for the app_projects table of AppProject rows, with the ProjectStatus column
 * converted through Converters. Callers reach the DAO through getDatabase(...).appProjectDao().
 * getDatabase builds the database on its first call and returns that same object to every later
 * caller.
 */
package top.evvivan.toapp.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.data.db.entity.AppProject

@Database(entities = [AppProject::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appProjectDao(): AppProjectDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /** One database per process. */
        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking: the volatile read skips the lock once the database is built.
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases. The application context is kept, so the singleton does not
            // hold the activity or service that called first.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "toapp_database"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
