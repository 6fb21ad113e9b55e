/*
 * Restricts a query to one Android account by AND-ing equality checks on account_name and
 * account_type, bound in that order.
 */
package app.db.selection;

import android.accounts.Account;

public final class AccountSelection<Contract> extends DelegatingSelection<Contract> {

    public AccountSelection(Account account) {
        super(new AndSelection<Contract>(
                new EqualsSelection<Contract>("account_name", account.name),
                        new EqualsSelection<Contract>("account_type", account.type)));
    }


}
