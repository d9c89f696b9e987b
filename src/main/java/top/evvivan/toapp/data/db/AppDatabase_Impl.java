/*
 * Sets up Room's SQLite database, which holds the single table app_projects. createOpenHelper
 * wraps a delegate in a RoomOpenHelper and passes it to the configured helper factory; the
 * delegate creates, drops and checks the table and forwards each event to the registered
 * callbacks. When the database opens, onOpen stores the handle and starts the invalidation
 * tracker, which watches only app_projects. appProjectDao builds one DAO per database instance on
 * first use, and clearAllTables empties the table in a transaction and then checkpoints and
 * vacuums the file.
 */
package top.evvivan.toapp.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.evvivan.toapp.data.db.dao.AppProjectDao;
import top.evvivan.toapp.data.db.dao.AppProjectDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Marked volatile so that a DAO assigned under the lock in appProjectDao is visible to threads
  // that read it on the unlocked fast path.
  private volatile AppProjectDao _appProjectDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The schema version 2 and the two hashes passed at the end of this call let RoomOpenHelper
    // decide whether to create, migrate or just validate the database file.
    final RoomOpenHelper _openHelperDelegate = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The column names, types and NOT NULL flags here must match the entries in
        // onValidateSchema exactly, or every open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_projects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appName` TEXT NOT NULL, `url` TEXT NOT NULL, `packageName` TEXT NOT NULL, `versionName` TEXT NOT NULL, `iconPath` TEXT, `configJson` TEXT, `status` TEXT NOT NULL, `apkPath` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `errorMessage` TEXT, `localEntryFile` TEXT, `isSingleHtmlMode` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash so that later opens can compare the file against the hash given
        // to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '12e8699fcaba9fe1e9b73582d61bf8d5')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs only on a destructive migration, and the callbacks are told only after the table is
        // gone.
        db.execSQL("DROP TABLE IF EXISTS `app_projects`");
        // Reads mCallbacks once into a local, so the null check and the loop use the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored and the tracker set up before user onOpen callbacks run, so those
        // callbacks see an initialised database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before any migration step, so no sync trigger fires while tables change.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The Column arguments are name, type, notNull, primary-key position, default and source.
        // For example, id is notNull with position 1, while iconPath is false and 0, which matches
        // its nullable TEXT column in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsAppProjects = new HashMap<String, TableInfo.Column>(14);
        _columnsAppProjects.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAppProjects.put("appName", new TableInfo.Column("appName", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("versionName", new TableInfo.Column("versionName", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("iconPath", new TableInfo.Column("iconPath", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("configJson", new TableInfo.Column("configJson", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("apkPath", new TableInfo.Column("apkPath", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsAppProjects.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsAppProjects.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("localEntryFile", new TableInfo.Column("localEntryFile", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("isSingleHtmlMode", new TableInfo.Column("isSingleHtmlMode", "INTEGER", true, 0, null, 1));
        // Both sets are empty, so a foreign key or index on the table in the file would make the
        // comparison below fail.
        final HashSet _foreignKeysAppProjects = new HashSet<>(0);
        final HashSet _indicesAppProjects = new HashSet<>(0);
        final TableInfo _infoAppProjects = new TableInfo("app_projects", _columnsAppProjects, _foreignKeysAppProjects, _indicesAppProjects);
        final TableInfo _existingAppProjects = TableInfo.read(db, "app_projects");
        // On a mismatch, the message shows both the expected and the found layout, and the false
        // result makes the open fail.
        if (!_infoAppProjects.equals(_existingAppProjects)) {
          return new RoomOpenHelper.ValidationResult(false, "app_projects(top.evvivan.toapp.data.db.entity.AppProject).\n"
                  + " Expected:\n" + _infoAppProjects + "\n"
                  + " Found:\n" + _existingAppProjects);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "12e8699fcaba9fe1e9b73582d61bf8d5", "90dae8a42420af4414e6005bf7270a89");
    // Only the context, name and delegate are taken from config; the factory in config decides
    // which SQLite helper is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelperDelegate).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // With no shadow or view tables, the tracker reports changes only for app_projects.
    final HashMap _shadowTablesMap = new HashMap<>(0);
    final HashMap _viewTables = new HashMap<>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_projects");
  }

  @Override
  public void clearAllTables() {
    // Rejects main-thread calls, because the delete, checkpoint and VACUUM below block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app_projects`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so the deleted pages reach the main file. VACUUM
      // is skipped while a caller's outer transaction is still open, because SQLite refuses VACUUM
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap<>();
    // Maps the DAO class to the converter classes it declares, so Room can check them against the
    // converters it was given.
    _typeConvertersMap.put(AppProjectDao.class, AppProjectDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set because the database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, so schema changes rely only on migrations added to the builder.
    final List<Migration> _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public AppProjectDao appProjectDao() {
    // This fast path skips the lock once the DAO exists.
    if (_appProjectDao != null) {
      return _appProjectDao;
    } else {
      synchronized(this) {
        // The second check inside the lock means two threads that both saw null still create only
        // one AppProjectDao_Impl.
        if(_appProjectDao == null) {
          _appProjectDao = new AppProjectDao_Impl(this);
        }
        return _appProjectDao;
      }
    }
  }
}
