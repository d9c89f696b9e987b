/*
 * Stores and reads AppProject rows in the app_projects table through Room, implementing
 * AppProjectDao. The write methods (insert, update, delete, deleteById) each run inside an
 * explicit database transaction on Room's coroutine executor and report back through the Kotlin
 * continuation. The read methods either return a Flow that re-queries whenever app_projects
 * changes, or run once and resume the caller with a list or a single row. The write binders and
 * the four read loops agree on column order and encoding, including status text from the shared
 * Converters and booleans stored as 1 or 0, so a column change must be made in all of them.
 */
package top.evvivan.toapp.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import top.evvivan.toapp.data.db.Converters;
import top.evvivan.toapp.data.db.entity.AppProject;
import top.evvivan.toapp.data.db.entity.ProjectStatus;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Typed DAO implementation for {@link AppProjectDao}.
 */
public final class AppProjectDao_Impl implements AppProjectDao {
  /**
   * The database that every adapter, shared statement and query here runs against; the constructor
   * receives it, and nothing in this class opens or closes it.
   */
  private final RoomDatabase __db;

  /**
   * Single insert statement reused across insert calls; the constructor gives its SQL and the
   * order in which its fourteen parameters are bound.
   */
  private final EntityInsertionAdapter<AppProject> __insertionAdapterOfAppProject;

  /**
   * One converter instance shared by the insert and update binders and by all four read paths,
   * turning ProjectStatus into column text and back.
   */
  private final Converters __converters = new Converters();

  /**
   * Deletes by primary key only; the other fields of the passed project play no part.
   */
  private final EntityDeletionOrUpdateAdapter<AppProject> __deletionAdapterOfAppProject;

  /**
   * Rewrites every column of the row whose id matches the project's id.
   */
  private final EntityDeletionOrUpdateAdapter<AppProject> __updateAdapterOfAppProject;

