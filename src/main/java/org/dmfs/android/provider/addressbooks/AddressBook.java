/*
 * Models one address book: a local account, an optional system account that the contacts provider
 * syncs, a numeric id and a ContentValues row of columns. Instances come from create, from the
 * deprecated fromLegacy and fromValues, or from XML through SERIALIZER, which gathers attributes
 * and child values into a per-parse map and builds the object only in finish. update merges new
 * columns and, depending on the synced and visible columns, creates a system account, switches
 * automatic sync or pushes contact visibility. fillRow serves the row to a cursor, and remove
 * either makes the system account unsyncable or deletes it.
 */
package org.dmfs.android.provider.addressbooks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.Settings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import builder.AbstractXmlObjectBuilder;
import builder.XmlObjectBuilder;
import legacy.LegacyAccountData;
import parser.BaseSettings;
import parser.ParserException;
import serializer.SerializerContext;
import serializer.SerializerException;
import serializer.XmlSerializer;
import xml.CodecRegistry;
import xml.QName;

final class AddressBook
{
	/**
	 * Compared with equals against getAsInteger results, so a missing column, null or 0 all count
	 * as false.
	 */
	private final static Integer TRUE_VALUE = Integer.valueOf(1);

	/**
	 * Attribute names of the serialized address book element; the account attributes describe the
	 * system account, not the local one.
	 */
	private final static QName ID_KEY = QName.get("id");
	private final static QName ACCOUNT_TYPE_KEY = QName.get("account_type");
	private final static QName ACCOUNT_NAME_KEY = QName.get("account_name");

	/**
	 * Null while the book has no system account; the same object as localAccount for primary and
	 * legacy books. Not final because createSystemAccount assigns it and remove clears it.
	 */
	Account systemAccount;

	public final Account localAccount;
	public final int addressBookId;

	private final ContentValues values;


