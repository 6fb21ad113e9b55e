package org.dmfs.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import androidx.annotation.Keep;

import function.Evaluator;

/**
 * Returns the read-only state as {@link Boolean} stored for the given {@link Account} and authority.
 */
@Keep
public final class AuthorityReadOnly implements Evaluator<Context, Boolean>
{
    private final Account mAccount;
    private final String  mAuthority;


    public AuthorityReadOnly(Account account, String authority)
    {
        mAccount = account;
        mAuthority = authority;
    }


    @Override
    public Boolean value(Context context)
    {
        // The key must match SetAuthorityReadOnly, for example "a.b/read-only" for authority
        // "a.b". Boolean.valueOf gives true only for "true" in any case, so a missing entry (null)
        // reads as false.
        return Boolean.valueOf(AccountManager.get(context).getUserData(mAccount, mAuthority + '/' + "read-only"));
    }

}
