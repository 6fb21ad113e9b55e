/*
 * Maps the properties of one task list onto columns of the tasks provider's list table, so the
 * authority binder base class can read and write a list by property descriptor. The
 * property-to-column table is built once and shared by every instance through getHandlers. Writes
 * go through a uri that marks them as coming from the sync adapter for the list's account, and
 * shouldSync reports whether the pending-operations column is part of the values being written.
 */
package caldav;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import columns.AccountColumn;
import columns.BooleanColumn;
import columns.BundleColumn;
import columns.ColumnMapper;
import columns.IntegerColumn;
import columns.StringColumn;
import dav.sync.SyncKeys;
import db.column.BlobColumn;
import model.UriTypes;
import org.dmfs.android.authorityservices.AuthorityBinder;
import xml.CodecRegistry;

/**
 * An authority binder for the task lists of the tasks provider: name, colour, sync and visibility of one list, with the pending operations kept in
 * the list's sync8 column, where the task sync reads them.
 */
public class SettingsManager extends AuthorityBinder
{
	/**
	 * Built once in a static initializer and shared by all instances, so it must not be changed
	 * after construction.
	 */
	private final static Map<CodecRegistry<?>, ColumnMapper<?>> LIST_PROPERTIES = buildProperties();


	public SettingsManager(Service service, Uri uri)
	{
		super(service, uri);
	}


	private static Map<CodecRegistry<?>, ColumnMapper<?>> buildProperties()
	{
		Map<CodecRegistry<?>, ColumnMapper<?>> properties = new HashMap<CodecRegistry<?>, ColumnMapper<?>>(16);
		// The account is stored across two columns, name and type, which getContentUri reads back
		// from the account value.
		properties.put(SyncKeys.ACCOUNT, new AccountColumn(new db.column.StringColumn("account_name"), new db.column.StringColumn("account_type")));
		properties.put(UriTypes.ContactsPropertySet.DISPLAY_NAME, new StringColumn(UriTypes.ContactsPropertySet.DISPLAY_NAME, new db.column.StringColumn(
			"list_name")));
		properties.put(DavProperties.CalendarProperties.calendarColorProperty, new IntegerColumn(DavProperties.CalendarProperties.calendarColorProperty,
			new db.column.IntegerColumn("list_color")));
		properties.put(SyncKeys.SYNCHRONIZATION, new BooleanColumn(SyncKeys.SYNCHRONIZATION, new db.column.BooleanColumn("sync_enabled")));
		properties.put(SyncKeys.VISIBILITY, new BooleanColumn(SyncKeys.VISIBILITY, new db.column.BooleanColumn("visible")));
		// Pending operations are stored as a blob in the sync8 column; the display-name and colour
		// descriptors are also passed to this column mapper.
		properties.put(SyncKeys.PENDING_OPERATIONS, new BundleColumn(SyncKeys.PENDING_OPERATIONS, new BlobColumn("sync8", true),
			UriTypes.ContactsPropertySet.DISPLAY_NAME, DavProperties.CalendarProperties.calendarColorProperty));
		return properties;
	}


	@Override
	protected Map<CodecRegistry<?>, ColumnMapper<?>> getHandlers()
	{
		return LIST_PROPERTIES;
	}


	@Override
	protected Uri getContentUri()
	{
		// Needs the ACCOUNT value to be set before the uri is built, since its name and type go
		// into the query.
		Account account = getValue(SyncKeys.ACCOUNT);
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_type", account.type)
			.appendQueryParameter("account_name", account.name).build();
	}


	@Override
	protected boolean shouldSync(ContentValues values)
	{
		// Only writes that touch the sync8 column, the pending operations, count as needing a
		// sync.
		return values.containsKey("sync8");
	}
}
