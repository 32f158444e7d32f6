/*
 * Room database with two tables at schema version 1: radioinfos keyed by cid and googlemymap keyed
 * by mid. createOpenHelper connects Room's open helper to SQL that creates or drops both tables,
 * and onOpen hands the opened database to Room and its invalidation tracker. Each DAO getter
 * creates its instance on first use and returns that same instance afterwards. clearAllTables
 * empties both tables in one transaction.
 */
package jp.valberen.searchrktncell.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room の AppDatabase 実装 (DAO の *_Impl と同様に手書き。Room 2.6.1)
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile so the unlocked first check in the getter sees an instance fully built by another
  // thread.
  private volatile RadioInfoDao _radioInfoDao;

  private volatile GoogleMyMapDao _googleMyMapDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // This is schema version 1. RoomOpenHelper compares the two hashes given at the end with the
    // one stored in an existing file, and a mismatch fails the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `radioinfos` (`cid` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `ta` INTEGER NOT NULL, `rsrp` INTEGER NOT NULL, PRIMARY KEY(`cid`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `googlemymap` (`mid` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, PRIMARY KEY(`mid`))");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `radioinfos`");
        db.execSQL("DROP TABLE IF EXISTS `googlemymap`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }
    }, "appdatabase-v1", "appdatabase-v1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two tables are watched for changes.
    return new InvalidationTracker(this, "radioinfos", "googlemymap");
  }

  @Override
  public void clearAllTables() {
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      // Both deletes commit together or not at all; endTransaction in finally rolls back if either
      // one throws.
      beginTransaction();
      _db.execSQL("DELETE FROM `radioinfos`");
      _db.execSQL("DELETE FROM `googlemymap`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RadioInfoDao.class, RadioInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GoogleMyMapDao.class, GoogleMyMapDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public RadioInfoDao radioInfoDao() {
    // Double-checked lazy creation: the fast path skips locking once the DAO exists, and the
    // second check under the lock keeps two threads from each creating one.
    if (_radioInfoDao != null) {
      return _radioInfoDao;
    }
    synchronized (this) {
      if (_radioInfoDao == null) {
        _radioInfoDao = new RadioInfoDao_Impl(this);
      }
      return _radioInfoDao;
    }
  }

  @Override
  public GoogleMyMapDao googleMyMapDao() {
    if (_googleMyMapDao != null) {
      return _googleMyMapDao;
    }
    synchronized (this) {
      if (_googleMyMapDao == null) {
        _googleMyMapDao = new GoogleMyMapDao_Impl(this);
      }
      return _googleMyMapDao;
    }
  }
}
