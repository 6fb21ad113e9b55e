package org.dmfs.draterix.provider;

import org.dmfs.android.provider.addressbooks.AddressbookProvider;

/**
 * The app's address book provider. Its authority and the master and address book account types are given in the AndroidManifest.
 */
public final class AddressbookListProvider extends AddressbookProvider
{
}
