package addressbook;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import columns.AccountColumn;
import columns.BooleanColumn;
import columns.ColumnMapper;
import columns.StringColumn;
import dav.sync.SyncKeys;
import model.UriTypes;
import org.dmfs.android.authorityservices.AuthorityBinder;
import xml.CodecRegistry;

/**
 * An authority binder for one address book of the address book provider: its name and whether it's synced and visible.
 */
public class AddressbookSettingsManager extends AuthorityBinder
{
	private final static Map<CodecRegistry<?>, ColumnMapper<?>> PROPERTIES = buildProperties();


	public AddressbookSettingsManager(Service service, Uri uri)
	{
		super(service, uri);
	}


	private static Map<CodecRegistry<?>, ColumnMapper<?>> buildProperties()
	{
		Map<CodecRegistry<?>, ColumnMapper<?>> properties = new HashMap<CodecRegistry<?>, ColumnMapper<?>>(8);
		properties.put(SyncKeys.ACCOUNT, new AccountColumn(new db.column.StringColumn("account_name"), new db.column.StringColumn("account_type")));
		properties.put(UriTypes.ContactsPropertySet.DISPLAY_NAME, new StringColumn(UriTypes.ContactsPropertySet.DISPLAY_NAME, new db.column.StringColumn(
			"name")));
		properties.put(SyncKeys.SYNCHRONIZATION, new BooleanColumn(SyncKeys.SYNCHRONIZATION, new db.column.BooleanColumn("synced")));
		properties.put(SyncKeys.VISIBILITY, new BooleanColumn(SyncKeys.VISIBILITY, new db.column.BooleanColumn("visible")));
		return properties;
	}


	/**
	 * The address book's name is the server's; only sync and visibility are edited here.
	 */
	@Override
	public boolean isEditable(CodecRegistry<?> key)
	{
		return key != UriTypes.ContactsPropertySet.DISPLAY_NAME;
	}


	@Override
	protected Map<CodecRegistry<?>, ColumnMapper<?>> getHandlers()
	{
		return PROPERTIES;
	}


	@Override
	protected Uri getContentUri()
	{
		Account account = getValue(SyncKeys.ACCOUNT);
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_type", account.type)
			.appendQueryParameter("account_name", account.name).build();
	}


	/**
	 * Switching an address book on or off changes nothing on the server.
	 */
	@Override
	protected boolean shouldSync(ContentValues values)
	{
		return false;
	}
}
