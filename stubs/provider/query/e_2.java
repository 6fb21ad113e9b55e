// Stand-in for provider.query.e_2, a shortened library class: a cursor loader that queries as the sync
// adapter of the given account (provider.query.AuthenticatedQuery).
package provider.query;

import android.accounts.Account;

import app.query.CursorLoader;

public final class e_2<T> extends DelegatingQuery<T>
{
    public e_2(Account account, CursorLoader<T> delegate)
    {
        super(new AuthenticatedQuery<>(account, delegate));
    }
}
