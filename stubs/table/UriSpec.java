// Stand-in for the content-provider library's table location: the content URI of a table.
package table;

import android.net.Uri;

public final class UriSpec<T>
{
    private final Uri uri;

    public UriSpec(Uri uri)
    {
        this.uri = uri;
    }

    public Uri uri()
    {
        return uri;
    }
}
