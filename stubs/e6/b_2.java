// Stand-in for e6.b_2, the content-provider library's loader of a content URI through a provider
// client (shortened name).
package e6;

import android.content.ContentProviderClient;
import android.net.Uri;

import provider.query.DelegatingQuery;
import provider.query.ProviderQuery;

public final class b_2<T> extends DelegatingQuery<T>
{
    public b_2(ContentProviderClient client, Uri uri)
    {
        super(new ProviderQuery<T>(client, uri));
    }
}
