/*
 * Factory that the delegating account service calls with a Context; each call returns a new
 * LegacyAccountHandler bound to that context.
 */
package com.taltevel.android.core.services;

import android.content.Context;

import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import remote.AccountService;

class LegacyAccountFactory implements DelegatingAccountService.AccountServiceFactory {

    @Override
    public AccountService accountService(Context context) {
        return new LegacyAccountHandler(this, context);
    }
}
