/*
 * Runs the delegate builder first, then appends the caller-is-sync-adapter query parameter set to
 * true, so the provider request is flagged as coming from a sync adapter.
 */
package account;

import android.net.Uri;
import android.provider.ContactsContract;

import app.query.UriBuilder;
import app.query.p_2;

public final class SyncAdapterUriBuilder implements p_2 {

    private final UriBuilder delegate;

    public SyncAdapterUriBuilder(UriBuilder delegate) {
        this.delegate = delegate;
    }

    @Override
    public Uri.Builder a(Uri.Builder builder) {
        return delegate.apply(builder)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
    }
}
