/*
 * Stores, updates, counts and reads rows of the SQLite `events` table for EventEntity objects
 * through Room. Writes go through two binding adapters for whole entities and three reusable
 * statements for deletes and the remote-id update. Reads map each cursor row back into an
 * EventEntity using the static DateConverter, StringListConverter and MapConverter calls. The
 * Flowable counts re-run whenever Room reports a change to `events`, while each Single list runs
 * once per subscription inside a transaction. addEvents and trimTo run the inherited EventStore
 * logic inside one transaction, so whatever it writes through this class commits or rolls back
 * together.
 */
package app.events.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import converters.DateConverter;
import converters.MapConverter;
import converters.StringListConverter;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import model.EventEntity;

// Room-style access to the `events` table.
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDao_Impl extends EventStore {
  // The single database that every adapter, statement and query below runs against, and the owner
  // of all transactions begun here.
  private final RoomDatabase __db;

  // Binds an EventEntity into the INSERT below. Its placeholder order must match the column list.
  private final EntityInsertionAdapter<EventEntity> __insertionAdapterOfEventEntity;

  // Binds an EventEntity into the UPDATE below. The id is bound twice: once as a new value and once in
  // the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<EventEntity> __updateAdapterOfEventEntity;

  // Reusable compiled DELETE keyed on userId. Each call acquires it, binds, runs and releases it,
  // so it is not held between calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUser;

  // Reusable compiled UPDATE that saveEvent uses to set welredorId and time for a single id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateRemoteId;

  // Reusable compiled DELETE of the `count` rows with the smallest time, bound and run by
  // deleteOldest.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  // Only builds the adapters and statements and stores them. No SQL runs here; each query string
  // is handed over when its adapter or statement first needs it.
  public EventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT makes a constraint conflict, such as a nonzero id that already exists, fail
    // the statement and raise an error instead of replacing the row.
    this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL. A new EventEntity can therefore carry id 0 and still
        // get a stored id, such as the values returned from insertEvents.
        return "INSERT OR ABORT INTO `events` (`id`,`userId`,`name`,`time`,`sessionId`,`visitId`,`segments`,`properties`,`welredorId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      // Binds the nine placeholders in column order: id, userId, name, time, sessionId, visitId,
      // segments, properties, welredorId. Each nullable value is bound as NULL when absent,
      // because the statement is reused and a position must not keep an earlier value.
      @Override
      public void bind(final SupportSQLiteStatement stmt, final EventEntity value) {
        // id is bound with no null check. The nullif in the query then turns 0 into NULL.
        stmt.bindLong(1, value.getId());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        // time is stored as the Long that DateConverter returns. A null result is stored as NULL,
        // and the loaders pass it back to DateConverter.toDate as null.
        final Long _tmp = DateConverter.fromDate(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSessionId());
        }
        if (value.getVisitId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVisitId());
        }
        // The segment list is stored as one text value. The loaders rebuild it with
        // StringListConverter.toList, so the two converter methods must stay in step.
        final String _tmp_1 = StringListConverter.fromList(value.getSegments());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        // Properties are stored as one text value from MapConverter.fromMap and read back with
        // MapConverter.toMap.
        final String _tmp_2 = MapConverter.fromMap(value.getProperties());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        // The welredorId column is filled from getRemoteId. The column name and the property name
        // differ on purpose throughout this class.
        if (value.getRemoteId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRemoteId());
        }
      }
    };
    // UPDATE OR ABORT matches on id only. An entity whose id has no row changes nothing and adds 0
    // to the count returned by handleMultiple.
    this.__updateAdapterOfEventEntity = new EntityDeletionOrUpdateAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `events` SET `id` = ?,`userId` = ?,`name` = ?,`time` = ?,`sessionId` = ?,`visitId` = ?,`segments` = ?,`properties` = ?,`welredorId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final EventEntity value) {
        // Position 1 receives the same id as position 10, so an update rewrites every column but
        // never moves a row to a different id.
        stmt.bindLong(1, value.getId());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        final Long _tmp = DateConverter.fromDate(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSessionId());
        }
        if (value.getVisitId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVisitId());
        }
        final String _tmp_1 = StringListConverter.fromList(value.getSegments());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2 = MapConverter.fromMap(value.getProperties());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        // The remote id goes into the welredorId column here as well, at the same position as in
        // the insert.
        if (value.getRemoteId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRemoteId());
        }
        // Position 10 is the WHERE id, the only position that picks which row changes.
        stmt.bindLong(10, value.getId());
      }
    };
    // The newlines and indentation in this text are whitespace to SQLite and do not change the
    // statement.
    this.__preparedStmtOfDeleteByUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("\n");
        // A NULL bound userId never satisfies `userId = ?`, so deleteByUser(null) deletes no rows,
        // not the rows that lack a userId.
        _stringBuilder.append("        DELETE FROM events\n");
        _stringBuilder.append("        WHERE userId = ?\n");
        _stringBuilder.append("        ");
        return _stringBuilder.toString();
      }
    };
    this.__preparedStmtOfUpdateRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("\n");
        _stringBuilder.append("        UPDATE events\n");
        // Both columns change in one statement, so a row's remote id and its time are never left
        // half-updated.
        _stringBuilder.append("        SET welredorId = ?, time = ?\n");
        _stringBuilder.append("        WHERE id = ?\n");
        _stringBuilder.append("        ");
        return _stringBuilder.toString();
      }
    };
    // Deletes the oldest rows in one statement by first picking their ids in a subquery.
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("\n");
        _stringBuilder.append("        DELETE FROM events\n");
        _stringBuilder.append("        WHERE id IN ( SELECT id\n");
        _stringBuilder.append("                      FROM events\n");
        // SQLite sorts NULL first in ascending order, so rows with no time are deleted before any
        // dated row. Rows with equal times may be removed in any order.
        _stringBuilder.append("                      ORDER BY time ASC\n");
        // The bound count limits the subquery. For example, with 10 rows and count 3, the three
        // earliest are deleted. Count 0 deletes none, and SQLite treats a negative LIMIT as no
        // limit, which selects every row.
        _stringBuilder.append("                      LIMIT ?)\n");
        _stringBuilder.append("    ");
        return _stringBuilder.toString();
      }
    };
  }

  // Reports no converter classes for Room to supply. The converters here are called directly as
  // static methods.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Deletes all events for one user. The statement handle is always handed back through release in the
  // finally block, even when executeUpdateDelete throws.
  @Override
  public void deleteByUser(final String userId) {
    // Room's guard that this blocking call is not made from inside a suspending transaction. It
    // runs before the shared statement is taken.
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, or a fresh one if it is already in use.
    // Every bind below overwrites position 1.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUser.acquire();
    if (userId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, userId);
    }
    // setTransactionSuccessful is reached only when executeUpdateDelete returns normally. endTransaction runs on every path.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUser.release(_stmt);
    }
  }

  // Emits the row count, then emits again whenever Room sees the `events` table change. The query
  // runs outside a transaction (the false flag).
  @Override
  public io.reactivex.Flowable<Integer> observeSize() {
    final String _sql = "\n        SELECT count(*) from events\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array is what ties re-emission to writes on `events`. A query over another
    // table would need that table listed too.
    return RxRoom.createFlowable(__db, false, new String[]{"events"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) returns exactly one non-null row, so the value emitted is the count, for
          // example 0 for an empty table.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is reused for every re-run of the Flowable, so it is returned to Room's
      // pool only when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot, blocking count of all rows, run on the caller's thread.
  @Override
  public int size() {
    final String _sql = "\n        SELECT count(*) from events\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The 0 branch only covers a cursor with no row. count(*) itself always yields one.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is used once here, so it is released right after the cursor closes rather than
      // in a finalizer.
      _statement.release();
    }
  }

  // Counts rows whose welredorId is the literal 'UNPUBLISHED' and whose userId is set, and
  // re-emits on every change to `events`.
  @Override
  public io.reactivex.Flowable<Integer> observePendingCount() {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT COUNT(*) from events\n");
    // The value is spliced into the SQL text between single quotes as a string literal, not bound.
    // That is why the query is acquired with 0 arguments.
    _stringBuilder.append("        WHERE welredorId = '");
    _stringBuilder.append("UNPUBLISHED");
    _stringBuilder.append("'\n");
    // Rows with a NULL userId are left out, so they are counted by observeUnprocessedCount
    // instead.
    _stringBuilder.append("        AND userId is not NULL\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[]{"events"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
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

  // Returns how many rows were deleted, as reported by executeUpdateDelete. For example, count 5
  // on a table of 3 rows returns 3.
  @Override
  protected int deleteOldest(final int count) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
    // The int count is widened to long for the LIMIT placeholder.
    _stmt.bindLong(1, count);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      // The result is captured before the commit, and the return happens after
      // setTransactionSuccessful, so a failed delete throws instead of returning a number.
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOldest.release(_stmt);
    }
  }

  // Counts rows with a NULL userId, the same rows loadUnprocessedEvents returns. It re-emits on
  // every change to `events`.
  @Override
  protected io.reactivex.Flowable<Integer> observeUnprocessedCount() {
    // COUNT(*) already produces a single row, so LIMIT 1 leaves the result unchanged.
    final String _sql = "\n        SELECT COUNT(*) FROM events\n        WHERE userId is NULL\n        LIMIT 1\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[]{"events"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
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

  // Wraps the inherited addEvents, along with any inserts and trims it makes, between beginTransaction and endTransaction. setTransactionSuccessful
  // is called only if the inherited call returns without throwing.
  @Override
  public List<Long> addEvents(final int maxStored, final EventEntity... events) {
    __db.beginTransaction();
    try {
      final List<Long> _result = super.addEvents(maxStored, events);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the inherited trim inside one transaction. Any transaction begun by this class's methods
  // during the call nests inside it, and only this outer commit makes the trim permanent.
  @Override
  public void trimTo(final int maxEvents) {
    __db.beginTransaction();
    try {
      super.trimTo(maxEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns one user's rows ordered oldest first, leaving out those marked 'INVALID'.
  @Override
  public Single<List<EventEntity>> loadEvents(final String userId) {
    // `welredorId != 'INVALID'` is not true for a NULL welredorId, so rows with no remote id are
    // also left out. Rows tied on time come back in no fixed order.
    final String _sql = "\n        SELECT * from events\n        WHERE userId = ?\n        AND welredorId != 'INVALID'\n        ORDER BY time ASC\n        ";
    // The userId is bound now, when the Single is built, so every subscription to it reads the
    // same user.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null userId binds NULL, and `userId = NULL` matches nothing, so the Single then yields an
    // empty list.
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    // The callable runs on each subscription, on whatever thread the subscriber uses, so it must
    // not be subscribed on the main thread.
    return RxRoom.createSingle(new Callable<List<EventEntity>>() {
      @Override
      public List<EventEntity> call() throws Exception {
        // The query and all row reads share one transaction, which endTransaction below always
        // closes.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // Column positions are looked up by name once per query. A missing column throws here,
            // before any row is read.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfVisitId = CursorUtil.getColumnIndexOrThrow(_cursor, "visitId");
            final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
            final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
            // The welredorId column is read into the entity's remote id, mirroring the insert
            // binding.
            final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "welredorId");
            // The list is sized up front to the row count, and rows are added in cursor order,
            // which follows ORDER BY time.
            final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final EventEntity _item;
              final long _tmpId;
              // id is read without a null check. A NULL id would read as 0.
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpUserId;
              if (_cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfTime);
              }
              final Date _tmpTime;
              // A NULL time reaches DateConverter.toDate as null, and the converter decides the
              // resulting Date.
              _tmpTime = DateConverter.toDate(_tmp);
              final String _tmpSessionId;
              if (_cursor.isNull(_cursorIndexOfSessionId)) {
                _tmpSessionId = null;
              } else {
                _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
              }
              final String _tmpVisitId;
              if (_cursor.isNull(_cursorIndexOfVisitId)) {
                _tmpVisitId = null;
              } else {
                _tmpVisitId = _cursor.getString(_cursorIndexOfVisitId);
              }
              final List<String> _tmpSegments;
              final String _tmp_1;
              if (_cursor.isNull(_cursorIndexOfSegments)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getString(_cursorIndexOfSegments);
              }
              // The stored texts are turned back into a list and a map by the same converter
              // classes that wrote them. A NULL column reaches the converter as null.
              _tmpSegments = StringListConverter.toList(_tmp_1);
              final Map<String, Object> _tmpProperties;
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfProperties)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfProperties);
              }
              _tmpProperties = MapConverter.toMap(_tmp_2);
              final String _tmpRemoteId;
              if (_cursor.isNull(_cursorIndexOfRemoteId)) {
                _tmpRemoteId = null;
              } else {
                _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
              }
              // Argument order must match the EventEntity constructor: id, userId, name, time,
              // sessionId, visitId, segments, properties, remote id.
              _item = new EventEntity(_tmpId,_tmpUserId,_tmpName,_tmpTime,_tmpSessionId,_tmpVisitId,_tmpSegments,_tmpProperties,_tmpRemoteId);
              _result.add(_item);
            }
            // setTransactionSuccessful is called only after every row has been mapped. An exception while mapping skips
            // it, and endTransaction still runs.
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
        // The query is held for the life of the Single, since it may be subscribed more than once,
        // and is returned to the pool when the callable is collected.
        _statement.release();
      }
    });
  }

  // Sets the remote id and time of the row with the given id. If no row has that id, nothing
  // changes and no error is raised.
  @Override
  public void saveEvent(final long id, final Date time, final String remoteId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRemoteId.acquire();
    // A null remoteId stores NULL in welredorId. loadEvents then leaves that row out, because NULL
    // fails its `!= 'INVALID'` test.
    if (remoteId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, remoteId);
    }
    final Long _tmp = DateConverter.fromDate(time);
    if (_tmp == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindLong(2, _tmp);
    }
    // The id goes last because it fills the WHERE placeholder, the third `?` in the statement.
    _stmt.bindLong(3, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRemoteId.release(_stmt);
    }
  }

  // Inserts the whole array in one transaction and returns the new row ids in input order.
  @Override
  protected List<Long> insertEvents(final EventEntity... events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any insert aborts on a conflict, the exception skips setTransactionSuccessful. The
      // batch is then rolled back as a whole, and no earlier row in it remains.
      final List<Long> _result = __insertionAdapterOfEventEntity.insertAndReturnIdsList(events);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every row with no userId, oldest first. The query takes no arguments, so one query
  // object serves every subscription.
  @Override
  public Single<List<EventEntity>> loadUnprocessedEvents() {
    final String _sql = "\n        SELECT * FROM events\n        WHERE userId is NULL\n        ORDER BY time ASC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<EventEntity>>() {
      @Override
      public List<EventEntity> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfVisitId = CursorUtil.getColumnIndexOrThrow(_cursor, "visitId");
            final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
            final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
            final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "welredorId");
            final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final EventEntity _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpUserId;
              if (_cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfTime);
              }
              final Date _tmpTime;
              _tmpTime = DateConverter.toDate(_tmp);
              final String _tmpSessionId;
              if (_cursor.isNull(_cursorIndexOfSessionId)) {
                _tmpSessionId = null;
              } else {
                _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
              }
              final String _tmpVisitId;
              if (_cursor.isNull(_cursorIndexOfVisitId)) {
                _tmpVisitId = null;
              } else {
                _tmpVisitId = _cursor.getString(_cursorIndexOfVisitId);
              }
              final List<String> _tmpSegments;
              final String _tmp_1;
              if (_cursor.isNull(_cursorIndexOfSegments)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getString(_cursorIndexOfSegments);
              }
              _tmpSegments = StringListConverter.toList(_tmp_1);
              final Map<String, Object> _tmpProperties;
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfProperties)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfProperties);
              }
              _tmpProperties = MapConverter.toMap(_tmp_2);
              final String _tmpRemoteId;
              if (_cursor.isNull(_cursorIndexOfRemoteId)) {
                _tmpRemoteId = null;
              } else {
                _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
              }
              _item = new EventEntity(_tmpId,_tmpUserId,_tmpName,_tmpTime,_tmpSessionId,_tmpVisitId,_tmpSegments,_tmpProperties,_tmpRemoteId);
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
        _statement.release();
      }
    });
  }

  // Returns, once per subscription, the rows counted by observePendingCount: welredorId equal to
  // 'UNPUBLISHED' and userId set, oldest first.
  @Override
  public Single<List<EventEntity>> observePending() {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * from events\n");
    // As in observePendingCount, the marker is written into the SQL text as a quoted literal, so
    // the query binds no arguments.
    _stringBuilder.append("        WHERE welredorId = '");
    _stringBuilder.append("UNPUBLISHED");
    _stringBuilder.append("'\n");
    _stringBuilder.append("        AND userId is not NULL\n");
    _stringBuilder.append("        ORDER BY time ASC\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<EventEntity>>() {
      @Override
      public List<EventEntity> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfVisitId = CursorUtil.getColumnIndexOrThrow(_cursor, "visitId");
            final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
            final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
            final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "welredorId");
            final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final EventEntity _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpUserId;
              if (_cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
              } else {
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
              }
              final String _tmpName;
              if (_cursor.isNull(_cursorIndexOfName)) {
                _tmpName = null;
              } else {
                _tmpName = _cursor.getString(_cursorIndexOfName);
              }
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfTime);
              }
              final Date _tmpTime;
              _tmpTime = DateConverter.toDate(_tmp);
              final String _tmpSessionId;
              if (_cursor.isNull(_cursorIndexOfSessionId)) {
                _tmpSessionId = null;
              } else {
                _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
              }
              final String _tmpVisitId;
              if (_cursor.isNull(_cursorIndexOfVisitId)) {
                _tmpVisitId = null;
              } else {
                _tmpVisitId = _cursor.getString(_cursorIndexOfVisitId);
              }
              final List<String> _tmpSegments;
              final String _tmp_1;
              if (_cursor.isNull(_cursorIndexOfSegments)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getString(_cursorIndexOfSegments);
              }
              _tmpSegments = StringListConverter.toList(_tmp_1);
              final Map<String, Object> _tmpProperties;
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfProperties)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfProperties);
              }
              _tmpProperties = MapConverter.toMap(_tmp_2);
              final String _tmpRemoteId;
              if (_cursor.isNull(_cursorIndexOfRemoteId)) {
                _tmpRemoteId = null;
              } else {
                _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
              }
              _item = new EventEntity(_tmpId,_tmpUserId,_tmpName,_tmpTime,_tmpSessionId,_tmpVisitId,_tmpSegments,_tmpProperties,_tmpRemoteId);
              _result.add(_item);
            }
            // The commit comes only after every row is mapped. A converter exception skips it and
            // leaves the list unreturned.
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
        _statement.release();
      }
    });
  }

  // Updates each entity's row by id in one transaction and returns the total number of rows
  // changed. For example, 3 entities where one id is no longer stored return 2.
  @Override
  public int updateEvents(final List<EventEntity> events) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple binds and runs the update once per entity and sums the affected-row counts.
      // The total starts at 0, so an empty list returns 0.
      _total += __updateAdapterOfEventEntity.handleMultiple(events);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      // A failure on any entity skips the commit, and the earlier updates in this call are rolled
      // back with it.
      __db.endTransaction();
    }
  }
}
