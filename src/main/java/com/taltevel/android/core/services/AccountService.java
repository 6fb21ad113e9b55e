/*
 * Gives the delegating account service an AccountProvider built on a handler chain. The chain
 * receives ServiceConfigs::load and a DefaultAccountHandler wrapped in ExtendedEntityC.
 */
package com.taltevel.android.core.services;

import config.ServiceConfigs;

import sync.account.AccountProvider;

import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import handlers.AccountHandlerChain;
import handlers.DefaultAccountHandler;
import handlers.ExtendedEntityC;

public final class AccountService extends DelegatingAccountService {

    public AccountService() {
        super(new AccountProvider(new AccountHandlerChain(
                ServiceConfigs::load,
                new ExtendedEntityC(new DefaultAccountHandler())
        )));
    }
}
