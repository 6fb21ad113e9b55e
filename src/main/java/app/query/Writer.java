/*
 * Each method returns a builder that has not been built yet, leaving the caller to add values and
 * call build.
 */
package app.query;

import android.content.ContentProviderOperation;

/**
 * Creates {@link android.content.ContentProviderOperation.Builder}s for an entity.
 */
public interface Writer<T> {

  ContentProviderOperation.Builder insertOp(Scope scope);

  ContentProviderOperation.Builder updateOp(Scope scope);

  ContentProviderOperation.Builder deleteOp(Scope scope);
}
