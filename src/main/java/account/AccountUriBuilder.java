/*
 * Decorates another URI builder: it runs the delegate first, then appends the account's name and
 * type as the Calendars account query parameters, so these two parameters follow whatever the
 * delegate added.
 */
package account;

import android.accounts.Account;
import android.net.Uri;
import android.provider.CalendarContract;

import app.query.UriBuilder;
import app.query.p_2;

public final class AccountUriBuilder implements p_2 {

    private final UriBuilder delegate;
    private final Account account;

    public AccountUriBuilder(Account account, UriBuilder delegate) {
        this.delegate = delegate;
        this.account = account;
    }

    @Override
    public Uri.Builder a(Uri.Builder builder) {
        return delegate.apply(builder)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
    }
}
