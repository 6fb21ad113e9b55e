/*
 * Produces table batches and view, raw and plain query mutations from a UriBuilder and projection,
 * plus a CursorLoader bound to a given ContentProviderClient.
 */
package app.query;

import android.content.ContentProviderClient;

/** Provides factory methods for creating queries. */
public interface QueryFactory<T> {

  ContractBatch<T> queryTable(UriBuilder builder);

  Mutation<T> queryView(UriBuilder uriBuilder, Projection<? super T> projection);

  Mutation<T> queryRaw(UriBuilder uriBuilder, Projection<? super T> projection);

  Mutation<T> query(UriBuilder uriBuilder, Projection<? super T> projection);

  CursorLoader<T> createSource(ContentProviderClient provider);
}