  /**
   * Reusable DELETE used by deleteById, where only an id is at hand rather than a whole
   * AppProject.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Wires each write statement to this database; the SQL text and binder defined here are what
   * every later insert, update and delete call executes.
   */
  public AppProjectDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL, and bind fills its fourteen placeholders from an AppProject
    // each time the statement is executed.
    this.__insertionAdapterOfAppProject = new EntityInsertionAdapter<AppProject>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so a project whose id is still 0 reaches
        // the table with a NULL id, while any other id, such as 12, is written as given. OR
        // REPLACE means a row that collides on a unique constraint, for example an existing row
        // with id 12, is removed and this row takes its place instead of the insert failing.
        return "INSERT OR REPLACE INTO `app_projects` (`id`,`appName`,`url`,`packageName`,`versionName`,`iconPath`,`configJson`,`status`,`apkPath`,`createdAt`,`updatedAt`,`errorMessage`,`localEntryFile`,`isSingleHtmlMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final AppProject entity) {
        // Positions must follow the column list in createQuery exactly: 1 is id, 2 to 5 the text
        // columns bound without a null check, 6 and 7 nullable, 8 status, and so on up to 14.
        statement.bindLong(1, entity.getId());
        // Name, URL, package and version go through bindString with no null check, so they must be
        // non-null on the entity for the bind to succeed.
        statement.bindString(2, entity.getAppName());
        statement.bindString(3, entity.getUrl());
        statement.bindString(4, entity.getPackageName());
        statement.bindString(5, entity.getVersionName());
        // Nullable text columns bind an explicit SQL NULL when unset, which the read paths detect
        // with isNull and turn back into a Java null.
        if (entity.getIconPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIconPath());
        }
        if (entity.getConfigJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getConfigJson());
        }
        // Status is stored as the text the converter returns and is bound without a null check;
        // getCompletedProjects compares this stored text against 'DRAFT', so changing what
        // fromStatus writes changes that query's result.
        final String _tmp = __converters.fromStatus(entity.getStatus());
        statement.bindString(8, _tmp);
        if (entity.getApkPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getApkPath());
        }
        // Timestamps are stored as plain longs; the read queries order by createdAt ascending.
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        if (entity.getErrorMessage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getErrorMessage());
        }
        if (entity.getLocalEntryFile() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getLocalEntryFile());
        }
        // Booleans go in as 1 or 0; the readers treat any nonzero value as true.
        final int _tmp_1 = entity.isSingleHtmlMode() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
      }
    };
    // Delete adapter keyed on the entity's id.
    this.__deletionAdapterOfAppProject = new EntityDeletionOrUpdateAdapter<AppProject>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so a project whose id has no row deletes nothing and raises no
        // error.
        return "DELETE FROM `app_projects` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final AppProject entity) {
        // Only the key is bound; the statement has a single placeholder.
        statement.bindLong(1, entity.getId());
      }
    };
    // Same fourteen columns as the insert, plus a fifteenth placeholder for the WHERE key.
    this.__updateAdapterOfAppProject = new EntityDeletionOrUpdateAdapter<AppProject>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice, once in SET at position 1 and once in WHERE at position 15. OR
        // ABORT makes a constraint violation throw, which leaves the surrounding transaction
        // unmarked so it rolls back. If no row has the id, nothing is updated.
        return "UPDATE OR ABORT `app_projects` SET `id` = ?,`appName` = ?,`url` = ?,`packageName` = ?,`versionName` = ?,`iconPath` = ?,`configJson` = ?,`status` = ?,`apkPath` = ?,`createdAt` = ?,`updatedAt` = ?,`errorMessage` = ?,`localEntryFile` = ?,`isSingleHtmlMode` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final AppProject entity) {
        // Positions 1 to 14 mirror the insert binder, so both statements write the same encoding
        // for each column.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getAppName());
        statement.bindString(3, entity.getUrl());
        statement.bindString(4, entity.getPackageName());
        statement.bindString(5, entity.getVersionName());
        if (entity.getIconPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIconPath());
        }
        if (entity.getConfigJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getConfigJson());
        }
        final String _tmp = __converters.fromStatus(entity.getStatus());
        statement.bindString(8, _tmp);
        if (entity.getApkPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getApkPath());
        }
        statement.bindLong(10, entity.getCreatedAt());
        statement.bindLong(11, entity.getUpdatedAt());
        if (entity.getErrorMessage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getErrorMessage());
        }
        if (entity.getLocalEntryFile() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getLocalEntryFile());
        }
        final int _tmp_1 = entity.isSingleHtmlMode() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        // The WHERE key receives the same value as position 1, so for a project with id 7 the
        // statement becomes SET id = 7, ... WHERE id = 7 and the key never changes through this
        // method.
        statement.bindLong(15, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same effect as the deletion adapter but keyed by a raw id, so callers need not load the
        // project first.
        final String _query = "DELETE FROM app_projects WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list, declaring no converter class for this DAO; the Converters instance
   * above is created directly by this class.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Suspends until the row is written and resumes with the row ID the insert reports. Passing true
   * sends the work to Room's transaction executor, and the explicit begin and end inside the
   * callable make the write all-or-nothing.
   */
  @Override
  public Object insert(final AppProject project, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() {
        // beginTransaction sits outside the try, so endTransaction only runs for a transaction
        // that actually began.
        __db.beginTransaction();
        try {
          // insertAndReturnId binds the entity through the insertion adapter's bind method and
          // executes the INSERT OR REPLACE.
          final Long _result = __insertionAdapterOfAppProject.insertAndReturnId(project);
          // Success is marked only after the write, so an exception skips this line and
          // endTransaction rolls the change back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Always closes the transaction, committing only if it was marked successful.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Resumes with Unit once the matching row has been rewritten; the count of affected rows is not
   * passed back, so updating a project that has no stored row completes silently.
   */
  @Override
  public Object update(final AppProject project, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          // handle binds the fields plus the trailing id and runs the UPDATE OR ABORT; a
          // constraint failure throws before success is marked.
          __updateAdapterOfAppProject.handle(project);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes the row whose id equals the project's id, using the same transaction pattern as
   * update; a missing row is not an error.
   */
  @Override
  public Object delete(final AppProject project, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        __db.beginTransaction();
        try {
          __deletionAdapterOfAppProject.handle(project);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes by raw id and, like delete, resumes with Unit whether or not a row existed.
   */
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // The shared statement is handed back through release in the outer finally, whether or not
        // binding or the delete succeeds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The statement's only placeholder, the id in WHERE id = ?.
        _stmt.bindLong(_argIndex, id);
        try {
          // The transaction is nested inside the acquire and release try, so it always ends before
          // the statement is released.
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of affected rows, which is discarded here.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns a Flow that runs the query when collected and again each time Room reports a change to
   * app_projects, emitting a fresh list ordered by createdAt, oldest first.
   */
  @Override
  public Flow<List<AppProject>> getAllProjects() {
    final String _sql = "SELECT * FROM app_projects ORDER BY createdAt ASC";
    // The query object is acquired once per returned Flow and reused for every re-run; it is
    // released in finalize below, not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false keeps the read outside a transaction; the table name array is what Room watches to
    // decide when to re-run the query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"app_projects"}, new Callable<List<AppProject>>() {
      @Override
      public List<AppProject> call() {
        // No cancellation signal is passed here and the cursor is not copied.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once per run, before the loop; a missing column makes
          // getColumnIndexOrThrow throw rather than read from a wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
          final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
          final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "configJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfApkPath = CursorUtil.getColumnIndexOrThrow(_cursor, "apkPath");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfLocalEntryFile = CursorUtil.getColumnIndexOrThrow(_cursor, "localEntryFile");
          final int _cursorIndexOfIsSingleHtmlMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isSingleHtmlMode");
          // Sized from the cursor's row count; an empty table yields an empty list, never null.
          final List<AppProject> _result = new ArrayList<AppProject>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext reads each row, including the
          // first, exactly once.
          while (_cursor.moveToNext()) {
            final AppProject _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpAppName;
            // Fields that are non-null on the entity are read directly with getString, with no
            // isNull check.
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpVersionName;
            _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
            final String _tmpIconPath;
            // Nullable columns check isNull first so that an SQL NULL maps to a Java null.
            if (_cursor.isNull(_cursorIndexOfIconPath)) {
              _tmpIconPath = null;
            } else {
              _tmpIconPath = _cursor.getString(_cursorIndexOfIconPath);
            }
            final String _tmpConfigJson;
            if (_cursor.isNull(_cursorIndexOfConfigJson)) {
              _tmpConfigJson = null;
            } else {
              _tmpConfigJson = _cursor.getString(_cursorIndexOfConfigJson);
            }
            final ProjectStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            // toStatus restores the enum from the stored text that fromStatus wrote.
            _tmpStatus = __converters.toStatus(_tmp);
            final String _tmpApkPath;
            if (_cursor.isNull(_cursorIndexOfApkPath)) {
              _tmpApkPath = null;
            } else {
              _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpLocalEntryFile;
            if (_cursor.isNull(_cursorIndexOfLocalEntryFile)) {
              _tmpLocalEntryFile = null;
            } else {
              _tmpLocalEntryFile = _cursor.getString(_cursorIndexOfLocalEntryFile);
            }
            final boolean _tmpIsSingleHtmlMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSingleHtmlMode);
            // Any nonzero stored integer, for example 1 or 2, becomes true; only 0 becomes false.
            _tmpIsSingleHtmlMode = _tmp_1 != 0;
            // Constructor arguments follow the entity's field order, which must match the column
            // order the insert and update adapters bind.
            _item = new AppProject(_tmpId,_tmpAppName,_tmpUrl,_tmpPackageName,_tmpVersionName,_tmpIconPath,_tmpConfigJson,_tmpStatus,_tmpApkPath,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpLocalEntryFile,_tmpIsSingleHtmlMode);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if mapping throws.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Releases the query only when the callable is finalized, since the same _statement serves
        // every emission of the Flow.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<AppProject>> getCompletedProjects() {
    // Excludes rows whose stored status text equals 'DRAFT' and keeps all others; the literal must
    // match the text fromStatus stores for the status meant to be left out.
    final String _sql = "SELECT * FROM app_projects WHERE status != 'DRAFT' ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same change tracking as getAllProjects: any write to app_projects triggers a re-run of this
    // filtered query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"app_projects"}, new Callable<List<AppProject>>() {
      @Override
      public List<AppProject> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
          final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
          final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "configJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfApkPath = CursorUtil.getColumnIndexOrThrow(_cursor, "apkPath");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfLocalEntryFile = CursorUtil.getColumnIndexOrThrow(_cursor, "localEntryFile");
          final int _cursorIndexOfIsSingleHtmlMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isSingleHtmlMode");
          // The mapping below matches getAllProjects row for row; only the WHERE clause differs.
          final List<AppProject> _result = new ArrayList<AppProject>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AppProject _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpVersionName;
            _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
            final String _tmpIconPath;
            if (_cursor.isNull(_cursorIndexOfIconPath)) {
              _tmpIconPath = null;
            } else {
              _tmpIconPath = _cursor.getString(_cursorIndexOfIconPath);
            }
            final String _tmpConfigJson;
            if (_cursor.isNull(_cursorIndexOfConfigJson)) {
              _tmpConfigJson = null;
            } else {
              _tmpConfigJson = _cursor.getString(_cursorIndexOfConfigJson);
            }
            final ProjectStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final String _tmpApkPath;
            if (_cursor.isNull(_cursorIndexOfApkPath)) {
              _tmpApkPath = null;
            } else {
              _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpLocalEntryFile;
            if (_cursor.isNull(_cursorIndexOfLocalEntryFile)) {
              _tmpLocalEntryFile = null;
            } else {
              _tmpLocalEntryFile = _cursor.getString(_cursorIndexOfLocalEntryFile);
            }
            final boolean _tmpIsSingleHtmlMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSingleHtmlMode);
            _tmpIsSingleHtmlMode = _tmp_1 != 0;
            // Built the same way as in getAllProjects.
            _item = new AppProject(_tmpId,_tmpAppName,_tmpUrl,_tmpPackageName,_tmpVersionName,_tmpIconPath,_tmpConfigJson,_tmpStatus,_tmpApkPath,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpLocalEntryFile,_tmpIsSingleHtmlMode);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Released when the callable is finalized, as in getAllProjects.
        _statement.release();
      }
    });
  }

  /**
   * Reads the whole table once and resumes with the list without watching for later changes;
   * getAllProjects is the variant that keeps emitting.
   */
  @Override
  public Object getAllProjectsOnce(final Continuation<? super List<AppProject>> $completion) {
    final String _sql = "SELECT * FROM app_projects ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // cancel the running read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps this read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AppProject>>() {
      @Override
      public List<AppProject> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
          final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
          final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "configJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfApkPath = CursorUtil.getColumnIndexOrThrow(_cursor, "apkPath");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfLocalEntryFile = CursorUtil.getColumnIndexOrThrow(_cursor, "localEntryFile");
          final int _cursorIndexOfIsSingleHtmlMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isSingleHtmlMode");
          // An empty table produces an empty list.
          final List<AppProject> _result = new ArrayList<AppProject>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AppProject _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpVersionName;
            _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
            final String _tmpIconPath;
            if (_cursor.isNull(_cursorIndexOfIconPath)) {
              _tmpIconPath = null;
            } else {
              _tmpIconPath = _cursor.getString(_cursorIndexOfIconPath);
            }
            final String _tmpConfigJson;
            if (_cursor.isNull(_cursorIndexOfConfigJson)) {
              _tmpConfigJson = null;
            } else {
              _tmpConfigJson = _cursor.getString(_cursorIndexOfConfigJson);
            }
            final ProjectStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final String _tmpApkPath;
            if (_cursor.isNull(_cursorIndexOfApkPath)) {
              _tmpApkPath = null;
            } else {
              _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpLocalEntryFile;
            if (_cursor.isNull(_cursorIndexOfLocalEntryFile)) {
              _tmpLocalEntryFile = null;
            } else {
              _tmpLocalEntryFile = _cursor.getString(_cursorIndexOfLocalEntryFile);
            }
            final boolean _tmpIsSingleHtmlMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSingleHtmlMode);
            _tmpIsSingleHtmlMode = _tmp_1 != 0;
            _item = new AppProject(_tmpId,_tmpAppName,_tmpUrl,_tmpPackageName,_tmpVersionName,_tmpIconPath,_tmpConfigJson,_tmpStatus,_tmpApkPath,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpLocalEntryFile,_tmpIsSingleHtmlMode);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow variants, the query runs only once, so it is released right after the
          // cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Looks up one project by id and resumes with it, or with null when no row has that id.
   */
  @Override
  public Object getProjectById(final long id,
      final Continuation<? super AppProject> $completion) {
    final String _sql = "SELECT * FROM app_projects WHERE id = ?";
    // The second argument is the number of bind parameters, here the single id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before execute, so the callable only runs the prepared query.
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AppProject>() {
      @Override
      public AppProject call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The same column lookup as the list readers, done even when no row matches.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "versionName");
          final int _cursorIndexOfIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "iconPath");
          final int _cursorIndexOfConfigJson = CursorUtil.getColumnIndexOrThrow(_cursor, "configJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfApkPath = CursorUtil.getColumnIndexOrThrow(_cursor, "apkPath");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfLocalEntryFile = CursorUtil.getColumnIndexOrThrow(_cursor, "localEntryFile");
          final int _cursorIndexOfIsSingleHtmlMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isSingleHtmlMode");
          final AppProject _result;
          // Only the first row is read; any further rows would be ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpAppName;
            _tmpAppName = _cursor.getString(_cursorIndexOfAppName);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpVersionName;
            _tmpVersionName = _cursor.getString(_cursorIndexOfVersionName);
            final String _tmpIconPath;
            if (_cursor.isNull(_cursorIndexOfIconPath)) {
              _tmpIconPath = null;
            } else {
              _tmpIconPath = _cursor.getString(_cursorIndexOfIconPath);
            }
            final String _tmpConfigJson;
            if (_cursor.isNull(_cursorIndexOfConfigJson)) {
              _tmpConfigJson = null;
            } else {
              _tmpConfigJson = _cursor.getString(_cursorIndexOfConfigJson);
            }
            final ProjectStatus _tmpStatus;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfStatus);
            _tmpStatus = __converters.toStatus(_tmp);
            final String _tmpApkPath;
            if (_cursor.isNull(_cursorIndexOfApkPath)) {
              _tmpApkPath = null;
            } else {
              _tmpApkPath = _cursor.getString(_cursorIndexOfApkPath);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpLocalEntryFile;
            if (_cursor.isNull(_cursorIndexOfLocalEntryFile)) {
              _tmpLocalEntryFile = null;
            } else {
              _tmpLocalEntryFile = _cursor.getString(_cursorIndexOfLocalEntryFile);
            }
            final boolean _tmpIsSingleHtmlMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSingleHtmlMode);
            _tmpIsSingleHtmlMode = _tmp_1 != 0;
            _result = new AppProject(_tmpId,_tmpAppName,_tmpUrl,_tmpPackageName,_tmpVersionName,_tmpIconPath,_tmpConfigJson,_tmpStatus,_tmpApkPath,_tmpCreatedAt,_tmpUpdatedAt,_tmpErrorMessage,_tmpLocalEntryFile,_tmpIsSingleHtmlMode);
          } else {
            // No matching row gives null, so callers must handle a missing project.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after its single use, as in getAllProjectsOnce.
          _statement.release();
        }
      }
    }, $completion);
  }
}
