/*
 * Implements ErrorDao on the `errors` table through Room's runtime. getAll returns a Flow that
 * re-reads the unsubmitted errors whenever the table changes, and markSubmitted builds its IN list
 * on each call. insertIfBelowQuota runs the inherited count-then-insert inside one transaction, so
 * countSince and insert see the same rows. Platform values are stored by enum name, and HostApp is
 * flattened into the packageName and appVersion columns.
 */
package db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.platform.Platform;

import com.welredor.android.internal.errorreporting.db.model.HostApp;

import converters.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

import model.ErrorRecord;

// Room-style access to the `errors` table.
@SuppressWarnings({"unchecked", "deprecation"})
public final class ErrorDao_Impl extends ErrorDao {
  private final RoomDatabase __db;

  // Inserts with OR ABORT, so a row whose id already exists makes the insert throw instead of
  // replacing it.
  private final EntityInsertionAdapter<ErrorRecord> __insertionAdapterOfErrorRecord;

  public ErrorDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfErrorRecord = new EntityInsertionAdapter<ErrorRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns the default id 0 into NULL so SQLite assigns the next rowid; a record
        // with id 5 is written as id 5.
        return "INSERT OR ABORT INTO `errors` (`id`,`platform`,`appSDKVersion`,`nativeSDKVersion`,`JSSDKVersion`,`errorDate`,`userId`,`errorMessage`,`stackTrace`,`additionalDetails`,`deviceName`,`submitted`,`packageName`,`appVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final ErrorRecord value) {
        stmt.bindLong(1, value.getId());
        // The enum's name is stored, and __Platform_stringToEnum reads it back with valueOf, so
        // renaming a Platform constant makes older rows unreadable.
        stmt.bindString(2, __Platform_enumToString(value.getPlatform()));
        bindNullable(stmt, 3, value.getAppSDKVersion());
        bindNullable(stmt, 4, value.getNativeSDKVersion());
        bindNullable(stmt, 5, value.getJSSDKVersion());
        final Long _tmp = DateConverter.fromDate(value.getErrorDate());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        bindNullable(stmt, 7, value.getUserId());
        stmt.bindString(8, value.getErrorMessage());
        bindNullable(stmt, 9, value.getStackTrace());
        bindNullable(stmt, 10, value.getAdditionalDetails());
        bindNullable(stmt, 11, value.getDeviceName());
        // Stored as 1 or 0; getAll selects the rows with 0.
        stmt.bindLong(12, value.getSubmitted() ? 1 : 0);
        // The embedded HostApp's two fields go into their own bind parameters, 13 and 14.
        final HostApp _tmpHostApp = value.getHostApp();
        bindNullable(stmt, 13, _tmpHostApp.getPackageName());
        bindNullable(stmt, 14, _tmpHostApp.getAppVersion());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Flow<List<ErrorRecord>> getAll() {
    final String _sql = "SELECT * FROM errors WHERE submitted = 0 ORDER BY errorDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // CoroutinesRoom re-runs the query and emits a new list each time the `errors` table is
    // invalidated, for example after markSubmitted.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"errors"}, new Callable<List<ErrorRecord>>() {
      @Override
      public List<ErrorRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
          final int _cursorIndexOfAppSDKVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appSDKVersion");
          final int _cursorIndexOfNativeSDKVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "nativeSDKVersion");
          final int _cursorIndexOfJSSDKVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "JSSDKVersion");
          final int _cursorIndexOfErrorDate = CursorUtil.getColumnIndexOrThrow(_cursor, "errorDate");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfStackTrace = CursorUtil.getColumnIndexOrThrow(_cursor, "stackTrace");
          final int _cursorIndexOfAdditionalDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "additionalDetails");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceName");
          final int _cursorIndexOfSubmitted = CursorUtil.getColumnIndexOrThrow(_cursor, "submitted");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final List<ErrorRecord> _result = new ArrayList<ErrorRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final HostApp _tmpHostApp = new HostApp(
                _cursor.getString(_cursorIndexOfPackageName), _cursor.getString(_cursorIndexOfAppVersion));
            // A NULL errorDate is passed on as null rather than read as 0.
            final Long _tmp = _cursor.isNull(_cursorIndexOfErrorDate) ? null : _cursor.getLong(_cursorIndexOfErrorDate);
            // Arguments follow ErrorRecord's constructor order, in which hostApp comes before
            // deviceName.
            _result.add(new ErrorRecord(
                _cursor.getLong(_cursorIndexOfId),
                __Platform_stringToEnum(_cursor.getString(_cursorIndexOfPlatform)),
                _cursor.getString(_cursorIndexOfAppSDKVersion),
                _cursor.getString(_cursorIndexOfNativeSDKVersion),
                _cursor.getString(_cursorIndexOfJSSDKVersion),
                DateConverter.toDate(_tmp),
                _cursor.getString(_cursorIndexOfUserId),
                _cursor.getString(_cursorIndexOfErrorMessage),
                _cursor.getString(_cursorIndexOfStackTrace),
                _cursor.getString(_cursorIndexOfAdditionalDetails),
                _tmpHostApp,
                _cursor.getString(_cursorIndexOfDeviceName),
                _cursor.getInt(_cursorIndexOfSubmitted) != 0));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the acquired query only when the callable is collected, since the Flow may re-run
      // it at any time.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void markSubmitted(final long... ids) {
    __db.assertNotSuspendingTransaction();
    // A fresh statement per call with one placeholder per id: ids 4 and 7 give `IN (?,?)`, with 4
    // bound at index 1 and 7 at index 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE errors SET submitted = 1 WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.length);
    _stringBuilder.append(")");
    // Compiled here rather than shared because the placeholder count changes with ids.length.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insertIfBelowQuota(final ErrorRecord record, final Date since, final int limit) {
    // Count and insert run in one transaction. With limit 3 and 2 errors since the date, the
    // record is stored and its id returned; with 3 errors it is skipped and null is returned.
    __db.beginTransaction();
    try {
      final Long _result = super.insertIfBelowQuota(record, since, limit);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected int countSince(final Date since) {
    final String _sql = "SELECT COUNT(*) FROM errors WHERE errorDate >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null conversion binds NULL, against which `>=` matches no row, giving a count of 0.
    final Long _tmp = DateConverter.fromDate(since);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // COUNT(*) yields one row even on an empty table; the 0 is only a fallback.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected long insert(final ErrorRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite gave the new row.
      final long _result = __insertionAdapterOfErrorRecord.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Binds SQL NULL for a null string, since bindString does not take null.
  private static void bindNullable(final SupportSQLiteStatement stmt, final int index, final String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static String __Platform_enumToString(final Platform _value) {
    return _value.name();
  }

  // valueOf throws IllegalArgumentException for a name that no Platform constant has, which fails
  // the whole getAll read.
  private static Platform __Platform_stringToEnum(final String _value) {
    return Platform.valueOf(_value);
  }
}
