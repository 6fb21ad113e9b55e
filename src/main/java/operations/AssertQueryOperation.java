/*
 * Mutation that builds a content-provider assert-query operation for a fixed URI. The scope is
 * ignored, and toResult is always absent, so no entity is produced.
 */
package operations;

import android.content.ContentProviderOperation;
import android.net.Uri;

import optionals.Absent;
import optional.OptionalValue;
import app.query.Entity;
import app.query.Mutation;
import app.query.Scope;

/**
 * {@link Mutation} that asserts a query on a {@link Uri}.
 */
public final class AssertQueryOperation<T> implements Mutation<T>
{
    private final Uri uri;


    public AssertQueryOperation(Uri uri)
    {
        this.uri = uri;
    }


    @Override
    public OptionalValue<Entity<T>> toResult()
    {
        return Absent.absent();
    }


    @Override
    public ContentProviderOperation.Builder toBuilder(Scope scope)
    {
        // Returns a bare builder, to which expected values or counts can still be added.
        return ContentProviderOperation.newAssertQuery(uri);
    }
}
