/*
 * Stores and reads rows of radioinfos, each holding a numeric cid, a latitude and longitude, and
 * two integer readings, ta and rsrp. Alongside the upsert, delete-by-entity and load-all
 * operations, it offers a bulk delete built on a reusable shared statement. Every operation goes
 * through CoroutinesRoom.execute against the same RoomDatabase. The write callables open and close
 * their own transaction, while the load runs without one and can be cancelled.
 */
package jp.valberen.searchrktncell.room;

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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RadioInfoDao_Impl implements RadioInfoDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<RadioInfoEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<RadioInfoEntity> deletionAdapter;

  // Holds one compiled unconditional delete. Each call borrows it with acquire and must hand it
  // back with release so later calls can reuse it.
  private final SharedSQLiteStatement deleteAllStatement;

  public RadioInfoDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<RadioInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // An incoming row that conflicts on a unique key overwrites the stored one, so repeated
        // upserts of the same cid leave a single row.
        return "INSERT OR REPLACE INTO `radioinfos` (`cid`,`lat`,`lon`,`ta`,`rsrp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RadioInfoEntity value) {
        // Every field is bound without a null check. lat and lon are bound as doubles, and cid, ta
        // and rsrp as longs, in the column order of the INSERT text.
        stmt.bindLong(1, value.getCid());
        stmt.bindDouble(2, value.getLat());
        stmt.bindDouble(3, value.getLon());
        stmt.bindLong(4, value.getTa());
        stmt.bindLong(5, value.getRsrp());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<RadioInfoEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `radioinfos` WHERE `cid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RadioInfoEntity value) {
        // Only cid selects the row to remove, so an entity carrying other lat, lon, ta or rsrp
        // values still deletes the stored row with that cid.
        stmt.bindLong(1, value.getCid());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from radioinfos";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final RadioInfoEntity radioInfo, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(radioInfo);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final RadioInfoEntity radioInfo, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          deletionAdapter.handle(radioInfo);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins and released in the finally
        // block after endTransaction, so it goes back to the shared slot even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
          // With no WHERE clause this clears every row; on an already empty table it changes
          // nothing and does not fail.
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object loadAllRadioInfos(Continuation<? super RadioInfoEntity[]> continuation) {
    final String _sql = "SELECT * FROM radioinfos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps this read outside a transaction, and the signal lets a cancelled caller stop the
    // query early.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<RadioInfoEntity[]>() {
      @Override
      public RadioInfoEntity[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfTa = CursorUtil.getColumnIndexOrThrow(_cursor, "ta");
          final int _cursorIndexOfRsrp = CursorUtil.getColumnIndexOrThrow(_cursor, "rsrp");
          // The array is allocated from getCount before the loop, and each pass fills the next
          // slot: 5 rows fill indices 0 through 4, and an empty table gives a zero-length array.
          final RadioInfoEntity[] _result = new RadioInfoEntity[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final long _tmpCid;
            _tmpCid = _cursor.getLong(_cursorIndexOfCid);
            final float _tmpLat;
            _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
            final float _tmpLon;
            _tmpLon = _cursor.getFloat(_cursorIndexOfLon);
            final int _tmpTa;
            _tmpTa = _cursor.getInt(_cursorIndexOfTa);
            final int _tmpRsrp;
            _tmpRsrp = _cursor.getInt(_cursorIndexOfRsrp);
            // The values are passed positionally in the order cid, lat, lon, ta, rsrp, so they
            // must stay in step with the constructor's parameter order.
            final RadioInfoEntity _item = new RadioInfoEntity(_tmpCid,_tmpLat,_tmpLon,_tmpTa,_tmpRsrp);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even if a column lookup throws for
          // a missing column.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Empty because every column is read with a plain cursor getter and needs no type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
