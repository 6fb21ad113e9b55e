/*
 * Mutation that yields a content-provider delete builder for a fixed URI. It ignores the scope and
 * reports no result entity.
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
 * {@link Mutation} that deletes the rows of a {@link Uri}.
 */
public final class DeleteOperation<T> implements Mutation<T>
{
    private final Uri uri;


    public DeleteOperation(Uri uri)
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
        // Unless a selection is added to the returned builder, the delete covers all rows the URI
        // addresses.
        return ContentProviderOperation.newDelete(uri);
    }
}