	/**
	 * Parse state lives in the BaseSettings state as a map keyed by QName: get clears it at
	 * element start, addAttribute and addChild fill it, and finish builds the AddressBook from it.
	 * The other callbacks return null because no instance exists until finish.
	 */
	static final XmlObjectBuilder<AddressBook> SERIALIZER = new AbstractXmlObjectBuilder<AddressBook>()
	{
		@SuppressWarnings("unchecked")
		private Map<QName, Object> getMap(BaseSettings settings)
		{
			// The state must be null or this map; any other object stored there would fail this
			// cast.
			Map<QName, Object> parserMap = (Map<QName, Object>) settings.getState();
			if (parserMap == null)
			{
				parserMap = new HashMap<QName, Object>(4);
				settings.setState(parserMap);
			}
			return parserMap;
		}


		@Override
		public AddressBook finish(CodecRegistry<AddressBook> codecRegistry, AddressBook instance, BaseSettings settings) throws ParserException
		{
			Map<QName, Object> parserMap = getMap(settings);
			try
			{
				// A missing id attribute makes parseInt throw, which the catch below wraps in a
				// ParserException.
				int id = Integer.parseInt((String) parserMap.get(ID_KEY));
				String accountName = (String) parserMap.get(ACCOUNT_NAME_KEY);
				String accountType = (String) parserMap.get(ACCOUNT_TYPE_KEY);
				// addChild stored the parsed ContentValues under the VALUES codec's qualified
				// name.
				ContentValues values = (ContentValues) parserMap.get(AddressBookSchema.VALUES.qualifiedName);

				if (values == null)
				{
					throw new ParserException("no values found");
				}

				// Both attributes are needed; writeAttributes writes them only when a system
				// account exists, so a book saved without one reads back with null.
				Account systemAccount = accountName == null || accountType == null ? null : new Account(accountName, accountType);
				// The local account is rebuilt from the value columns, not from the attributes.
				Account localAccount = new Account(values.getAsString("account_name"), values.getAsString("account_type"));

				return new AddressBook(systemAccount, localAccount, id, values);
			}
			catch (Exception e)
			{
				throw new ParserException("Can't load addressbook", e);
			}
		}


		@Override
		public AddressBook get(CodecRegistry<AddressBook> codecRegistry, AddressBook instance, BaseSettings settings)
		{
			Map<QName, Object> parserMap = getMap(settings);
			// Clears entries left by a previously parsed address book so they don't leak into this
			// element.
			parserMap.clear();
			return null;
		}


		@Override
		public <V> AddressBook addChild(CodecRegistry<AddressBook> codecRegistry, AddressBook instance, CodecRegistry<V> childCodecRegistry, V value, BaseSettings settings)
		{
			Map<QName, Object> parserMap = getMap(settings);
			parserMap.put(childCodecRegistry.qualifiedName, value);
			return null;
		}


		@Override
		public AddressBook addAttribute(CodecRegistry<AddressBook> codecRegistry, AddressBook instance, QName elementName, String content, BaseSettings settings)
		{
			Map<QName, Object> parserMap = getMap(settings);
			parserMap.put(elementName, content);

			return null;
		}


		@Override
		public void writeAttributes(CodecRegistry<AddressBook> codecRegistry, AddressBook obj, XmlSerializer.AttributeWriter writer, SerializerContext context) throws SerializerException
		{
			// The id is always written; the account attributes only with a system account, which
			// matches the null check in finish.
			writer.writeAttribute(ID_KEY, Integer.toString(obj.addressBookId), context);
			if (obj.systemAccount != null)
			{
				writer.writeAttribute(ACCOUNT_TYPE_KEY, obj.systemAccount.type, context);
				writer.writeAttribute(ACCOUNT_NAME_KEY, obj.systemAccount.name, context);
			}
		}


		@Override
		public void writeChildren(CodecRegistry<AddressBook> codecRegistry, AddressBook obj, XmlSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
		{
			// Read back by addChild under the VALUES name, from which finish also derives the
			// local account.
			writer.writeChild(AddressBookSchema.VALUES, obj.values, context);
		}
	};


	/**
	 * Private constructor.
	 * 
	 * @param systemAccount
	 *            The system account. Can be <code>null</code>.
	 * @param localAccount
	 *            The local account.
	 * @param addressBookId
	 *            The addressbook id.
	 * @param values
	 *            The addressbook's {@link ContentValues}
	 */
	private AddressBook(Account systemAccount, Account localAccount, int addressBookId, ContentValues values)
	{
		this.systemAccount = systemAccount;
		this.localAccount = localAccount;
		this.addressBookId = addressBookId;
		this.values = values;
	}


	/**
	 * Builds a book from legacy data whose local and system account are the same, so isLocal is
	 * true. It also marks the account syncable for the given authority and copies its contacts
	 * auto-sync setting to that authority.
	 */
	@Deprecated
	public static AddressBook fromLegacy(Context context, Account systemAccount, String authority, int addressBookId, LegacyAccountData accountHandler)
	{
		// load values from opaque data
		ContentValues values = accountHandler.load(context, systemAccount);

		// With no legacy data the row starts empty and gets only the columns put below.
		if (values == null)
		{
			values = new ContentValues(6);
		}

		// add missing values to ContentValues
		values.put("_id", Integer.toString(addressBookId));
		// The system account doubles as local account and as display name.
		values.put("account_name", systemAccount.name);
		values.put("account_type", systemAccount.type);
		values.put("name", systemAccount.name);

		// remove the system account columns
		values.remove("_account_name");
		// fillRow derives these columns from the system account and never reads them from values.
		values.remove("_account_type");
		values.remove("is_primary");

		ContentResolver.setIsSyncable(systemAccount, authority, 1);
		ContentResolver.setSyncAutomatically(systemAccount, authority, ContentResolver.getSyncAutomatically(systemAccount, ContactsContract.AUTHORITY));

		return new AddressBook(systemAccount, systemAccount, addressBookId, values);
	}


	/**
	 * Modifies the passed values: adds the account columns, the id and the local account type
	 * under a private key that createSystemAccount reads later. A primary book enables
	 * PrimaryAddressbookSyncService and uses the local account as its system account. Any other
	 * book starts without one, and update may then create it.
	 */
	public static AddressBook create(Context context, Account localAccount, String localAccountType, int addressBookId, ContentValues values)
	{
		values.put("account_name", localAccount.name);
		values.put("account_type", localAccount.type);
		values.put("_id", addressBookId);

		// store the local account type in the extended properties
		values.put("__private_addressbook_account_type", localAccountType);

		AddressBook instance;
		// Only is_primary equal to 1 counts; a missing column gives null and takes the else
		// branch.
		if (TRUE_VALUE.equals(values.getAsInteger("is_primary")))
		{
			// this is a primary account, enable the PrimaryAddressbookSyncService
			PackageManager pm = context.getPackageManager();
			ComponentName service = new ComponentName(context, PrimaryAddressbookSyncService.class);
			pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

			// The local account doubles as system account, so isLocal is true and remove later
			// only disables sync.
			instance = new AddressBook(localAccount, localAccount, addressBookId, values);

			// make the account syncable
			ContentResolver.setIsSyncable(instance.systemAccount, ContactsContract.AUTHORITY, 1);

			// enable / disable sync according to "synced" column

			ContentResolver.setSyncAutomatically(instance.systemAccount, ContactsContract.AUTHORITY, TRUE_VALUE.equals(values.getAsInteger("synced")));
		}
		else
		{
			// Without a system account the call to update below creates one when synced is 1.
			instance = new AddressBook(null, localAccount, addressBookId, values);
		}

		// update the visibility of the contacts
		instance.update(context, null);

		return instance;
	}


	static public boolean isSyncEnabled(AccountManager accountManager, Account account)
	{
		// getIsSyncable returns a positive value for syncable, 0 for not syncable and a negative
		// value when unknown.
		return ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0;
	}


	/**
	 * Returns the existing system account, or creates one of the stored private account type whose
	 * name isn't taken yet, then makes it syncable for contacts with auto-sync set from the synced
	 * column.
	 */
	private Account createSystemAccount(AccountManager accountManager)
	{
		if (systemAccount != null)
		{
			return systemAccount;
		}

		String accountType = values.getAsString("__private_addressbook_account_type");
		List<Account> existingAccounts = Arrays.asList(accountManager.getAccountsByType(accountType));
		int i = 0;
		// The name column is the base; with name "Work" and local account "me" the candidates are
		// "Work (me)", then "Work-2 (me)", "Work-3 (me)" and so on.
		StringBuilder newAccountName = new StringBuilder(values.getAsString("name"));
		int stringLength = newAccountName.length();
		do
		{
			// Cuts back to the base name before each attempt so suffixes don't pile up.
			newAccountName.setLength(stringLength);
			i++;
			// The first attempt carries no number; numbering starts at 2.
			if (i > 1)
			{
				newAccountName.append("-");
				newAccountName.append(i);
			}
			newAccountName.append(" (");
			newAccountName.append(localAccount.name);
			newAccountName.append(")");
		}
		while (existingAccounts.contains(systemAccount = new Account(newAccountName.toString(), accountType)));

		// The account is added with an empty password and no extras.
		accountManager.addAccountExplicitly(systemAccount, "", null);

		// make the account syncable
		ContentResolver.setIsSyncable(systemAccount, ContactsContract.AUTHORITY, 1);

		// enabled / disable sync according to "synced" column
		ContentResolver.setSyncAutomatically(systemAccount, ContactsContract.AUTHORITY, TRUE_VALUE.equals(values.getAsInteger("synced")));

		return systemAccount;
	}


	/**
	 * The passed account becomes the system account and its type is recorded as the private
	 * account type; the local account, and the id parsed from the _id string, come from the value
	 * columns.
	 */
	@Deprecated
	public static AddressBook fromValues(Account localAccount, ContentValues addressbookValues)
	{
		// read local account
		Account local = new Account(addressbookValues.getAsString("account_name"), addressbookValues.getAsString("account_type"));
		// Throws if _id is missing or not numeric.
		int id = Integer.parseInt(addressbookValues.getAsString("_id"));
		addressbookValues.put("__private_addressbook_account_type", localAccount.type);

		return new AddressBook(localAccount, local, id, addressbookValues);
	}


	/**
	 * Sets ungrouped contacts of the account visible or hidden through a Settings insert, then
	 * sets the same visibility on every group of that account.
	 */
	private void updateVisibility(ContentResolver contentResolver, Account account, boolean visible)
	{
		// first update the settings
		ContentValues values = new ContentValues(4);
		values.put(Settings.ACCOUNT_NAME, account.name);
		values.put(Settings.ACCOUNT_TYPE, account.type);
		values.put(Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);

		contentResolver.insert(Settings.CONTENT_URI, values);

		// now update each group
		ContentValues groupValues = new ContentValues(1);
		groupValues.put(Groups.GROUP_VISIBLE, visible ? 1 : 0);
		// The query parameters mark the call as coming from a sync adapter for this account; the
		// selection limits the update to that account's groups.
		contentResolver.update(
			Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Groups.ACCOUNT_NAME, account.name)
				.appendQueryParameter(Groups.ACCOUNT_TYPE, account.type).build(),
			groupValues, Groups.ACCOUNT_NAME + "=? and " + Groups.ACCOUNT_TYPE + "=?", new String[] { account.name, account.type });
	}


