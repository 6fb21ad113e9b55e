// Stand-in for the content-provider library's back reference: the row that the operation at the given
// index of the same batch inserts into the given table URI.
package result;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.BaseColumns;

import app.query.Scope;
import app.query.Writer2;

public final class IndexResult<T> implements Writer2<T>
{
    private final Uri uri;
    private final int index;

    public IndexResult(Uri uri, int index)
    {
        this.uri = uri;
        this.index = index;
    }

    @Override
    public ContentProviderOperation.Builder insertOp(Scope scope)
    {
        // the row exists once its insert has run, so writing it again is an update
        return updateOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder updateOp(Scope scope)
    {
        return ContentProviderOperation.newUpdate(uri)
                .withSelection(BaseColumns._ID + "=?", new String[] { "-1" })
                .withSelectionBackReference(0, index);
    }

    @Override
    public ContentProviderOperation.Builder deleteOp(Scope scope)
    {
        return ContentProviderOperation.newDelete(uri)
                .withSelection(BaseColumns._ID + "=?", new String[] { "-1" })
                .withSelectionBackReference(0, index);
    }
}
