/*
 * Delegating account service backed by LegacyAccountFactory. It also holds the nested source type
 * that turns one AccountManager user-data entry into server account info. Presence and the URI are
 * both read from the manager at call time, so they follow whatever value is currently stored. The
 * trust store is chosen per call from the account's "paranoid_tls" entry.
 */
package com.taltevel.android.core.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import keystores.KeyStoreProvider;

import com.taltevel.smoothsetup.services.delegating.DelegatingAccountService;

import truststores.ExtendedProperty;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import values.BoolValueEntity;

import accountinfo.AccountInfo;

import app.dav2.CertificateTrustManager;

import truststores.TrustStores;

public class LegacyAccountService extends DelegatingAccountService {

    public LegacyAccountService() {
        super(new LegacyAccountFactory());
    }

    /**
     * One candidate server for a legacy account. The key names the user-data entry holding its
     * address, and the display name is returned as both label and name.
     */
    static final class LegacyServerSource implements BoolValueEntity<AccountInfo> {

        private final Context context;
        private final AccountManager accountManager;
        private final String displayName;
        private final Account account;
        private final String key;

        LegacyServerSource(Context context, AccountManager accountManager, Account account, String displayName, String key) {
            this.context = context;
            this.displayName = displayName;
            this.account = account;
            this.key = key;
            this.accountManager = accountManager;
        }

        @Override
        public boolean isPresent() {
            // TextUtils.isEmpty treats both null (entry never set) and "" as absent.
            return !TextUtils.isEmpty(accountManager.getUserData(account, key));
        }

        @Override
        public AccountInfo value() {
            return new AccountInfo() {

                @Override
                public URI uri() {
                    // Presence is not rechecked here. A missing entry or text that is not a valid
                    // URI makes URI.create throw.
                    return URI.create(accountManager.getUserData(account, key));
                }

                @Override
                public KeyStoreProvider<KeyStore> trustStore() {
                    // with paranoid TLS the app's own trust store is used
                    final boolean paranoid = Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls"));
                    // Boolean.parseBoolean is true only for "true", ignoring case. A missing or
                    // any other value therefore selects the system trust store.
                    try {
                        return paranoid ? new ExtendedProperty<>(new CertificateTrustManager(context).trustStore) : TrustStores.systemTrustStore();
                    } catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
                        // The checked key store exceptions are wrapped unchecked because this
                        // method declares none.
                        throw new IllegalStateException("Could not open truststore", e);
                    }
                }

                // label() and name() both return the display name given at construction, such as
                // "caldav".
                @Override
                public String label() {
                    return displayName;
                }

                @Override
                public String name() {
                    return displayName;
                }
            };
        }
    }
}
