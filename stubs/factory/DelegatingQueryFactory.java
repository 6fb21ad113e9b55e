// Stand-in for the content-provider library's delegating table: a table that hands every call to the table it is built on.
package factory;

import android.content.ContentProviderClient;

import app.query.ContractBatch;
import app.query.CursorLoader;
import app.query.Mutation;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;

public abstract class DelegatingQueryFactory<T> implements QueryFactory<T>
{
    private final QueryFactory<T> delegate;


    public DelegatingQueryFactory(QueryFactory<T> delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public final ContractBatch<T> queryTable(UriBuilder builder)
    {
        return delegate.queryTable(builder);
    }


    @Override
    public final Mutation<T> queryView(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryView(uriBuilder, projection);
    }


    @Override
    public final Mutation<T> queryRaw(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.queryRaw(uriBuilder, projection);
    }


    @Override
    public final Mutation<T> query(UriBuilder uriBuilder, Projection<? super T> projection)
    {
        return delegate.query(uriBuilder, projection);
    }


    @Override
    public final CursorLoader<T> createSource(ContentProviderClient provider)
    {
        return delegate.createSource(provider);
    }
}
