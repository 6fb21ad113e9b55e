package config;

import android.accounts.Account;
import android.content.Context;

import java.util.Optional;

import accountinfo.AttendeeWriter;
import handlers.DefaultAccountHandler;

/**
 * The service configurations of an account: the provider data stored with it.
 */
public final class ServiceConfigs
{
    private ServiceConfigs()
    {
    }


    public static Optional<AttendeeWriter> load(Context context, Account account) throws Exception
    {
        return new DefaultAccountHandler().load(context, account);
    }
}
