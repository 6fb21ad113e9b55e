package org.dmfs.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import androidx.annotation.Keep;

/**
 * Stores the given value for the read-only state of the given {@link Account} and authority.
 */
@Keep
public final class SetAuthorityReadOnly
{
    private final Account mAccount;
    private final String  mAuthority;


    public SetAuthorityReadOnly(Account account, String authority)
    {
        mAccount = account;
        mAuthority = authority;
    }


    public void process(Context context, Boolean value)
    {
        // Stores "true" or "false" under the key AuthorityReadOnly reads. A null value throws
        // here.
        AccountManager.get(context).setUserData(mAccount, mAuthority + '/' + "read-only", value.toString());
    }

}
