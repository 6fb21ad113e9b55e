package addressbook;

import android.content.Context;

import caldav.ExtendedProperty;
import org.dmfs.android.provider.addressbooks.AddressBookUris;

/**
 * A binder that loads the address books of an account from the address book provider of the given authority, as a list in which each address
 * book can be switched on or off for sync.
 */
public final class AddressbookAuthorityManager extends ExtendedProperty
{
	public AddressbookAuthorityManager(Context context, String authority)
	{
		super(context, authority, AddressBookUris.AddressBooksUri.addressbooksUri(authority), "name", null, "synced");
	}
}
