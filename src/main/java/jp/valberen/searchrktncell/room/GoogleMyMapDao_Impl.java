/*
 * Adds, removes and lists rows of the googlemymap table, whose three text columns mid, name and
 * description may each be null. The constructor builds one insertion adapter and one deletion
 * adapter on the shared RoomDatabase. Each public method hands a Callable to
 * CoroutinesRoom.execute, which resumes the given continuation with the result. Writes wrap a
 * single adapter call in a transaction, and the load maps every cursor row into a new entity.
 */
package jp.valberen.searchrktncell.room;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GoogleMyMapDao_Impl implements GoogleMyMapDao {
  private final RoomDatabase db;

  // Compiled once and reused by every upsert. Because of INSERT OR REPLACE, a row that clashes on
  // a unique key is replaced rather than raising a constraint error.
  private final EntityInsertionAdapter<GoogleMyMapEntity> insertionAdapter;

  // Deletes match on mid alone; the name and description of the passed entity are never read.
  private final EntityDeletionOrUpdateAdapter<GoogleMyMapEntity> deletionAdapter;

  public GoogleMyMapDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<GoogleMyMapEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `googlemymap` (`mid`,`name`,`description`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoogleMyMapEntity value) {
        // Placeholders are 1-based and follow the column list in the INSERT text, so reordering
        // that list means renumbering these binds. A null getter binds SQL NULL instead of
        // failing.
        if (value.getMid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<GoogleMyMapEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `googlemymap` WHERE `mid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GoogleMyMapEntity value) {
        // A null mid binds NULL, and since `mid = NULL` is never true in SQL, such a delete
        // removes no rows.
        if (value.getMid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMid());
        }
      }
    };
  }

  @Override
  public Object upsert(final GoogleMyMapEntity googleMyMapEntity,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached, so an exception from insert rolls the write back.
        db.beginTransaction();
        try {
          insertionAdapter.insert(googleMyMapEntity);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final GoogleMyMapEntity googleMyMapEntity,
      Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          deletionAdapter.handle(googleMyMapEntity);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object loadAllGoogleMyMapEntities(
      Continuation<? super GoogleMyMapEntity[]> continuation) {
    final String _sql = "SELECT * FROM googlemymap";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false runs the read outside a transaction, and the cancellation signal lets a cancelled
    // coroutine abort the running query.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<GoogleMyMapEntity[]>() {
      @Override
      public GoogleMyMapEntity[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfMid = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          // The array is sized from the row count before iterating. An empty table therefore
          // yields a zero-length array, never null, and 3 rows fill indices 0 to 2.
          final GoogleMyMapEntity[] _result = new GoogleMyMapEntity[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final String _tmpMid;
            if (_cursor.isNull(_cursorIndexOfMid)) {
              _tmpMid = null;
            } else {
              _tmpMid = _cursor.getString(_cursorIndexOfMid);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final GoogleMyMapEntity _item = new GoogleMyMapEntity(_tmpMid,_tmpName,_tmpDescription);
            _result[_index] = _item;
            _index ++;
          }
          return _result;
        } finally {
          // Runs even when mapping throws. Once the statement is released back to the pool, it
          // must not be used again.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Empty because every column maps directly to String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
