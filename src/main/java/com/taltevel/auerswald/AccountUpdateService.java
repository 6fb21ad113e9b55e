/*
 * Job that reconciles device accounts of the app's account type with the configured account specs.
 * onStartJob moves the work to a new thread, which pairs system accounts and specs by name and
 * builds one action per result. A Reconciler runs those actions while an account service is bound
 * over IPC. Create and update actions send the bound service a Bundle with account, credentials
 * and settings. Remove actions delete only accounts flagged as provisioned. The binding is
 * released and the job finished even when reconciliation throws.
 */
package com.taltevel.auerswald;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import documents.EntityException;
import documents.AttendeeEntity;

import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.utils.usercredentials.Parcelable;

import transforms.ListDiffer;

import accountinfo.AttendeeWriter;

import credentials.UsernameAndPassword;

import providerdata.ProviderIterator;
import providerdata.EntityProvider;

import ipc.TimedFuture;

import provisioning.AccountSpec;
import provisioning.AccountSource;

import remote.AccountService;

import actions.ReminderEntity;

import binding.ServiceBinder;

import transforms.Transform;

import keyfunctions.KeyExtractor;

import filters.AccountFilter;

import actionfactories.ActionFactory;

import matching.AccountMatcher;

import lists.AccountList;

import reconciling.Reconciler;

import registry.ProviderRegistry;

import java.io.IOException;
import java.util.Iterator;

@SuppressLint("NewApi")
public final class AccountUpdateService extends JobService {

    /**
     * Defers the work: the returned action runs performCreate with the shared service future once
     * the reconciler supplies a context.
     */
    private static ReminderEntity newCreateAction(TimedFuture<AccountService> accountService, Account systemAccount, AccountSpec accountSpec) {
        return context -> performCreate(accountSpec, accountService, context);
    }

    private static void removeIfProvisioned(AccountManager accountManager, Account account, Context context) {
        // Accounts whose "com.taltevel/provisioned" entry is not "true" are left in place.
        // performUpdate is the only code here that writes this flag.
        if (!Boolean.parseBoolean(accountManager.getUserData(account, "com.taltevel/provisioned"))) {
            return;
        }
        // Removal uses a manager obtained for the action's context rather than the manager passed
        // in.
        AccountManager.get(context).removeAccountExplicitly(account);
    }

    private static ReminderEntity newRemoveAction(AccountManager accountManager, Account account) {
        return context -> removeIfProvisioned(accountManager, account, context);
    }

    /**
     * A fixed last-modified header is stamped on the entity before it is wrapped. If setting the
     * header fails, the error is only printed and the entity is wrapped anyway.
     */
    private static AttendeeWriter buildUpdateDavSource(AttendeeEntity entity) {
        try {
            entity.setHeader("last-modified", "2020-01-01T00:00:00Z");
        } catch (EntityException e) {
            e.printStackTrace();
        }
        return new EntityProvider(entity);
    }

