/*
 * Lets the calendar provider act as the store for a collection's sync settings, by pairing each
 * property key with a column mapper in the calendar table. The map is built once when the class
 * loads and is handed out by getHandlers. getContentUri scopes writes to the current account as a
 * sync adapter. shouldSync decides from the values being written whether a sync is due. getIcon
 * loads the same drawable through whichever lookup the running API level offers.
 */
package caldav.res;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import caldav.DavProperties;
import db.column.BlobColumn;
import db.column.BooleanColumn;
import db.column.IntegerColumn;
import db.column.StringColumn;
import provider.CalendarContract2;
import dav.sync.SyncKeys;
import columns.AccountColumn;
import columns.BundleColumn;
import columns.ColumnMapper;
import org.dmfs.android.authorityservices.AuthorityBinder;
import model.UriTypes;
import xml.CodecRegistry;

/**
 * An authority binder for the calendar provider.
 *
 */
public class CalendarAuthorityService extends AuthorityBinder
{

    /**
     * Built once at class load and shared by every instance, so the mappings cannot differ between
     * bound collections.
     */
    private final static Map<CodecRegistry<?>, ColumnMapper<?>> SERVICE_PROPERTIES = buildProperties();

    public CalendarAuthorityService(Service service, Uri uri)
    {
        super(service, uri);
    }

    private static Map<CodecRegistry<?>, ColumnMapper<?>> buildProperties()
    {
        // Capacity 16 holds the six entries without resizing, since the default load factor 0.75
        // allows 12 before a rehash.
        Map<CodecRegistry<?>, ColumnMapper<?>> properties = new HashMap<CodecRegistry<?>, ColumnMapper<?>>(16);

        // account
        properties.put(SyncKeys.ACCOUNT,
                new AccountColumn(new StringColumn(CalendarContract2.SyncColumns.ACCOUNT_NAME),
                        new StringColumn(CalendarContract2.SyncColumns.ACCOUNT_TYPE)));
        // display name
        properties.put(UriTypes.ContactsPropertySet.DISPLAY_NAME,
                new columns.StringColumn(UriTypes.ContactsPropertySet.DISPLAY_NAME,
                        new StringColumn(CalendarContract2.Calendars.DISPLAY_NAME)));
        // color
        properties.put(DavProperties.CalendarProperties.calendarColorProperty,
                new columns.IntegerColumn(DavProperties.CalendarProperties.calendarColorProperty,
                        new IntegerColumn(CalendarContract2.SyncColumns.COLOR)));
        // synchronize
        properties.put(SyncKeys.SYNCHRONIZATION,
                new columns.BooleanColumn(SyncKeys.SYNCHRONIZATION,
                        new BooleanColumn("sync_events")));
        // visibility
        properties.put(SyncKeys.VISIBILITY,
                new columns.BooleanColumn(SyncKeys.VISIBILITY,
                        new BooleanColumn(CalendarContract2.SyncColumns.VISIBLE)));
        // pending operations
        properties.put(SyncKeys.PENDING_OPERATIONS, new BundleColumn(SyncKeys.PENDING_OPERATIONS,
                new BlobColumn("cal_sync10", false),
                UriTypes.ContactsPropertySet.DISPLAY_NAME,
                DavProperties.CalendarProperties.calendarColorProperty));

        // Pending operations live in the cal_sync10 blob column, and that column is also what
        // shouldSync tests.
        return properties;
    }

    @SuppressLint("NewApi")
    @Override
    public Drawable getIcon(Context context)
    {
        // Context.getDrawable exists only from Lollipop (API 21), so older devices go through
        // Resources.getDrawable; the SuppressLint above silences the lint warning for the newer
        // call.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            return context.getResources().getDrawable(DrawableIds.DRAWABLE_A);
        }
        else
        {
            return context.getDrawable(DrawableIds.DRAWABLE_A);
        }
    }

    @Override
    protected Map<CodecRegistry<?>, ColumnMapper<?>> getHandlers()
    {
        return SERVICE_PROPERTIES;
    }

    @Override
    protected Uri getContentUri()
    {
        // The account comes from the ACCOUNT mapping, which reads the provider's account name and
        // type columns.
        Account account = getValue(SyncKeys.ACCOUNT);
        // The calendar provider accepts writes to sync-adapter columns only when
        // CALLER_IS_SYNCADAPTER is true and the account name and type are given as query
        // parameters.
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                .build();
    }

    /**
     * A change that only touches, say, the display name or visibility returns false here. Only a
     * write that includes cal_sync10 (the pending-operations blob) asks for a sync.
     */
    @Override
    protected boolean shouldSync(ContentValues values)
    {
        // synchronize if the cal_sync10 column is set
        return values.containsKey("cal_sync10");
    }
}
