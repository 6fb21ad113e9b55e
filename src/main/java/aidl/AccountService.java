package aidl;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import model.AccountInfo;

/**
 * The account service (action com.taltevel.action.ACCOUNT_SERVICE): tells which services (CalDAV, CardDAV, ...) an account has. It is bound
 * within the app's own process.
 */
public interface AccountService extends IInterface
{
	String DESCRIPTOR = "aidl.AccountService";


	/**
	 * The services of the given account.
	 */
	Services serviceInfo(Account account) throws RemoteException;


	/**
	 * The services of an account.
	 */
	interface Services
	{
		Iterable<AccountInfo> value();
	}


	/**
	 * The binder a service implementing {@link AccountService} returns.
	 */
	abstract class Stub extends Binder implements AccountService
	{
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}


		public static AccountService asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof AccountService ? (AccountService) local : null;
		}


		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