    /**
     * Loads the "providers" registry for the context. I/O and entity errors are rethrown unchecked
     * so the loader can be passed as a lambda.
     */
    private static Iterator loadUpdateProviders(Context context) {
        try {
            return new ProviderIterator(new ProviderRegistry().forContext(context).load("providers"));
        } catch (IOException | EntityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The intent is limited to this app's own package, and the binder is converted with
     * AccountService.Stub.asInterface. Callers wait on the returned future with a timeout and must
     * release it.
     */
    private TimedFuture<AccountService> bindAccountService() {
        return new ServiceBinder<>(this,
                new Intent("com.taltevel.action.ACCOUNT_SERVICE")
                        .setPackage(getPackageName()),
                AccountService.Stub::asInterface);
    }

    private static String accountNameOf(Account a) {
        return a.name;
    }

    private static AttendeeWriter buildCreateDavSource(AttendeeEntity entity) {
        try {
            entity.setHeader("last-modified", "2020-01-01T00:00:00Z");
        } catch (EntityException e) {
            e.printStackTrace();
        }
        return new EntityProvider(entity);
    }

    /**
     * Predicate for AccountFilter: keeps the provider whose key equals the spec's authority. A
     * failure reading the authority aborts the action with an unchecked exception.
     */
    private static boolean matchesAccountUpdate(AccountSpec accountSpec, AttendeeWriter addon) {
        try {
            return addon.key().equals(accountSpec.authority());
        } catch (accounts.AccountServiceException e) {
            throw new RuntimeException(e);
        }
    }

    private static void performUpdate(AccountSpec accountSpec, TimedFuture<AccountService> accountService, AccountManager accountManager, Context context) {
        // Providers are loaded lazily through the supplier and each one is wrapped by
        // buildUpdateDavSource.
        final Transform transform = new Transform<>(AccountUpdateService::buildUpdateDavSource, () -> loadUpdateProviders(context));
        final AccountFilter filter = new AccountFilter<>(transform, addon -> matchesAccountUpdate(accountSpec, addon));
        final Bundle payload = new Bundle();
        // filter.value() supplies the one provider matching the spec's authority, which is sent
        // together with the spec's name.
        payload.putParcelable("account", new BasicAccount(accountSpec.name(), (AttendeeWriter) filter.value()));
        payload.putParcelable("credentials", new Parcelable((UsernameAndPassword) accountSpec.credentials().value()));
        payload.putBundle("settings", accountSpec.settings());
        try {
            // Waits up to 10000 ms for the service binding before making the remote call.
            accountService.awaitResult(10000L).createAccount(payload);
            // The provisioned flag is written only after the remote call returns. A failed call
            // leaves the account unflagged, so removeIfProvisioned will not delete it.
            accountManager.setUserData(new Account(accountSpec.name(), context.getString(R.string.account_type)), "com.taltevel/provisioned", Boolean.TRUE.toString());
        } catch (Exception e) {
            // Any failure, including a binding timeout, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static ReminderEntity newUpdateAction(TimedFuture<AccountService> accountService, AccountManager accountManager, AccountSpec accountSpec) {
        return context -> performUpdate(accountSpec, accountService, accountManager, context);
    }

    /**
     * Compares account names with String.compareTo. For example, an account named "a" against a
     * spec named "b" gives a negative value, and equal names give 0.
     */
    private static Integer compareAccountName(Account a, AccountSpec b) {
        return a.name.compareTo(b.name());
    }

    private void syncAccounts(AccountManager accountManager, JobParameters jobParameters) {
        // Both sides are keyed by name: specs by AccountSpec::name and system accounts by
        // Account.name. The system side holds only accounts of the app's account type.
        final ListDiffer desiredAccounts = new ListDiffer<>(new KeyExtractor<>(AccountSpec::name), new AccountSource(AccountUpdateService.this));
        final ListDiffer systemAccounts = new ListDiffer<>(new KeyExtractor<>(AccountUpdateService::accountNameOf), new AccountList<>(AccountManager.get(AccountUpdateService.this).getAccountsByType(getString(R.string.account_type))));
        // The service is bound before the try so that the finally block can always release it.
        final TimedFuture<AccountService> accountService = bindAccountService();
        try {
            // pairs the device's accounts with the configured ones by name and runs one action per match or leftover
            final Transform actionChain = new Transform<>(
                    new ActionFactory<>(
                            (account, spec) -> newCreateAction(accountService, account, spec), account -> newRemoveAction(accountManager, account),
                            accountSpec -> newUpdateAction(accountService, accountManager, accountSpec)),
                    new AccountMatcher<>(systemAccounts, desiredAccounts, AccountUpdateService::compareAccountName));
            new Reconciler<>(actionChain).run(AccountUpdateService.this);
        } finally {
            // Releasing and finishing run even on failure. Passing false to jobFinished tells
            // JobScheduler not to reschedule the job.
            accountService.release();
            jobFinished(jobParameters, false);
        }
    }

    private static Iterator loadCreateProviders(Context context) {
        try {
            return new ProviderIterator(new ProviderRegistry().forContext(context).load("providers"));
        } catch (IOException | EntityException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean matchesAccountCreate(AccountSpec accountSpec, AttendeeWriter addon) {
        try {
            return addon.key().equals(accountSpec.authority());
        } catch (accounts.AccountServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the same account, credentials and settings payload as performUpdate, but does not
     * write the provisioned flag afterwards.
     */
    private static void performCreate(AccountSpec accountSpec, TimedFuture<AccountService> accountService, Context context) {
        final Transform transform = new Transform<>(AccountUpdateService::buildCreateDavSource, () -> loadCreateProviders(context));
        final AccountFilter filter = new AccountFilter<>(transform, addon -> matchesAccountCreate(accountSpec, addon));
        final Bundle payload = new Bundle();
        payload.putParcelable("account", new BasicAccount(accountSpec.name(), (AttendeeWriter) filter.value()));
        payload.putParcelable("credentials", new Parcelable((UsernameAndPassword) accountSpec.credentials().value()));
        payload.putBundle("settings", accountSpec.settings());
        try {
            // Waits up to 10000 ms for the binding, and rethrows any failure unchecked.
            accountService.awaitResult(10000L).updateAccount(payload);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * onStartJob runs on the main thread, so syncing moves to a new thread. Returning true keeps
     * the job running until syncAccounts calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        final AccountManager accountManager = AccountManager.get(AccountUpdateService.this);
        final JobParameters jobParameters = params;
        new Thread(() -> syncAccounts(accountManager, jobParameters)).start();
        return true;
    }

    /**
     * Returning true asks JobScheduler to reschedule if the system stops the job early. The worker
     * thread is not interrupted here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