	/**
	 * Merges newValues into the stored row, then reacts to the merged synced and visible columns.
	 * Null newValues only re-applies the current state.
	 */
	public void update(Context context, ContentValues newValues)
	{
		// Read before the merge so the visibility change can be detected below.
		Integer visible = values.getAsInteger("visible");

		if (newValues != null)
		{
			// don't store the id, account_name or account_type
			newValues.remove("_id");
			// These columns are removed from the caller's object itself; id and accounts can't
			// change after construction.
			newValues.remove("account_name");
			newValues.remove("account_type");

			values.putAll(newValues);
		}

		Integer synced = values.getAsInteger("synced");
		Integer visibleAfter = values.getAsInteger("visible");

		boolean accountCreated = false;
		// A synced value of 1 without a system account creates one; other synced values without an
		// account change nothing.
		if (systemAccount == null && TRUE_VALUE.equals(synced))
		{
			// create system account if needed
			createSystemAccount(AccountManager.get(context));
			accountCreated = true;
		}
		else if (systemAccount != null && (newValues != null && newValues.containsKey("synced")))
		{
			// update automatic sync settings
			ContentResolver.setSyncAutomatically(systemAccount, ContactsContract.AUTHORITY, TRUE_VALUE.equals(synced));
		}

		// Visibility is pushed only on a change: from unset to 1, or from a set value to anything
		// else, including unset. Unset to 0 does nothing. A newly created system account gets any
		// stored value.
		if (!hasNoSystemAccount() && ((accountCreated && visibleAfter != null) || (visible == null && TRUE_VALUE.equals(visibleAfter)) || (visible != null && !visible.equals(visibleAfter))))
		{
			updateVisibility(context.getContentResolver(), systemAccount, TRUE_VALUE.equals(visibleAfter));
		}
	}


