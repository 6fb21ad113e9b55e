/*
 * Declares a binder interface for creating, updating and reading accounts across processes, with a
 * Stub the serving side extends and a Proxy the calling side gets from asInterface. A Proxy call
 * writes the interface token and its arguments into a Parcel and transacts with a numeric code.
 * The Stub's onTransact reads them back in the same order, calls the implementing method and
 * writes the reply. Both sides must agree on the three transaction codes and on the write and read
 * order of every argument, or calls reach the wrong method or misread data.
 */
package remote;

import android.accounts.Account;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.taltevel.smoothsetup.model.BasicAccount;

/**
 * The account service (action com.taltevel.action.ACCOUNT_SERVICE), an AIDL interface written out by hand: it creates
 * and updates the app's accounts from setup bundles ("account": a {@link BasicAccount}, "credentials", "settings") and
 * tells the provider data (servers) of an account.
 */
public interface AccountService extends IInterface
{
    /**
     * The interface token both sides write and check: enforceInterface in onTransact rejects a
     * call whose token differs, so changing this string breaks callers built against the old
     * value.
     */
    String DESCRIPTOR = "remote.AccountService";

    void createAccount(Bundle accountBundle) throws RemoteException;

    void updateAccount(Bundle accountBundle) throws RemoteException;

    BasicAccount account(Account account) throws RemoteException;


    /**
     * The binder a service implementing {@link AccountService} returns.
     */
    abstract class Stub extends Binder implements AccountService
    {
        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2; renumbering or reordering them changes
         * which method a remote call reaches, e.g. a caller sending FIRST_CALL_TRANSACTION + 1
         * expects updateAccount.
         */
        static final int TRANSACTION_createAccount = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateAccount = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_account = IBinder.FIRST_CALL_TRANSACTION + 2;


        public Stub()
        {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface in asInterface find
            // it when caller and service share a process, so no parceling happens there.
            attachInterface(this, DESCRIPTOR);
        }


        /**
         * The service behind the binder: the Stub itself within its own process, else a Proxy that calls it through the
         * binder.
         */
        public static AccountService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            // Non-null only when the binder's object lives in this process; a binder from another
            // process falls through to a new Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AccountService)
            {
                return (AccountService) local;
            }
            return new Proxy(binder);
        }


        @Override
        public IBinder asBinder()
        {
            return this;
        }


        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers a request for the interface name with DESCRIPTOR, without checking a
                // token first.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_createAccount:
                    data.enforceInterface(DESCRIPTOR);
                    // The bundle is read with this class's loader so the Parcelables it carries,
                    // such as a BasicAccount, can be rebuilt.
                    createAccount(data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateAccount:
                    data.enforceInterface(DESCRIPTOR);
                    updateAccount(data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_account:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether an Account follows: 0 means null and nothing more
                    // is read, any other value means the Account comes next, matching what
                    // Proxy.account writes.
                    BasicAccount result = account(data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // Reply layout: writeNoException first, then 1 followed by the BasicAccount,
                    // or 0 for null; Proxy.account reads in exactly this order.
                    if (result != null)
                    {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                default:
                    // Codes this interface doesn't know go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }


        private static final class Proxy implements AccountService
        {
            private final IBinder remote;


            Proxy(IBinder remote)
            {
                this.remote = remote;
            }


            @Override
            public IBinder asBinder()
            {
                return remote;
            }


            /**
             * Shared by createAccount and updateAccount, which differ only in the code;
             * readException rethrows an exception the service side wrote into the reply.
             */
            private void sendBundle(int code, Bundle bundle) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(bundle);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void createAccount(Bundle accountBundle) throws RemoteException
            {
                sendBundle(TRANSACTION_createAccount, accountBundle);
            }


            @Override
            public void updateAccount(Bundle accountBundle) throws RemoteException
            {
                sendBundle(TRANSACTION_updateAccount, accountBundle);
            }


            @Override
            public BasicAccount account(Account account) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (account != null)
                    {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_account, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag the Stub wrote; 0 gives null without reading
                    // further.
                    return reply.readInt() != 0 ? BasicAccount.CREATOR.createFromParcel(reply) : null;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
