// Stand-in for the content-provider library's reference to a row that an insert operation creates:
// the row has no id yet, so it is dirty until a batch resolves it to the insert's back reference or
// result URI.
package results;

import android.content.ContentProviderOperation;

import app.query.Entity;
import app.query.Scope;
import optional.OptionalValue;
import optionals.Present;

public final class InsertedRow<T> implements Entity<T>
{
    public static <T> OptionalValue<Entity<T>> insertedRow()
    {
        return new Present<Entity<T>>(new InsertedRow<T>());
    }

    @Override
    public boolean isDirty()
    {
        return true;
    }

    @Override
    public ContentProviderOperation.Builder insertOp(Scope scope)
    {
        return resolved(scope).insertOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder updateOp(Scope scope)
    {
        return resolved(scope).updateOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder deleteOp(Scope scope)
    {
        return resolved(scope).deleteOp(scope);
    }

    private app.query.Writer<T> resolved(Scope scope)
    {
        app.query.Writer<T> writer = scope.bind(this);
        if (writer == this)
        {
            throw new IllegalStateException("The row has not been inserted in this batch");
        }
        return writer;
    }
}
