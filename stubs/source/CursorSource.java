// Stand-in for the content-provider library's writer for a row that was read from a cursor: its
// operations are those of the row's entity as bound in the given scope.
package source;

import android.content.ContentProviderOperation;

import app.query.Row;
import app.query.Scope;
import app.query.Writer2;

public final class CursorSource<T> implements Writer2<T>
{
    private final Row<T> row;

    public CursorSource(Row<T> row)
    {
        this.row = row;
    }

    @Override
    public ContentProviderOperation.Builder insertOp(Scope scope)
    {
        return scope.bind(row.entity()).insertOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder updateOp(Scope scope)
    {
        return scope.bind(row.entity()).updateOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder deleteOp(Scope scope)
    {
        return scope.bind(row.entity()).deleteOp(scope);
    }
}
