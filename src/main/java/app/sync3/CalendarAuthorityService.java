/*
 * Maps calendar properties used by the sync code onto columns of the Android calendar provider's
 * Calendars table, and tells the AuthorityBinder base how to reach them and when to sync. One
 * static mapping table is built at class load and shared by every instance through getHandlers.
 * getContentUri scopes each request to the edited account in sync-adapter mode, and shouldSync
 * checks written values for the pending-operations column.
 */
package app.sync3;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.HashMap;
import java.util.Map;

import caldav.DavProperties;
import dav.sync.SyncKeys;
import model.UriTypes;
import org.dmfs.android.authorityservices.AuthorityBinder;

public class CalendarAuthorityService extends AuthorityBinder {

	private static final Map<xml.CodecRegistry<?>, columns.ColumnMapper<?>> sPropertyMap;

	static {
		sPropertyMap = createMappings();
	}

	/**
	 * Each entry pairs a property key with a mapper onto a Calendars column; the account mapper
	 * spans two columns, account_name and account_type.
	 */
	private static Map<xml.CodecRegistry<?>, columns.ColumnMapper<?>> createMappings() {
		Map<xml.CodecRegistry<?>, columns.ColumnMapper<?>> map = new HashMap<xml.CodecRegistry<?>, columns.ColumnMapper<?>>(16);

		map.put(SyncKeys.ACCOUNT, new columns.AccountColumn(new db.column.StringColumn("account_name"), new db.column.StringColumn(
				"account_type")));
		map.put(UriTypes.ContactsPropertySet.DISPLAY_NAME, new columns.StringColumn(UriTypes.ContactsPropertySet.DISPLAY_NAME,
				new db.column.StringColumn("calendar_displayName")));
		map.put(DavProperties.CalendarProperties.calendarColorProperty, new columns.IntegerColumn(
				DavProperties.CalendarProperties.calendarColorProperty, new db.column.IntegerColumn("calendar_color")));
		map.put(SyncKeys.SYNCHRONIZATION, new columns.BooleanColumn(SyncKeys.SYNCHRONIZATION,
				new db.column.BooleanColumn("sync_events")));
		map.put(SyncKeys.VISIBILITY, new columns.BooleanColumn(SyncKeys.VISIBILITY,
				new db.column.BooleanColumn("visible")));
		// Pending operations are stored as a blob in cal_sync10, the column that shouldSync looks
		// for.
		map.put(SyncKeys.PENDING_OPERATIONS, new columns.BundleColumn(SyncKeys.PENDING_OPERATIONS, new db.column.BlobColumn(
				"cal_sync10", false), UriTypes.ContactsPropertySet.DISPLAY_NAME,
				DavProperties.CalendarProperties.calendarColorProperty));

		return map;
	}

	public CalendarAuthorityService(Service service, Uri contentUri) {
		super(service, contentUri);
	}

	@Override
	protected Map<xml.CodecRegistry<?>, columns.ColumnMapper<?>> getHandlers() {
		return sPropertyMap;
	}

	@Override
	protected Uri getContentUri() {
		Account account = getValue(SyncKeys.ACCOUNT);
		// The calendar provider only accepts writes to sync-adapter columns such as cal_sync10
		// when the caller-is-sync-adapter flag and the account type and name are in the URI; the
		// account value must already be set.
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name).build();
	}

	@Override
	protected boolean shouldSync(ContentValues values) {
		return values.containsKey(CalendarContract.Calendars.CAL_SYNC10);
	}
}
