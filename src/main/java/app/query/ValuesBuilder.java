/*
 * Adds its values to a given operation builder under a Scope and returns a builder.
 */
package app.query;

import android.content.ContentProviderOperation;

public interface ValuesBuilder<T> {

  ContentProviderOperation.Builder applyTo(
      Scope scope, ContentProviderOperation.Builder builder);
}
