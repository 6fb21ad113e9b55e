/*
 * Batch step that inserts a row into a fixed URI. It ignores the scope and reports the inserted
 * row as its result through InsertedRow.
 */
package operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import optional.OptionalValue;
import app.query.ContractBatch;
import app.query.Entity;
import app.query.Scope;
import results.InsertedRow;

/**
 * {@link ContractBatch} that inserts a row with empty values into a {@link Uri}.
 */
public class InsertOperation<T> implements ContractBatch<T>
{
    private final Uri uri;


    public InsertOperation(Uri uri)
    {
        this.uri = uri;
    }


    @Override
    public OptionalValue<Entity<T>> toResult()
    {
        return InsertedRow.insertedRow();
    }


    @Override
    public ContentProviderOperation.Builder toBuilder(Scope scope)
    {
        // The row starts with no column values, so any values must be added to the returned
        // builder.
        return ContentProviderOperation.newInsert(uri).withValues(new ContentValues());
    }
}
