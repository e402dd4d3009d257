/*
 * Implements the alias queries on the `aliases` table through Room's runtime. An insertion adapter
 * writes entities, a Flowable re-reads the whole table whenever it changes, and two shared
 * statements delete by tag or by expiry. Each write runs in its own transaction.
 * deleteAliasesExpiredBefore wraps the inherited logic in one outer transaction, so any reads and
 * deletes that logic makes here commit or roll back together.
 */
package db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import converters.DateConverter;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import model.AliasEntity;

// Room-style access to the `aliases` table.
@SuppressWarnings({"unchecked", "deprecation"})
public final class AliasDao_Impl extends AliasDao {
  private final RoomDatabase __db;

  // Writes with INSERT OR REPLACE, so storing an entity whose tag (the primary key) already exists
  // replaces that row instead of failing.
  private final EntityInsertionAdapter<AliasEntity> __insertionAdapterOfAliasEntity;

  // Compiled once and reused; each use pairs acquire with release in a finally block, so the
  // statement is handed back even when the delete throws.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlias;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  public AliasDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAliasEntity = new EntityInsertionAdapter<AliasEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `aliases` (`tag`,`alias`,`priority`,`expiry`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final AliasEntity value) {
        stmt.bindString(1, value.getTag());
        stmt.bindString(2, value.getAlias());
        if (value.getPriority() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getPriority());
        }
        // Expiry is stored as the Long from DateConverter; a null result binds SQL NULL, which the
        // `expiry <= ?` deletes never match.
        final Long _tmp = DateConverter.fromDate(value.getExpiry());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteAlias = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM aliases WHERE tag = ?";
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A row is expired when its expiry is at or before the bound time: for time 1000, expiry
        // 1000 is deleted and 1001 kept. A NULL expiry compares as unknown and is never deleted.
        return "DELETE FROM aliases WHERE expiry <= ?";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Flowable<List<AliasEntity>> aliases() {
    final String _sql = "SELECT * FROM aliases";
    // The query has no arguments and is released in the callable's finalize, so it stays usable
    // for as long as the Flowable may re-run it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom re-runs the callable and emits a fresh list each time a write invalidates the
    // `aliases` table; false means the query is not run inside a transaction.
    return RxRoom.createFlowable(__db, false, new String[]{"aliases"}, new Callable<List<AliasEntity>>() {
      @Override
      public List<AliasEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
          final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "expiry");
          final List<AliasEntity> _result = new ArrayList<AliasEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpTag = _cursor.getString(_cursorIndexOfTag);
            final String _tmpAlias = _cursor.getString(_cursorIndexOfAlias);
            final Integer _tmpPriority;
            // isNull is checked first so a NULL priority comes back as null rather than as a
            // number.
            if (_cursor.isNull(_cursorIndexOfPriority)) {
              _tmpPriority = null;
            } else {
              _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            }
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfExpiry)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfExpiry);
            }
            final Date _tmpExpiry = DateConverter.toDate(_tmp);
            _result.add(new AliasEntity(_tmpTag, _tmpAlias, _tmpPriority, _tmpExpiry));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Long> insertAliases(final AliasEntity... aliases) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per given alias, in the same order, all inside the single transaction,
      // so a failure part way rolls back every insert.
      final List<Long> _result = __insertionAdapterOfAliasEntity.insertAndReturnIdsList(aliases);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAlias(final String tag) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlias.acquire();
    _stmt.bindString(1, tag);
    __db.beginTransaction();
    try {
      // The count of deleted rows: 0 when no alias has the tag, at most 1 because tag is the
      // primary key.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAlias.release(_stmt);
    }
  }

  @Override
  public List<String> deleteAliasesExpiredBefore(final long time) {
    // Only begins the transaction; the inherited method supplies the result, and an exception from
    // it skips setTransactionSuccessful so endTransaction rolls back.
    __db.beginTransaction();
    try {
      final List<String> _result = super.deleteAliasesExpiredBefore(time);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected List<String> expiredTags(final long time) {
    // Uses the same predicate as the shared delete statement, so inside one transaction the tags
    // listed here are the rows that delete removes.
    final String _sql = "SELECT tag FROM aliases WHERE expiry <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Column 0 is tag, the only column selected.
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  protected int deleteExpired(final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
    _stmt.bindLong(1, time);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteExpired.release(_stmt);
    }
  }
}
