package app.draterix.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import app.contacts.ContactCursor;
import app.contacts.ContactSourceRestorer;
import app.contacts.ContactSourcesProcedure;
import app.contacts.ContactsManager;
import app.contacts.ContactsSourceAdapter;
import app.contacts.FlagOption;
import app.contacts.GroupManager;
import app.dav2.DavClient;
import app.vcard.VCardSource;
import httpauth.HttpClientAuthenticator;
import logging.Logger;
import model.AccountInfo;
import org.dmfs.draterix.photosync.PhotoSyncService;
import settings.SyncSettings;
import sync.adapter.BaseSyncAdapter;
import syncrun.SyncMode;
import syncrun.SyncRunner;

/**
 * The contact (CardDAV) sync adapter. It keeps the account's address books in step with its CardDAV service, then syncs each synced address
 * book that the address-book provider lists for the account with the raw contacts of that book's system account.
 */
public class SyncAdapter extends BaseSyncAdapter
{
	private static final String TAG = "org.dmfs.draterix.syncadapter.SyncAdapter";

	public static boolean syncBirthdays = true;
	public static boolean syncPhotos = true;
	public static boolean syncIm = true;
	public static boolean syncPhoneticNames = true;
	public static boolean syncRelations = true;
	public static boolean extendedVCard = false;
	public static String groupType = "apple";

	private final static int syncBatchSize = 100;


