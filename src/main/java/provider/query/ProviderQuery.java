/*
 * The innermost cursor loader: it turns a URI builder, column list, selection and optional sort
 * order into one ContentProviderClient query against a fixed base URI. The selection is rendered
 * to SQL text and argument values with OperationFactory.DEFAULT, and a null cursor from the
 * provider is replaced by an empty one.
 */
package provider.query;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.List;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import app.query.QueryFactory;
import app.query.UriBuilder;
import factory.UriQueryFactory;
import fallback.FallbackValue;
import operation.OperationFactory;
import optional.OptionalValue;

public final class ProviderQuery<T> implements CursorLoader<T> {
    private final ContentProviderClient client;
    private final Uri uri;

    public ProviderQuery(ContentProviderClient client, Uri uri) {
        this.client = client;
        this.uri = uri;
    }

    @Override
    public Cursor query(
            UriBuilder uriBuilder,
            ColumnList<? super T> projection,
            Projection<? super T> selection,
            OptionalValue<String> sortOrder) throws RemoteException {
        // Column values are gathered in the order the selection yields them; the provider binds
        // selection arguments to ? placeholders in order, so this order has to agree with the text
        // from describe.
        List<String> selectionArgs = new LinkedList<>();

        for (Projection.Column column : selection.columns(OperationFactory.DEFAULT)) {
            selectionArgs.add(column.value());
        }

        // Converted once and reused for the fallback cursor, so both cursors share the same
        // columns.
        String[] projectionArr = projection.toArray();
        // The builder is applied to a fresh builder from the base URI, so per-query changes never
        // alter the stored uri. An absent sort order becomes null, which leaves the order to the
        // provider.
        Cursor cursor =  this.client.query(
                uriBuilder.apply(uri.buildUpon()).build(),
                projectionArr,
                selection.describe(OperationFactory.DEFAULT).toString(),
                selectionArgs.toArray(new String[0]),
                new FallbackValue<>(sortOrder, null).value()
        );
        // ContentProviderClient.query can return null; an empty MatrixCursor keeps callers from
        // ever seeing null.
        return (cursor != null) ? cursor : new MatrixCursor(projectionArr);
    }

    @Override
    public QueryFactory<T> factory() {
        // The factory is rebuilt from the base URI alone.
        return new UriQueryFactory<>(uri);
    }
}
