/*
 * Reads and writes tpd_usage rows through Room. Inserts let the database assign ids, deletes
 * remove one row by id or every row, and reads return a count, a user's newest row, or a Flowable
 * of all rows, oldest first. Each write runs in its own transaction. Reads map the four columns
 * back into TpdUsage, with DateConverter turning stored longs into Date and MapConverter turning
 * stored text into a map. insertWithLimit runs the superclass's logic in one transaction, so its
 * steps commit or roll back together.
 */
package app.usage;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.RxRoom;

import converters.DateConverter;
import converters.MapConverter;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import model.TpdUsage;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TpdUsageDaoImpl extends TpdUsageDao {
  // Every query, statement and transaction in this class goes through this database.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert. It supplies the SQL and the value
  // bindings.
  private final EntityInsertionAdapter<TpdUsage> __insertionAdapterOfTpdUsage;

  private final EntityDeletionOrUpdateAdapter<TpdUsage> __deletionAdapterOfTpdUsage;

  // A statement shared by deleteAll calls. It must be handed back with release() after each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TpdUsageDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTpdUsage = new EntityInsertionAdapter<TpdUsage>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds NULL when the id is 0, so the database assigns the id instead of
        // storing 0. OR ABORT makes a constraint conflict fail this statement. Placeholders 1 to 4
        // match the bindings in bind() below.
        return "INSERT OR ABORT INTO `tpd_usage` (`id`,`time`,`userId`,`tpdSegments`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final TpdUsage entity) {
        // An id of 0 is turned into NULL by nullif in the SQL.
        statement.bindLong(1, entity.getId());
        // A null Date is stored as NULL and any other is stored as the long that DateConverter
        // produces. Reads reverse this with DateConverter.toDate.
        final Long _timestamp = DateConverter.fromDate(entity.getTime());
        if (_timestamp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _timestamp);
        }
        if (entity.getUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUserId());
        }
        // The segments map is stored as text made by MapConverter.fromMap. MapConverter.toMap
        // turns it back into a map on every read path.
        final String _segmentsJson = MapConverter.fromMap(entity.getTpdSegments());
        if (_segmentsJson == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _segmentsJson);
        }
      }
    };
    this.__deletionAdapterOfTpdUsage = new EntityDeletionOrUpdateAdapter<TpdUsage>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id only, so the other fields of the passed entity have no effect.
        return "DELETE FROM `tpd_usage` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final TpdUsage entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The statement has no WHERE clause, so every row in the table is deleted.
        final String _query = "\n"
                + "        DELETE FROM tpd_usage\n"
                + "    ";
        return _query;
      }
    };
  }

  // Reports no converter classes as required for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.<Class<?>>emptyList();
  }

  @Override
  protected int countUsages() {
    final String _sql = "\n"
            + "        SELECT COUNT(*) from tpd_usage \n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row. The 0 branch only covers a cursor that has no first row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Runs even when reading throws, so the cursor is closed and release() is called on every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected long insertUsage(final TpdUsage usage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id. A constraint conflict throws, because the statement uses OR
      // ABORT.
      final long _result = __insertionAdapterOfTpdUsage.insertAndReturnId(usage);
      // If insertAndReturnId() throws, setTransactionSuccessful() is skipped and endTransaction() in the finally block still runs.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteUsage(final TpdUsage tpdUsage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle() returns the number of rows removed: 0 when no row has that id.
      _total += __deletionAdapterOfTpdUsage.handle(tpdUsage);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before beginTransaction() and handed back through release() after endTransaction(), even when executeUpdateDelete()
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is not used, so callers can't tell how many rows were removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public io.reactivex.Flowable<java.util.List<TpdUsage>> observeUsages() {
    final String _sql = "\n"
            + "        SELECT * from tpd_usage \n"
            + "        ORDER BY time ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The same _statement serves every call() of this Callable. release() runs only from finalize, so it
    // must not be released inside call().
    return RxRoom.createFlowable(__db, true, new String[]{"tpd_usage"}, new Callable<java.util.List<TpdUsage>>() {
      @Override
      public java.util.List<TpdUsage> call() throws Exception {
        // Reading inside a transaction gives every emission a consistent snapshot. It is marked
        // successful even though it only reads.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // Columns are found by name, so the column order of SELECT * doesn't matter. A missing
            // column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfTpdSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "tpdSegments");
            final java.util.List<TpdUsage> _result = new ArrayList<TpdUsage>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final TpdUsage _item;
              final long _tmpId;
              // The id is read without a null check, unlike the other three columns.
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final Date _tmpTime;
              final Long _timestamp;
              if (_cursor.isNull(_cursorIndexOfTime)) {
                _timestamp = null;
              } else {
                _timestamp = _cursor.getLong(_cursorIndexOfTime);
              }
              _tmpTime = DateConverter.toDate(_timestamp);
              final String _tmpUserId;
              if (_cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
              }
              final Map<String, Object> _tmpTpdSegments;
              final String _segmentsJson;
              if (_cursor.isNull(_cursorIndexOfTpdSegments)) {
                _segmentsJson = null;
              } else {
                _segmentsJson = _cursor.getString(_cursorIndexOfTpdSegments);
              }
              _tmpTpdSegments = MapConverter.toMap(_segmentsJson);
              // Constructor arguments go in the order id, time, userId, segments.
              _item = new TpdUsage(_tmpId,_tmpTime,_tmpUserId,_tmpTpdSegments);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // Called when the Callable is garbage-collected. Only then does the shared statement go
        // back to Room.
        _statement.release();
      }
    });
  }

  @Override
  public List<Long> insertWithLimit(final int limit, final TpdUsage usage) throws IOException {
    __db.beginTransaction();
    try {
      // The base class logic runs between beginTransaction() and setTransactionSuccessful(). An IOException skips setTransactionSuccessful() and still reaches
      // endTransaction().
      final List<Long> _result = super.insertWithLimit(limit, usage);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected java.util.List<TpdUsage> getLatestForUser(final String userId) throws IOException {
    // ORDER BY time DESC with LIMIT 1 gives a list of at most one row: the user's newest one.
    final String _sql = "\n"
            + "        SELECT * from tpd_usage \n"
            + "        WHERE userId = ?\n"
            + "        ORDER BY time DESC\n"
            + "        LIMIT 1\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // In SQL, "userId = NULL" matches no row, so a null userId always gives an empty list.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfTpdSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "tpdSegments");
      final java.util.List<TpdUsage> _result = new ArrayList<TpdUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TpdUsage _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Date _tmpTime;
        final Long _timestamp;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _timestamp = null;
        } else {
          _timestamp = _cursor.getLong(_cursorIndexOfTime);
        }
        _tmpTime = DateConverter.toDate(_timestamp);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final Map<String, Object> _tmpTpdSegments;
        final String _segmentsJson;
        if (_cursor.isNull(_cursorIndexOfTpdSegments)) {
          _segmentsJson = null;
        } else {
          _segmentsJson = _cursor.getString(_cursorIndexOfTpdSegments);
        }
        _tmpTpdSegments = MapConverter.toMap(_segmentsJson);
        _item = new TpdUsage(_tmpId,_tmpTime,_tmpUserId,_tmpTpdSegments);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // This statement serves one query only, so it is released right away, unlike the one in
      // observeUsages.
      _statement.release();
    }
  }
}
