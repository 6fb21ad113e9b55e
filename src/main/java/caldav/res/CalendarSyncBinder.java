package caldav.res;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.util.Objects;

import app.sync3.PermissionAdapter;
import provider.CalendarContract2;
import permissions.PermissionChecker;
import permissions.PermissionQuery;

/**
 * A binder that loads the calendars of an account from the calendar provider.
 * 
 */
@TargetApi(14)
public final class CalendarSyncBinder extends Binder implements app.sync3.CalendarSyncBinder, Loader.OnLoadCompleteListener<Cursor>
{

    private static final String CALENDAR_SELECTION = CalendarContract2.SyncColumns.ACCOUNT_NAME + " = ? and "
            + CalendarContract2.SyncColumns.ACCOUNT_TYPE + " = ?";

    private static final String[] CALENDAR_PROJECTION = new String[]
    { "_id", CalendarContract2.Calendars.DISPLAY_NAME, CalendarContract2.SyncColumns.VISIBLE,
            "sync_events", CalendarContract2.SyncColumns.COLOR };

    private Context context;
    private CalendarListAdapter adapter;
    private WeakReference<app.sync3.CalendarSyncBinder.CalendarListener> listener;
    private Account account;
    private Loader<Cursor> loader;


    /**
     * Synchronized, so results delivered to one binder update the adapter one at a time.
     */
    @Override
    public synchronized void onLoadComplete(Loader<Cursor> loader, Cursor data)
    {
        app.sync3.CalendarSyncBinder.CalendarListener l = listener.get();
        // Results are dropped when loader.k() is true, when the listener has been collected, or
        // when there is no cursor.
        if (loader.k() || l == null || data == null)
        {
            return;
        }

        // The adapter is reused across results. It resolves column indexes only from its first
        // cursor, which is fine because every query uses the same projection.
        if (adapter == null)
        {
            // this is the first result we get, create a new adapter for it

            adapter = new CalendarListAdapter(context, data, account);
        }
        else
        {
            // the adapter already exists (from a previous callback) replace the
            // cursor, closing the previous one
            adapter.changeCursor(data);
        }

        // The same adapter instance is delivered again on each new result.
        l.onCalendarsReady("com.android.calendar", adapter);
    }


    /**
     * The listener is held weakly, so the binder does not keep it alive.
     */
    @Override
    public void loadCalendars(Activity activity, Account account, app.sync3.CalendarSyncBinder.CalendarListener cal)
    {
        context = activity;
        synchronized (this)
        {
            // an adapter built for another account must not be reused
            if (!Objects.equals(account, this.account))
            {
                adapter = null;
            }
            this.account = account;
        }
        this.listener = new WeakReference<app.sync3.CalendarSyncBinder.CalendarListener>(cal);

        // make sure we have all permission we need
        if (new PermissionChecker(activity, new PermissionQuery(activity, "com.android.calendar")).iterator().hasNext())
        {
            // While the permission check yields anything, a PermissionAdapter is delivered instead
            // of calendars and no query starts. A null listener gets nothing.
            if (cal != null)
            {
                cal.onCalendarsReady("com.android.calendar",
                        new PermissionAdapter(activity, "com.android.calendar", activity.getPackageManager().resolveContentProvider("com.android.calendar", PackageManager.GET_META_DATA), new PermissionChecker(activity, new PermissionQuery(activity, "com.android.calendar"))));
            }
            return;
        }

        // the previous query stops, so only the newest one keeps observing the calendars
        if (loader != null)
        {
            loader.stopLoading();
        }

        // create a query to read the calendars
        loader =
                new CursorLoader(context, CalendarContract2.Calendars.CONTENT_URI, CALENDAR_PROJECTION, CALENDAR_SELECTION, new String[]
                { account.name, account.type }, null);

        // set the listener
        loader.registerListener(1, this);
        // start the query
        loader.x();
    }


    /**
     * A missing or non-numeric value gives 0, because Long.parseLong also throws
     * NumberFormatException on null. This uses the context stored by loadCalendars.
     */
    @Override
    public long getLastSync(Account account)
    {
        AccountManager am = AccountManager.get(context);
        long date = 0;
        try
        {
            date = Long.parseLong(am.getUserData(account, "last_successfull_sync"));
        }
        catch (NumberFormatException e)
        {
            // thrown if the property value is invalid
            return 0;
        }

        return date;
    }
}
