package com.taltevel.auerswald;

import accountids.AccountIdPrefix;

import sync.account.AccountProvider;

import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import handlers.AccountHandlerChain;
import handlers.DefaultAccountHandler;
import handlers.ExtendedEntityC;

public final class AccountService extends DelegatingAccountService {

    /**
     * Same chain as the core service, except the first argument is AccountIdPrefix with
     * "com.taltevel.api:" instead of ServiceConfigs::load.
     */
    public AccountService() {
        super(new AccountProvider(new AccountHandlerChain(
                new AccountIdPrefix("com.taltevel.api:"),
                new ExtendedEntityC(new DefaultAccountHandler())
        )));
    }
}
