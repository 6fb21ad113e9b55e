// Stand-in for the content-provider library's ClientTable: the raw contacts table of the contacts
// provider, read through the given provider client (the client a contacts sync adapter is handed).
package table;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import optional.OptionalValue;
import provider.query.ProviderQuery;

public final class ClientTable<T> implements CursorLoader<T>
{
    private final CursorLoader<T> delegate;


    public ClientTable(ContentProviderClient client)
    {
        this.delegate = new ProviderQuery<T>(client, ContactsContract.RawContacts.CONTENT_URI);
    }


    @Override
    public Cursor query(UriBuilder uriBuilder, ColumnList<? super T> projection, Projection<? super T> selection, OptionalValue<String> sortOrder)
        throws RemoteException
    {
        return delegate.query(uriBuilder, projection, selection, sortOrder);
    }


    @Override
    public QueryFactory<T> factory()
    {
        return delegate.factory();
    }
}
