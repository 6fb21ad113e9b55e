/*
 * Supplies the AccountService binder that a setup flow uses to create and update Android accounts.
 * createAccount registers the account with AccountManager, stores credentials, the provider
 * description as JSON and sync settings as user data, schedules periodic syncs, and enables and
 * requests an immediate sync for each authority whose sync adapter serves this account type. It
 * then applies per-service read-only flags from the settings bundle. updateAccount only replaces
 * the stored password and reapplies those flags. account() loads provider data through the
 * injected IntValueEntity and wraps it in a BasicAccount.
 */
package sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import credentials.UsernameAndPassword;

import datetime.ReminderEntity;

import accounts.AccountServiceException;

import fallback.OrDefault;

import iterables.Mapped;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import loading.IntValueEntity;

import optional.OptionalValue;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.utils.SetAuthorityReadOnly;

import sync.adapter.CalendarAccountHelper;

import optionals.Absent;
import optionals.NullSafe;
import optionals.Present;

import procedure.ForEach;

import accountinfo.AccountInfo;
import accountinfo.AttendeeWriter;

import resources.Bools;
import resources.Strings;

import remote.AccountService;


public class AccountProvider implements DelegatingAccountService.AccountServiceFactory {
    /**
     * Source of provider data for account(); its load result is mapped and then read with get().
     */
    private final IntValueEntity provider;

    public AccountProvider(IntValueEntity accountProvider) {
        this.provider = accountProvider;
    }

    private String formatTimestamp(ReminderEntity time) {
        // The month gets +1, so a month value of 0 prints as "01". The English locale keeps the
        // digits ASCII. The Z suffix is appended as is; no time zone conversion happens in this
        // method.
        return String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:%02dZ", Integer.valueOf(time.getYear()), Integer.valueOf(time.getMonth() + 1), Integer.valueOf(time.getDayOfMonth()), Integer.valueOf(time.getHours()), Integer.valueOf(time.getMinutes()), Integer.valueOf(time.getSeconds()));
    }

    /**
     * caldav maps to the calendar authority and draterix to contacts. Any other type is absent, so
     * no read-only flag is set for it.
     */
    private static OptionalValue<String> getAuthorityForService(String serviceType) {
        // A null service type throws NullPointerException here, since equals is called on it.
        if (!serviceType.equals("caldav")) {
            if (!serviceType.equals("draterix")) {
                return Absent.absent();
            }
            return new Present<>("com.android.contacts");
        }
        return new Present<>("com.android.calendar");
    }

