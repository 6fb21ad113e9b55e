/*
 * Collects the providers stored with the device accounts whose type is the string the resource id
 * resolves to, loading each one through a DefaultAccountHandler.
 */
package providers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.taltevel.smoothsetup.services.delegating.DelegatingProviderService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import accountinfo.AttendeeWriter;
import handlers.DefaultAccountHandler;

/**
 * The providers the device's accounts of the account type the given string resource names already use (the provider
 * data stored with each).
 */
public final class ResourceProvider implements DelegatingProviderService.ProviderSource
{
    private final int accountTypeResource;


    public ResourceProvider(int accountTypeResource)
    {
        this.accountTypeResource = accountTypeResource;
    }


    @Override
    public Iterable<AttendeeWriter> providers(Context context) throws IOException
    {
        List<AttendeeWriter> result = new ArrayList<>();
        // The account type is looked up from the resource on each call; if there are no accounts
        // of that type, the result is an empty list.
        for (Account account : AccountManager.get(context).getAccountsByType(context.getString(accountTypeResource)))
        {
            try
            {
                // An empty Optional leaves the account out; any exception from loading fails the
                // whole call with an IOException naming the account.
                Optional<AttendeeWriter> provider = new DefaultAccountHandler().load(context, account);
                provider.ifPresent(result::add);
            }
            catch (Exception e)
            {
                throw new IOException("Can't read the provider of " + account.name, e);
            }
        }
        return result;
    }
}
