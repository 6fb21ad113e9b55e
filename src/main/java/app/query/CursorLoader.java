/*
 * Runs a projected, optionally sorted query built from a UriBuilder and returns the Cursor, which
 * the caller must close; factory() supplies queries for the same contract.
 */
package app.query;

import android.database.Cursor;
import android.os.RemoteException;

public interface CursorLoader<T> {

  Cursor query(
      UriBuilder query,
      ColumnList<? super T> projection,
      Projection<? super T> cteProjection,
      optional.OptionalValue<String> sort)
      throws RemoteException;

  QueryFactory<T> factory();
}
