/*
 * One provider operation: a builder produced within a Scope, plus an optional resulting Entity.
 */
package app.query;

import android.content.ContentProviderOperation;

public interface Mutation<T> {
  ContentProviderOperation.Builder toBuilder(Scope scope);

  optional.OptionalValue<Entity<T>> toResult();
}
