/*
 * Implements WelredorDb on Room's runtime. The open helper creates, drops and validates the
 * tables, the invalidation tracker watches them, clearAllTables empties them, and each DAO getter
 * builds its implementation on first use. Every table list here comes from WelredorDb.TABLES, so a
 * table added there is created, dropped, validated, cleared and tracked without further changes.
 * The hash 'welredor-db-6' is written to room_master_table on creation and also given to
 * RoomOpenHelper as the identity and legacy hash to compare on open.
 */
package com.welredor.android.common.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.events.dao.EventDao_Impl;
import app.events.dao.EventStore;
import app.metrics.MetricsRecorder;
import app.metrics.MetricsRecorder_Impl;
import app.usage.TpdUsageDao;
import app.usage.TpdUsageDaoImpl;

import db.AliasDao;
import db.AliasDao_Impl;
import db.ErrorDao;
import db.ErrorDao_Impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Room-style implementation of WelredorDb: the schema, its checks and the DAOs.
@SuppressWarnings({"unchecked", "deprecation"})
public final class WelredorDb_Impl extends WelredorDb {
  // Each DAO is cached in a volatile field. A DAO built under the lock is then visible to threads
  // that read the field without taking the lock.
  private volatile EventStore _eventStore;

  private volatile AliasDao _aliasDao;

  private volatile TpdUsageDao _tpdUsageDao;

  private volatile ErrorDao _errorDao;

  private volatile MetricsRecorder _metricsRecorder;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate(6) carries the schema version, which RoomOpenHelper compares with the stored
    // version to decide between creating, migrating or dropping.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // The statements run in the order of the TABLES map.
        for (final String _sql : WelredorDb.TABLES.values()) {
          db.execSQL(_sql);
        }
        // room_master_table holds the identity hash in the single row with id 42. INSERT OR
        // REPLACE keeps it at one row when creation runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'welredor-db-6')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Tables are dropped in map order, and the onDestructiveMigration callbacks run only after
        // every table is gone.
        for (final String _table : WelredorDb.TABLES.keySet()) {
          db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The open database is set first and tracking is initialised next, so the callbacks that
        // follow see both in place.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Each table must exist with the columns its CREATE statement names.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The pattern matches a backquoted name followed by a column type, so table clauses such
        // as PRIMARY KEY(`tag`) add nothing. For example, "`tag` TEXT NOT NULL" yields tag.
        final Pattern _column = Pattern.compile("`(\\w+)` (INTEGER|TEXT|REAL)");
        for (final Map.Entry<String, String> _table : WelredorDb.TABLES.entrySet()) {
          final Set<String> _expected = new HashSet<String>();
          final Matcher _matcher = _column.matcher(_table.getValue());
          while (_matcher.find()) {
            _expected.add(_matcher.group(1));
          }
          // TableInfo.read takes the columns as the database stores them. A table that does not
          // exist gives no columns and so fails the comparison.
          final Set<String> _found = TableInfo.read(db, _table.getKey()).columns.keySet();
          // Only column names are compared, as sets. A missing or extra column fails, but a
          // changed type or nullability passes. The first table that differs ends the check.
          if (!_expected.equals(_found)) {
            return new RoomOpenHelper.ValidationResult(false, _table.getKey() + "\n Expected: " + _expected + "\n Found: " + _found);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "welredor-db-6", "welredor-db-6");
    // The SQLite helper is built with the configured name and the callback above, from the factory
    // in the configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table in TABLES is tracked, and no shadow tables or views are registered.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, WelredorDb.TABLES.keySet().toArray(new String[0]));
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries are allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All the DELETEs run in one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      for (final String _table : WelredorDb.TABLES.keySet()) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs. VACUUM follows only when no outer
      // transaction is still open, since SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventStore.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(AliasDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TpdUsageDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ErrorDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(MetricsRecorder.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public EventStore eventDao() {
    // This is double-checked creation: the fast path reads the field without locking, and the
    // synchronized block makes only one EventDao_Impl when threads race.
    if (_eventStore != null) {
      return _eventStore;
    }
    synchronized(this) {
      if (_eventStore == null) {
        _eventStore = new EventDao_Impl(this);
      }
      return _eventStore;
    }
  }

  @Override
  public AliasDao aliasDao() {
    // This uses the same double-checked creation as eventDao, for the alias DAO.
    if (_aliasDao != null) {
      return _aliasDao;
    }
    synchronized(this) {
      if (_aliasDao == null) {
        _aliasDao = new AliasDao_Impl(this);
      }
      return _aliasDao;
    }
  }

  @Override
  public TpdUsageDao tpdUsageDao() {
    if (_tpdUsageDao != null) {
      return _tpdUsageDao;
    }
    synchronized(this) {
      if (_tpdUsageDao == null) {
        _tpdUsageDao = new TpdUsageDaoImpl(this);
      }
      return _tpdUsageDao;
    }
  }

  @Override
  public ErrorDao errorDao() {
    if (_errorDao != null) {
      return _errorDao;
    }
    synchronized(this) {
      if (_errorDao == null) {
        _errorDao = new ErrorDao_Impl(this);
      }
      return _errorDao;
    }
  }

  @Override
  public MetricsRecorder metricDao() {
    if (_metricsRecorder != null) {
      return _metricsRecorder;
    }
    synchronized(this) {
      if (_metricsRecorder == null) {
        _metricsRecorder = new MetricsRecorder_Impl(this);
      }
      return _metricsRecorder;
    }
  }
}