	public SyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		readSettings();
	}


	/**
	 * Reads the field settings; an unset preference keeps the field synced.
	 */
	private void readSettings()
	{
		android.content.SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences",
			Context.MODE_PRIVATE);
		syncBirthdays = prefs.getBoolean("sync_birthdays", true);
		syncPhotos = prefs.getBoolean("sync_photos", true);
		syncIm = prefs.getBoolean("sync_im", true);
		syncPhoneticNames = prefs.getBoolean("sync_phonetic_names", true);
		syncRelations = prefs.getBoolean("sync_relations", true);
		extendedVCard = prefs.getBoolean("extended_vcard", false);
		SyncSettings.initialized = true;
	}


	@Override
	protected boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
		HttpClientAuthenticator authenticator) throws Exception
	{
		AccountInfo accountInfo;
		try
		{
			accountInfo = findAccountService(account, "draterix");
		}
		catch (NoSuchElementException e)
		{
			Logger.verbose(TAG, "no draterix");
			ContentResolver.setIsSyncable(account, authority, 0);
			return true;
		}

		boolean roSync = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
		boolean preEmptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

		ContactsManager books = new ContactsManager(context, account);
		syncAddressBooks(account, accountInfo, books, authenticator, preEmptiveAuth);
		if (extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false))
		{
			return true;
		}

		ContactCursor book = books.queryAllSources();
		boolean success = true;
		try
		{
			while (book.hasMore())
			{
				book.advance();
				Account bookAccount = book.getAccount();
				if (!book.isSynced() || bookAccount == null || TextUtils.isEmpty(book.getSource()))
				{
					Logger.info(TAG, "address book not synced: " + book.getSource());
					continue;
				}
				success &= syncBook(account, accountInfo, books, book.getId(), book.getSource(), book.getSyncVersion(), bookAccount, roSync,
					preEmptiveAuth, authenticator);
			}
		}
		finally
		{
			book.close();
		}
		return success;
	}


	/**
	 * A client for the given URL with the account's connection settings and credentials.
	 */
	private DavClient createClient(Account account, AccountInfo accountInfo, String url, HttpClientAuthenticator authenticator,
		boolean preEmptiveAuth) throws IOException, GeneralSecurityException
	{
		DavClient client = new DavClient(url);
		configureConnection(client, account, accountInfo);
		client.configureClient(authenticator);
		client.setAuthSchemeFactory(authenticator.getAuthSchemeFactory(), preEmptiveAuth);
		return client;
	}


	/**
	 * Keeps the account's address books in step with the ones its CardDAV service has: new ones are added, ones gone from the server removed.
	 */
	private void syncAddressBooks(Account account, AccountInfo accountInfo, ContactsManager books, HttpClientAuthenticator authenticator,
		boolean preEmptiveAuth) throws Exception
	{
		String url = accountInfo.getUri().toASCIIString();
		DavClient client = createClient(account, accountInfo, url, authenticator, preEmptiveAuth);
		try
		{
			Map<String, String> found = client.findAddressBooks(URI.create(url).getRawPath());
			if (found.isEmpty())
			{
				// nothing found may as well be a failed discovery: keep the books
				Logger.warn(TAG, "no address books found at " + url);
				return;
			}

			List<Integer> removed = new ArrayList<Integer>();
			ContactCursor book = books.queryAllSources();
			try
			{
				while (book.hasMore())
				{
					book.advance();
					if (found.remove(book.getSource()) == null)
					{
						removed.add(book.getId());
					}
				}
			}
			finally
			{
				book.close();
			}
			for (int id : removed)
			{
				Logger.verbose(TAG, "removing address book " + id);
				books.deleteSource(id);
			}
			for (Map.Entry<String, String> added : found.entrySet())
			{
				Logger.verbose(TAG, "adding address book " + added.getKey());
				books.addSource(added.getKey(), added.getValue(), true);
			}
		}
		finally
		{
			client.shutdown2();
		}
	}


	/**
	 * Syncs the address book at the given URL with the raw contacts of its system account and stores the book's new sync token.
	 */
	private boolean syncBook(Account account, AccountInfo accountInfo, ContactsManager books, int bookId, String url, String syncToken,
		Account bookAccount, boolean roSync, boolean preEmptiveAuth, HttpClientAuthenticator authenticator) throws Exception
	{
		DavClient client = createClient(account, accountInfo, url, authenticator, preEmptiveAuth);
		try
		{
			if (!roSync)
			{
				client.disableReadOnly();
			}

			client.sync(syncToken);

			// contacts whose raw contacts vanished since the last sync come back as deleted ones
			new ContactSourceRestorer(bookAccount).run(context);

			ContactsManager contactsManager = new ContactsManager(context, bookAccount);
			// new local contacts get their UID first, so they are visited as synced contacts
			contactsManager.updateUids();
			GroupManager.init(context, bookAccount.name, bookAccount.type);
			GroupManager groupManager = GroupManager.getInstance();

			ContactsSourceAdapter local = new ContactsSourceAdapter(contactsManager, groupManager);
			// load the local contacts before the remote ones are matched against them
			local.getEntities();

			SyncRunner runner = new SyncRunner(new VCardSource(client), local, roSync, false, new FlagOption(true));
			runner.setBatchSize(syncBatchSize / 2);
			boolean success = runner.run(new SyncMode(1), 3000);
			if (!hasAccount(account))
			{
				Logger.warn(TAG, "account has been removed during sync, not committing changes");
				return true;
			}
			runner.commit();
			groupManager.flushAll();
			// remember the sources of the contacts, for the next sync's restorer
			new ContactSourcesProcedure(bookAccount).execute(context);
			// photos the vCards only link to are fetched by the photo sync
			PhotoSyncService.startPhotoSyncIfNeeded(context, bookAccount);

			String newSyncToken = client.getSyncToken();
			if (success && !TextUtils.isEmpty(newSyncToken))
			{
				books.setSyncVersion(bookId, newSyncToken);
			}
			// the contacts of the book's system account are synced, as a contacts sync of that account would announce it
			context.sendBroadcast(new Intent("org.dmfs.android.contacts.SYNC_COMPLETE").putExtra("account", bookAccount)
				.putExtra("authority", ContactsContract.AUTHORITY).setPackage(context.getPackageName()));
			return success;
		}
		finally
		{
			client.shutdown2();
		}
	}
}