    // Serializes the provider to JSON, including PEM encoded certificates of its services.
    private String buildProviderJson(AttendeeWriter account) throws AccountServiceException {
        JsonObject providerInfo = new JsonObject();
        providerInfo.put("id", account.key());
        providerInfo.put("name", account.name());
        JsonArray domains = new JsonArray();
        // The provider's tags are written out as the "domains" array.
        for (String domain : account.tags()) {
            domains.put(domain);
        }
        providerInfo.put("domains", domains);
        providerInfo.put("last-modified", formatTimestamp(account.lastModified()));
        JsonArray serviceList = new JsonArray();
        Iterator<AccountInfo> services = account.servers();
        while (services.hasNext()) {
            AccountInfo serviceInfo = services.next();
            JsonObject serviceInfoJSON = new JsonObject();
            serviceInfoJSON.put("service-type", serviceInfo.name());
            serviceInfoJSON.put("name", serviceInfo.label());
            serviceInfoJSON.put("uri", serviceInfo.uri().toASCIIString());
            // Each alias in the key store becomes one PEM block. Base64 flag 0 is the default
            // mode, which breaks the output into lines. Key store failures are rethrown unchecked,
            // so they are not caught by createAccount's JsonException and AccountServiceException
            // handlers.
            OptionalValue certificates = serviceInfo.keyStore();
            if (certificates.isPresent()) {
                List<String> certificatesList = new ArrayList<>();
                try {
                    for (String alias : Collections.list(((KeyStore) certificates.value()).aliases())) {
                        certificatesList.add("-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(((KeyStore) certificates.value()).getCertificate(alias).getEncoded(), 0) + "\n-----END CERTIFICATE-----");
                    }
                    serviceInfoJSON.put("com-taltevel-certificates", new JsonArray(certificatesList));
                } catch (CertificateEncodingException e) {
                    throw new RuntimeException("can't get certificate", e);
                } catch (KeyStoreException e2) {
                    throw new RuntimeException("can't get certificate", e2);
                }
            }
            serviceList.put(serviceInfoJSON);
        }
        providerInfo.put("services", serviceList);
        return providerInfo.toString();
    }

    @Override
    public AccountService accountService(final Context context) {
        return new AccountService.Stub() {
            private static void applyAuthorityReadOnly(Account account, Context context2, Bundle serviceBundle, String authority) {
                // A missing "readonly" value defaults to "false". Boolean.valueOf is true only for
                // "true" in any case, so "yes" yields false.
                new SetAuthorityReadOnly(account, authority).process(context2, Boolean.valueOf((String) new OrDefault(new NullSafe(serviceBundle.getString("readonly")), "false").value()));
            }

            private static void applyServiceAuthorities(Account account, Context context2, Bundle serviceBundle) {
                // ForEach over the optional authority runs zero or one times, so unsupported
                // service types change nothing.
                new ForEach<>(AccountProvider.getAuthorityForService(serviceBundle.getString("service-type"))).process(authority -> {
                    applyAuthorityReadOnly(account, context2, serviceBundle, authority);
                });
            }

            private static BasicAccount buildBasicAccount(Account account, AttendeeWriter providerData) {
                return new BasicAccount(account.name, providerData);
            }

            // every entry of the settings bundle holds the settings of one service
            private void applySettings(final Account account, Bundle settings) {
                // Each key is looked up with getBundle, so every value must be a Bundle holding a
                // "service-type". The settings bundle itself must be non-null, because keySet is
                // called on it.
                new ForEach<>(new Mapped<>(settings::getBundle, settings.keySet())).process(serviceBundle -> {
                    applyServiceAuthorities(account, context, serviceBundle);
                });
            }

            @Override
            public void updateAccount(Bundle accountBundle) {
                BasicAccount assistantAccount = (BasicAccount) accountBundle.get("account");
                // The account name is the assistant account's id, and the type comes from the
                // app's resources; createAccount builds it the same way, so both address the same
                // account.
                Account account = new Account(assistantAccount.accountId(), context.getString(Strings.account_type));
                UsernameAndPassword credentials = (UsernameAndPassword) accountBundle.get("credentials");
                // Only the password is replaced. The user data and syncs set by createAccount are
                // left as they were.
                AccountManager.get(context).setPassword(account, new UserCredentialsSecret(context, credentials.userName().toString(), credentials.password().toString(), null).toString());
                applySettings(account, accountBundle.getBundle("settings"));
            }

            @Override
            public synchronized BasicAccount account(Account account) throws RemoteException {
                try {
                    return (BasicAccount) AccountProvider.this.provider.load(context, account).map(providerData -> {
                        return buildBasicAccount(account, providerData);
                    }).get();
                } catch (Exception e) {
                    Log.v("BaseAccountService", "Can't retrieve provider data", e);
                    throw new RemoteException("Unable to retrieve provider data for account " + account);
                }
            }

            @Override
            public void createAccount(Bundle accountBundle) {
                BasicAccount assistantAccount = (BasicAccount) accountBundle.get("account");
                Account account = new Account(assistantAccount.accountId(), context.getString(Strings.account_type));
                UsernameAndPassword credentials = (UsernameAndPassword) accountBundle.get("credentials");
                AccountManager accountManager = AccountManager.get(context);
                Bundle userData = new Bundle();
                try {
                    // The provider JSON is put into the bundle given to addAccountExplicitly and
                    // written again through setUserData below. A JSON failure is only printed, so
                    // the account is still created, without those keys.
                    userData.putString("provider", AccountProvider.this.buildProviderJson(assistantAccount.provider()));
                    userData.putString("provider_id", assistantAccount.provider().key());
                } catch (JsonException | AccountServiceException e) {
                    e.printStackTrace();
                }
                accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, credentials.userName().toString(), credentials.password().toString(), null).toString(), userData);
                // The token type is stored as user data and then used as the key for setAuthToken,
                // so readers can look the token up by that stored type.
                accountManager.setUserData(account, "authtoken_type", "password:");
                accountManager.setAuthToken(account, "password:", new UserCredentialsAuthToken(context, credentials.userName().toString(), credentials.password().toString(), null).toString());
                accountManager.setUserData(account, "SYNCINTERVAL", context.getString(Strings.sync_interval));
                accountManager.setUserData(account, "sync_im", "true");
                accountManager.setUserData(account, "sync_relations", "true");
                accountManager.setUserData(account, "socket_timeout", context.getString(Strings.socket_timeout));
                accountManager.setUserData(account, "sync_phonetic_names", "true");
                accountManager.setUserData(account, "no_hostname_verification", "false");
                accountManager.setUserData(account, "PREEMPTIVEAUTH", "false");
                accountManager.setUserData(account, "PERIODICSYNC", "true");
                try {
                    accountManager.setUserData(account, "provider", AccountProvider.this.buildProviderJson(assistantAccount.provider()));
                    accountManager.setUserData(account, "provider_id", assistantAccount.provider().key());
                } catch (JsonException | AccountServiceException e2) {
                    e2.printStackTrace();
                }
                // Contacts is marked not syncable (0) for this account. The loop below still sets
                // automatic sync and requests a sync for contacts if a sync adapter for this
                // account type declares it.
                ContentResolver.setIsSyncable(account, "com.android.contacts", 0);
                // The interval resource is parsed as an int. A non-numeric value throws
                // NumberFormatException after the account already exists, skipping all later
                // steps.
                CalendarAccountHelper.addPeriodicSync(account, Integer.parseInt(context.getString(Strings.sync_interval)), Bundle.EMPTY);
                Bundle upExtras = new Bundle();
                upExtras.putString("sync_window", "long_term");
                // A second, calendar-only periodic sync with its own interval, told apart from the
                // first by the "sync_window" extra.
                CalendarAccountHelper.addPeriodicSyncForAuthority(account, Integer.parseInt(context.getString(Strings.long_term_sync_interval)), upExtras, "com.android.calendar");
                accountManager.setUserData(account, "long_term_sync", "true");
                accountManager.setUserData(account, "long_term_sync_interval", context.getString(Strings.long_term_sync_interval));
                accountManager.setUserData(account, "sync_everything_long_term", !context.getResources().getBoolean(Bools.sync_everything_long_term) ? "false" : "true");
                // With both filters false, this covers every authority whose sync adapter serves
                // this account type, visible or not. Each one gets automatic sync plus an
                // expedited, forced sync that includes collection sync.
                for (String authority : AccountProvider.this.getSyncAuthorities(account, false, false)) {
                    ContentResolver.setSyncAutomatically(account, authority, true);
                    Bundle forceSyncExtras = new Bundle();
                    forceSyncExtras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
                    forceSyncExtras.putBoolean("expedited", true);
                    forceSyncExtras.putBoolean("force", true);
                    ContentResolver.requestSync(account, authority, forceSyncExtras);
                }
                // The read-only flags are applied last, after all syncs have been set up.
                applySettings(account, accountBundle.getBundle("settings"));
            }
        };
    }

    /**
     * Keeps only adapters for this account's type. onlyUserVisible drops hidden adapters, and
     * onlyAutomaticSync keeps authorities with automatic sync on for this account. The contains
     * check removes duplicate authorities and keeps the first-seen order.
     */
    public List<String> getSyncAuthorities(Account account, boolean onlyAutomaticSync, boolean onlyUserVisible) {
        List<String> result = new ArrayList<>();
        for (SyncAdapterType syncAdapter : ContentResolver.getSyncAdapterTypes()) {
            String authority = syncAdapter.authority;
            if (account.type.equals(syncAdapter.accountType) && (!onlyUserVisible || syncAdapter.isUserVisible())) {
                if (!result.contains(authority) && (!onlyAutomaticSync || ContentResolver.getSyncAutomatically(account, authority))) {
                    result.add(authority);
                }
            }
        }
        return result;
    }
}
