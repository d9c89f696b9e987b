package top.evvivan.toapp.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import c2.g_2;
import c2.h_2;

import util.CallbackUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import top.evvivan.toapp.data.db.dao.AppProjectDao;
import top.evvivan.toapp.data.db.dao.AppProjectDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The field is volatile so the unlocked read in appProjectDao sees a fully constructed DAO.
  private volatile AppProjectDao _appProjectDao;

  @Override
  public h_2 createOpenHelper(DatabaseConfiguration config) {
    // The schema version is 2. Any change to the tables needs a higher version and a matching
    // migration.
    final RoomOpenHelper _openHelperDelegate = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(g_2 db) {
        db.d("CREATE TABLE IF NOT EXISTS `app_projects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appName` TEXT NOT NULL, `url` TEXT NOT NULL, `packageName` TEXT NOT NULL, `versionName` TEXT NOT NULL, `iconPath` TEXT, `configJson` TEXT, `status` TEXT NOT NULL, `apkPath` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `errorMessage` TEXT, `localEntryFile` TEXT, `isSingleHtmlMode` INTEGER NOT NULL)");
        db.d("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This row stores the identity hash, which must equal the first hash passed to the helper
        // below. If the schema changes without updating both, Room rejects the existing database
        // or requires a migration.
        db.d("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '12e8699fcaba9fe1e9b73582d61bf8d5')");
      }

      @Override
      public void dropAllTables(g_2 db) {
        db.d("DROP TABLE IF EXISTS `app_projects`");
        final List _callbacks = mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          // Any registered callback ends here with a NullPointerException.
          if (_iterator.hasNext()) {
            CallbackUtil.check(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void onCreate(g_2 db) {
        final List _callbacks = mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            CallbackUtil.check(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void onOpen(g_2 db) {
        // The database is assigned before the invalidation tracker is initialised, because the
        // tracker works on the opened database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List _callbacks = mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            CallbackUtil.check(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void onPreMigrate(g_2 db) {
        w1.b_2.b(db);
      }

      @Override
      public void onPostMigrate(g_2 db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(g_2 db) {
        final HashMap<String, w1.d_2.a_2> _columnsAppProjects = new HashMap<String, w1.d_2.a_2>(14);
        // id is the only primary-key column (position 1). Every other column uses 0.
        _columnsAppProjects.put("id", new w1.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsAppProjects.put("appName", new w1.d_2.a_2("appName", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("url", new w1.d_2.a_2("url", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("packageName", new w1.d_2.a_2("packageName", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("versionName", new w1.d_2.a_2("versionName", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("iconPath", new w1.d_2.a_2("iconPath", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("configJson", new w1.d_2.a_2("configJson", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("status", new w1.d_2.a_2("status", "TEXT", true, 0, null, 1));
        _columnsAppProjects.put("apkPath", new w1.d_2.a_2("apkPath", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("createdAt", new w1.d_2.a_2("createdAt", "INTEGER", true, 0, null, 1));
        _columnsAppProjects.put("updatedAt", new w1.d_2.a_2("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsAppProjects.put("errorMessage", new w1.d_2.a_2("errorMessage", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("localEntryFile", new w1.d_2.a_2("localEntryFile", "TEXT", false, 0, null, 1));
        _columnsAppProjects.put("isSingleHtmlMode", new w1.d_2.a_2("isSingleHtmlMode", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAppProjects = new HashSet<>(0);
        final HashSet _indicesAppProjects = new HashSet<>(0);
        final w1.d_2 _infoAppProjects = new w1.d_2("app_projects", _columnsAppProjects, _foreignKeysAppProjects, _indicesAppProjects);
        final w1.d_2 _existingAppProjects = w1.d_2.a(db, "app_projects");
        // The declared column map is compared with the live table. Any difference in a column's
        // name, type, nullability or key position fails validation, and Room refuses to open the
        // database.
        if (!_infoAppProjects.equals(_existingAppProjects)) {
          return new RoomOpenHelper.ValidationResult(false, "app_projects(top.evvivan.toapp.data.db.entity.AppProject).\n"
                  + " Expected:\n" + _infoAppProjects + "\n"
                  + " Found:\n" + _existingAppProjects);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "12e8699fcaba9fe1e9b73582d61bf8d5", "90dae8a42420af4414e6005bf7270a89");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a).c(config.b).b(_openHelperDelegate).a();
    final h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap _shadowTablesMap = new HashMap<>(0);
    final HashMap _viewTables = new HashMap<>(0);
    // Only app_projects is observed. A new table must be added here, or queries on it will never
    // be invalidated.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_projects");
  }

  @Override
  public void clearAllTables() {
    // The delete, checkpoint and VACUUM all block, so calling this on the main thread is rejected.
    super.assertNotMainThread();
    final g_2 _db = super.getOpenHelper().r();
    try {
      super.beginTransaction();
      _db.d("DELETE FROM `app_projects`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally rolls back a failed DELETE instead of leaving the
      // transaction open.
      super.endTransaction();
      // The checkpoint runs only after the transaction ends, so the deletion is written back from
      // the WAL.
      _db.s("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.D()) {
        _db.d("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(AppProjectDao.class, AppProjectDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<Object>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Object> getAutoMigrations(Map<Class<Object>, Object> autoMigrationSpecs) {
    final List<Object> _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  @Override
  public AppProjectDao appProjectDao() {
    if (_appProjectDao != null) {
      return _appProjectDao;
    } else {
      synchronized(this) {
        // The check is repeated under the lock, so two racing callers still create only one DAO.
        if(_appProjectDao == null) {
          _appProjectDao = new AppProjectDao_Impl(this);
        }
        return _appProjectDao;
      }
    }
  }
}
