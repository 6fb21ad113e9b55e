package addressbook;

import android.content.Context;

import org.dmfs.android.provider.addressbooks.AddressbookProvider;

/**
 * A {@link xc.a_2} that returns the authority of the {@link AddressbookProvider}.
 */
public final class AddressbookAuthorityProvider implements xc.a_2<String> {

    private final Context mContext;

    /**
     * Ctor.
     *
     * @param context Any {@link Context}; only its {@link Context#getApplicationContext() ApplicationContext} is kept.
     */
    public AddressbookAuthorityProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String value() {
        // The authority is looked up on every call, not cached.
        return AddressbookProvider.getAuthority(mContext);
    }
}