	public void remove(Context context)
	{
		// With no system account neither branch applies and nothing happens.
		if (isLocal())
		{
			// the address book uses the local account, just make it not syncable
			ContentResolver.setIsSyncable(systemAccount, ContactsContract.AUTHORITY, 0);
		}
		else if (systemAccount != null)
		{
			// The framework removes the account asynchronously; no callback is passed.
			AccountManager.get(context).removeAccount(systemAccount, null, null);
			systemAccount = null;
		}
	}


	public boolean isLocal()
	{
		// False when there is no system account, since no account equals null.
		return localAccount.equals(systemAccount);
	}


	public boolean hasNoSystemAccount()
	{
		return systemAccount == null;
	}


	/**
	 * Adds one value per projection column, in projection order. The system account columns,
	 * synced and is_primary are derived; every other column comes from values, where an unknown
	 * column yields null.
	 */
	public void fillRow(String[] projection, MatrixCursor.RowBuilder builder)
	{
		for (String columnName : projection)
		{
			Object value;
			if ("_account_name".equals(columnName))
			{
				// Null when the book has no system account.
				value = systemAccount != null ? systemAccount.name : null;
			}
			else if ("_account_type".equals(columnName))
			{
				value = systemAccount != null ? systemAccount.type : null;
			}
			else if ("synced".equals(columnName))
			{
				// return the synced state of the system account
				value = systemAccount != null && ContentResolver.getSyncAutomatically(systemAccount, ContactsContract.AUTHORITY) ? 1 : 0;
			}
			else if ("is_primary".equals(columnName))
			{
				value = isLocal() ? 1 : 0;
			}
			else
			{
				value = values.get(columnName);
			}

			builder.add(value);
		}
	}
}
