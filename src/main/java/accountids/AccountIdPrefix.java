package accountids;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Optional;

import accountinfo.AttendeeWriter;
import handlers.DefaultAccountHandler;
import loading.IntValueEntity;

/**
 * The stored provider data of accounts whose provider id (user data "provider_id") starts with the given prefix, e.g.
 * those of providers the provider's API gives.
 */
public final class AccountIdPrefix implements IntValueEntity
{
    private final String prefix;


    public AccountIdPrefix(String prefix)
    {
        this.prefix = prefix;
    }


    @Override
    public Optional<AttendeeWriter> load(Context context, Account account) throws Exception
    {
        String providerId = AccountManager.get(context).getUserData(account, "provider_id");
        if (providerId == null || !providerId.startsWith(prefix))
        {
            return Optional.empty();
        }
        return new DefaultAccountHandler().load(context, account);
    }
}
