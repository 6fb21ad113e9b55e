package account;

import android.net.Uri;
import android.provider.ContactsContract;

import app.query.p_2;

/**
 * Marks the URI as coming from a sync adapter. The contacts constant uses the same query parameter
 * name as the calendar one.
 */
public final class SyncAdapterUriBuilder implements p_2 {

    private final p_2 delegate;

    public SyncAdapterUriBuilder(p_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public Uri.Builder a(Uri.Builder builder) {
        return delegate.a(builder)
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
    }
}
