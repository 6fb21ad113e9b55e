/*
 * Both methods declare the provider's checked failures, OperationApplicationException and
 * RemoteException, so callers must handle a failed apply or flush.
 */
package app.query;

import android.content.OperationApplicationException;
import android.os.RemoteException;

/** Applies a series of mutations. */
public interface BatchApplier {
  void applyBatch(Iterable<? extends Mutation<?>> batch)
      throws OperationApplicationException, RemoteException;

  void flush() throws OperationApplicationException, RemoteException;
}
