// Stand-in for the content-provider library's reference to a row by its content URI, such as the URI
// an insert returned.
package result;

import android.content.ContentProviderOperation;
import android.net.Uri;

import app.query.Scope;
import app.query.Writer2;

public final class UriResult<T> implements Writer2<T>
{
    private final Uri uri;

    public UriResult(Uri uri)
    {
        this.uri = uri;
    }

    @Override
    public ContentProviderOperation.Builder insertOp(Scope scope)
    {
        // the row exists, so writing it is an update
        return updateOp(scope);
    }

    @Override
    public ContentProviderOperation.Builder updateOp(Scope scope)
    {
        return ContentProviderOperation.newUpdate(uri);
    }

    @Override
    public ContentProviderOperation.Builder deleteOp(Scope scope)
    {
        return ContentProviderOperation.newDelete(uri);
    }
}
