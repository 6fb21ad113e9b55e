/*
 * Remote account service stub that only answers account lookups. It reads the account's "USER"
 * entry through AccountManager and pairs it with a LegacyAccountInfo. Both create and update throw
 * UnsupportedOperationException.
 */
package com.taltevel.android.core.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.taltevel.smoothsetup.model.BasicAccount;

import remote.AccountService;

class LegacyAccountHandler extends AccountService.Stub {

    final Context context;

    /**
     * The factory argument is not kept. Only the context is stored, and LegacyAccountInfo later
     * passes it on to its server sources.
     */
    LegacyAccountHandler(LegacyAccountFactory factory, Context context) {
        this.context = context;
    }

    @Override
    public void updateAccount(Bundle bundle) {
        throw new UnsupportedOperationException("createAccount is currently not supported by LegacyAccountService");
    }

    @Override
    public void createAccount(Bundle bundle) {
        throw new UnsupportedOperationException("createAccount is currently not supported by LegacyAccountService");
    }

    @Override
    public synchronized BasicAccount account(Account account) {
        final AccountManager manager = AccountManager.get(context);
        return new BasicAccount(
                manager.getUserData(account, "USER"),
                new LegacyAccountInfo(this, account, manager));
    }
}
