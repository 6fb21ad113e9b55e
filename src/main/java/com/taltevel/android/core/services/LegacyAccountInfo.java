/*
 * Describes one system account to the setup library. Its key is built from the account type and
 * name. Its servers are three candidate sources read from the account's user data. Tags, settings,
 * name and options come back empty or as defaults. Server sources are built anew on each servers()
 * call and share the handler's context and this AccountManager, so they read the stored data as it
 * is at that moment.
 */
package com.taltevel.android.core.services;

import android.accounts.Account;
import android.accounts.AccountManager;

import accountinfo.AccountInfo;
import accountinfo.AttendeeWriter;

import java.util.Iterator;
import java.util.Locale;

import entities.SettingEntry;

import iterators.ServerIterator;

import sequences.ServerArray;
import sequences.Iterators;

import values.BoolValueEntity;

class LegacyAccountInfo implements AttendeeWriter {

    final AccountManager accountManager;
    final Account account;
    final LegacyAccountHandler handler;

    LegacyAccountInfo(LegacyAccountHandler handler, Account account, AccountManager accountManager) {
        this.handler = handler;
        this.account = account;
        this.accountManager = accountManager;
    }

    /**
     * Locale.ENGLISH keeps the format independent of the device locale. For example, type
     * "com.example" and name "user1" give "com.example:user1".
     */
    @Override
    public String key() {
        return String.format(Locale.ENGLISH, "%s:%s", account.type, account.name);
    }

    @Override
    public String[] tags() {
        return new String[0];
    }

    /**
     * Sources are listed in a fixed order, each read from its own user-data key. A source counts
     * as present only when its key holds non-empty text. For example, an account with only "HOST"
     * set has just the "caldav" source present.
     */
    @Override
    public Iterator<AccountInfo> servers() {
        return new ServerIterator<>(new ServerArray(new BoolValueEntity[]{
                new LegacyAccountService.LegacyServerSource(handler.context, accountManager, account, "com.taltevel.authenticate", "URL"),
                new LegacyAccountService.LegacyServerSource(handler.context, accountManager, account, "caldav", "HOST"),
                new LegacyAccountService.LegacyServerSource(handler.context, accountManager, account, "draterix", "URL")
        }));
    }

    /**
     * No settings are reported for legacy accounts; an empty iterator is returned rather than
     * null.
     */
    @Override
    public Iterator<SettingEntry> settings() {
        return Iterators.empty();
    }

    @Override
    public String name() {
        return "";
    }

    @Override
    public if_.a_2 options() {
        return if_.a_2.m();
    }
}
