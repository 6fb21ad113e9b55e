// Stand-in for the content-provider library's table at a content URI: inserts, updates (queryView),
// deletes (queryRaw) and assertions (query) on its rows, and a cursor loader reading them.
package factory;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.query.ContractBatch;
import app.query.CursorLoader;
import app.query.Entity;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.Scope;
import app.query.UriBuilder;
import operations.AssertQueryOperation;
import operations.DeleteOperation;
import operations.InsertOperation;
import operations.UpdateOperation;
import optional.OptionalValue;
import provider.query.ProviderQuery;

public final class UriQueryFactory<T> implements QueryFactory<T>
{
    private final Uri uri;

    public UriQueryFactory(Uri uri)
    {
        this.uri = uri;
    }

    @Override
    public ContractBatch<T> queryTable(UriBuilder builder)
    {
        return new InsertOperation<>(uri(builder));
    }

    @Override
    public Mutation<T> queryView(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return new Selected<>(new UpdateOperation<T>(uri(uriBuilder)), projection);
    }

    @Override
    public Mutation<T> queryRaw(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return new Selected<>(new DeleteOperation<T>(uri(uriBuilder)), projection);
    }

    @Override
    public Mutation<T> query(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return new Selected<>(new AssertQueryOperation<T>(uri(uriBuilder)), projection);
    }

    @Override
    public CursorLoader<T> createSource(ContentProviderClient provider)
    {
        return new ProviderQuery<>(provider, uri);
    }

    private Uri uri(UriBuilder builder)
    {
        return builder.apply(uri.buildUpon()).build();
    }

    /**
     * A mutation limited to the rows that match a selection.
     */
    private static final class Selected<T> implements Mutation<T>
    {
        private final Mutation<T> delegate;
        private final Projection<? super T> selection;

        Selected(Mutation<T> delegate, Projection<? super T> selection)
        {
            this.delegate = delegate;
            this.selection = selection;
        }

        @Override
        public ContentProviderOperation.Builder toBuilder(Scope scope)
        {
            List<String> args = new ArrayList<>();
            for (Projection.Column column : selection.columns(scope))
            {
                args.add(column.value());
            }
            return delegate.toBuilder(scope).withSelection(selection.describe(scope).toString(), args.toArray(new String[0]));
        }

        @Override
        public OptionalValue<Entity<T>> toResult()
        {
            return delegate.toResult();
        }
    }
}
