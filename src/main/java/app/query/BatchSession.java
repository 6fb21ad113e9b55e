/*
 * Collects mutation batches, opens a Scope against a ContentProviderClient and reports its size;
 * add returns a BatchSession, so calls can be chained.
 */
package app.query;

import android.content.ContentProviderClient;
import android.content.OperationApplicationException;
import android.os.RemoteException;

public interface BatchSession {
  Scope open(ContentProviderClient provider)
      throws OperationApplicationException, RemoteException;

  BatchSession add(Iterable<? extends Mutation<?>> batch);

  int size();
}
