// Stand-in for the content-provider library's reference to a row that was read from a table: the row
// is addressed by its "_id" through the table's query factory.
package entity;

import android.content.ContentProviderOperation;

import account.IdentityUriBuilder;
import app.db.selection.EqualsSelection;
import app.query.ColumnValues;
import app.query.Entity;
import app.query.QueryFactory;
import app.query.Scope;

public final class QueryEntity<T> implements Entity<T>
{
    private final QueryFactory<T> table;
    private final ColumnValues<T> values;

    public QueryEntity(QueryFactory<T> table, ColumnValues<T> values)
    {
        this.table = table;
        this.values = values;
    }

    @Override
    public boolean isDirty()
    {
        // the row exists in the table
        return false;
    }

    @Override
    public ContentProviderOperation.Builder insertOp(Scope scope)
    {
        // the row exists, so writing it is an update of that row
        return updateOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder updateOp(Scope scope)
    {
        return table.queryView(IdentityUriBuilder.IDENTITY, new EqualsSelection<T>("_id", id())).toBuilder(scope);
    }

    @Override
    public ContentProviderOperation.Builder deleteOp(Scope scope)
    {
        return table.queryRaw(IdentityUriBuilder.IDENTITY, new EqualsSelection<T>("_id", id())).toBuilder(scope);
    }

    private String id()
    {
        return values.read("_id", (String s) -> s).value();
    }
}
