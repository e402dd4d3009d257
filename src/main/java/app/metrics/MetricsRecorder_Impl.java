/*
 * Keeps metric contexts and their metrics in the metric_context and metric tables through Room's
 * insertion and deletion adapters and raw queries. It extends MetricsRecorder, and wraps its
 * submitMetrics and recordMetric in a database transaction, so whatever those write commits
 * together or rolls back together. The protected methods do single inserts, deletes and counts,
 * each in its own transaction. The two Flowables query again each time Room reports a change to
 * their table.
 */
package app.metrics;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.Metric;
import app.model.MetricContext;

import converters.DateConverter;
import converters.MapConverter;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

// Room-style access to the `metric_context` and `metric` tables.
@SuppressWarnings({"unchecked", "deprecation"})
public final class MetricsRecorder_Impl extends MetricsRecorder {
  private final RoomDatabase __db;

  // The id is bound through nullif(?, 0), so an id of 0 is inserted as NULL and SQLite assigns a
  // new rowid. OR ABORT makes a constraint conflict fail the insert.
  private final EntityInsertionAdapter<MetricContext> __insertionAdapterOfMetricContext;

  private final EntityInsertionAdapter<Metric> __insertionAdapterOfMetric;

  private final EntityDeletionOrUpdateAdapter<MetricContext> __deletionAdapterOfMetricContext;

  private final EntityDeletionOrUpdateAdapter<Metric> __deletionAdapterOfMetric;

  public MetricsRecorder_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMetricContext = new EntityInsertionAdapter<MetricContext>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `metric_context` (`id`,`type`,`subtype`,`name`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MetricContext value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        stmt.bindLong(3, value.getSubtype());
        stmt.bindString(4, value.getName());
      }
    };
    // time is stored as a Long from DateConverter, and dimensions as a String from MapConverter.
    // Either one becomes SQL NULL when its converter returns null.
    this.__insertionAdapterOfMetric = new EntityInsertionAdapter<Metric>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `metric` (`id`,`name`,`value`,`time`,`contextId`,`dimensions`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Metric value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindDouble(3, value.getValue());
        final Long _tmp = DateConverter.fromDate(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        stmt.bindLong(5, value.getContextId());
        final String _tmp_1 = MapConverter.fromMap(value.getDimensions());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
      }
    };
    // Both deletion adapters match on id alone; the other fields of the entity play no part.
    this.__deletionAdapterOfMetricContext = new EntityDeletionOrUpdateAdapter<MetricContext>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `metric_context` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MetricContext value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfMetric = new EntityDeletionOrUpdateAdapter<Metric>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `metric` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Metric value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  // Returns an empty list, so no type converters need to be supplied when this class is set up.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void submitMetrics(final MetricContext context, final List<Metric> metrics) {
    // setTransactionSuccessful is reached only if the superclass method returns normally. If it
    // throws, endTransaction rolls back everything it wrote.
    __db.beginTransaction();
    try {
      super.submitMetrics(context, metrics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void recordMetric(final int type, final int subtype, final String contextName, final String name,
      final double value, final Map<String, ?> dimensions, final Date time) {
    __db.beginTransaction();
    try {
      super.recordMetric(type, subtype, contextName, name, value, dimensions, time);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int getBatchSize() {
    // Counts every stored metric, across all contexts.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM metric", 0);
    return count(_statement);
  }

  @Override
  protected int countPending(final long id) {
    // Counts only the metrics whose contextId matches the given context id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM metric WHERE contextId = ?", 1);
    _statement.bindLong(1, id);
    return count(_statement);
  }

  private int count(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Yields 0 if the cursor has no row.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      // The statement is released after the cursor is closed, in the finally block, so it is also
      // released when the read throws.
      _statement.release();
    }
  }

  @Override
  protected int deleteContext(final MetricContext context) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is 0 if no context has that id.
      final int _total = __deletionAdapterOfMetricContext.handle(context);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected int deleteMetrics(final Metric... metrics) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All the given metrics are deleted in one transaction, and the count of deleted rows is
      // returned.
      final int _total = __deletionAdapterOfMetric.handleMultiple(metrics);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected List<MetricContext> queryContexts(final int subtype, final int type, final String name) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT * FROM metric_context WHERE subtype = ? AND type = ? AND name = ?", 3);
    // Values are bound in placeholder order: subtype, type, then name.
    _statement.bindLong(1, subtype);
    _statement.bindLong(2, type);
    _statement.bindString(3, name);
    __db.assertNotSuspendingTransaction();
    try {
      return readContexts(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public Flowable<List<MetricContext>> observeContexts() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM metric_context", 0);
    // The Flowable runs readContexts again after each change to metric_context. Because every run
    // reuses the same statement, it is released only in finalize.
    return RxRoom.createFlowable(__db, false, new String[]{"metric_context"}, new Callable<List<MetricContext>>() {
      @Override
      public List<MetricContext> call() throws Exception {
        return readContexts(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<MetricContext> readContexts(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfSubtype = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      // The list is sized from the cursor's row count before the rows are read.
      final List<MetricContext> _result = new ArrayList<MetricContext>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new MetricContext(_cursor.getLong(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfType),
            _cursor.getInt(_cursorIndexOfSubtype), _cursor.getString(_cursorIndexOfName)));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public Flowable<List<Metric>> observeMetrics(final long id) {
    // Sorted oldest first; in SQLite, rows with a NULL time come first in ascending order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM metric WHERE contextId = ? ORDER BY time ASC", 1);
    _statement.bindLong(1, id);
    return RxRoom.createFlowable(__db, false, new String[]{"metric"}, new Callable<List<Metric>>() {
      @Override
      public List<Metric> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfContextId = CursorUtil.getColumnIndexOrThrow(_cursor, "contextId");
          final int _cursorIndexOfDimensions = CursorUtil.getColumnIndexOrThrow(_cursor, "dimensions");
          final List<Metric> _result = new ArrayList<Metric>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // NULL is checked before getLong, so a missing time becomes a null Date and not 0.
            final Long _tmp = _cursor.isNull(_cursorIndexOfTime) ? null : _cursor.getLong(_cursorIndexOfTime);
            _result.add(new Metric(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfName),
                _cursor.getDouble(_cursorIndexOfValue), DateConverter.toDate(_tmp), _cursor.getLong(_cursorIndexOfContextId),
                MapConverter.toMap(_cursor.getString(_cursorIndexOfDimensions))));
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
  protected long insertContext(final MetricContext metricContext) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId gives the rowid of the new context, which is assigned by SQLite when the
      // id was 0.
      final long _result = __insertionAdapterOfMetricContext.insertAndReturnId(metricContext);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected long saveMetric(final Metric metric) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Gives the new metric's rowid; on a conflict the insert aborts and the transaction is not
      // committed.
      final long _result = __insertionAdapterOfMetric.insertAndReturnId(metric);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
