package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import remote.AccountService;

/**
 * The account service (action com.taltevel.action.ACCOUNT_SERVICE). Its binder comes from the factory the subclass
 * supplies.
 */
public abstract class DelegatingAccountService extends Service
{
    /**
     * Makes the account service binder for a context.
     */
    public interface AccountServiceFactory
    {
        AccountService accountService(Context context);
    }


    private final AccountServiceFactory mFactory;


    protected DelegatingAccountService(AccountServiceFactory factory)
    {
        mFactory = factory;
    }


    @Override
    public final IBinder onBind(Intent intent)
    {
        return mFactory.accountService(getApplicationContext()).asBinder();
    }
}
