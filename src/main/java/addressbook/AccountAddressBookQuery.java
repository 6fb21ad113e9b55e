package addressbook;

import android.accounts.Account;

import app.query.k_2;

import org.dmfs.android.provider.addressbooks.AddressBookUris.AddressBooksUri;

/**
 * Matches the rows whose account name and account type are those of the given {@link Account}.
 */
public final class AccountAddressBookQuery extends uc.a_2<k_2<AddressBooksUri>> {

    /**
     * A row must match both account name and account type. Name alone is not enough when accounts
     * of different types share a name.
     */
    public AccountAddressBookQuery(Account account) {
        super(new tc.a_2<>(
                new AccountPredicate<>("_account_name", account.name),
                new AccountPredicate<>("_account_type", account.type)));
    }
}
