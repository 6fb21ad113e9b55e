// Stand-in for app.query.p_2, the shortened library name of the URI builder that the account URI
// builders implement; it is an app.query.UriBuilder whose method is called a().
package app.query;

import android.net.Uri;

/**
 * A {@link UriBuilder} that the account URI builders implement under the method name a().
 */
public interface p_2 extends UriBuilder
{
    Uri.Builder a(Uri.Builder builder);

    @Override
    default Uri.Builder apply(Uri.Builder builder)
    {
        return a(builder);
    }
}
