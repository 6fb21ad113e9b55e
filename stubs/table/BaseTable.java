// Stand-in for the content-provider library's table base class: the operations and queries on the
// table at the given location.
package table;

import android.content.ContentProviderClient;

import app.query.ContractBatch;
import app.query.CursorLoader;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import factory.UriQueryFactory;

public abstract class BaseTable<T> implements QueryFactory<T>
{
    private final QueryFactory<T> delegate;

    public BaseTable(UriSpec<T> spec)
    {
        this.delegate = new UriQueryFactory<>(spec.uri());
    }

    @Override
    public ContractBatch<T> queryTable(UriBuilder builder)
    {
        return delegate.queryTable(builder);
    }

    @Override
    public Mutation<T> queryView(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryView(uriBuilder, projection);
    }

    @Override
    public Mutation<T> queryRaw(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryRaw(uriBuilder, projection);
    }

    @Override
    public Mutation<T> query(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.query(uriBuilder, projection);
    }

    @Override
    public CursorLoader<T> createSource(ContentProviderClient provider)
    {
        return delegate.createSource(provider);
    }
}
