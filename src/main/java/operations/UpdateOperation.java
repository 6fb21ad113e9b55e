/*
 * Mutation that produces a content-provider update builder for a fixed URI. The scope is ignored
 * and toResult is always absent, so the operation yields no entity.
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
 * {@link Mutation} that updates the rows of a {@link Uri}.
 */
public final class UpdateOperation<T> implements Mutation<T>
{
    private final Uri uri;


    public UpdateOperation(Uri uri)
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
        // Values to write must still be added to the returned builder before it is built.
        return ContentProviderOperation.newUpdate(uri);
    }
}
