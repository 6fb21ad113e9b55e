/*
 * Loads the task lists of one account from a content provider and hands them to a listener as a
 * checkable list adapter, then writes the user's on/off choices back. loadCalendars starts a
 * CursorLoader and registers this object, onLoadComplete wraps the cursor in a TaskListAdapter,
 * and the adapter records toggles in memory until reset sends them as one batch update. The
 * constructor arguments choose the provider, table and column names, so other list tables can
 * reuse the same flow. The context and account are set by loadCalendars and read later by the
 * adapter.
 */
package caldav;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.sync3.CalendarSyncBinder;
import app.sync3.SelectableListAdapter;
import caldav.res.FragmentIds;
import caldav.res.LayoutRes;
import org.dmfs.android.authorityservices.DavEntitySettingsActivity;

/**
 * A binder that loads the task lists of an account from the tasks provider of the given authority, as a list in which each list can be switched
 * on or off for sync. Other providers' lists (the address books) are loaded alike, under their own uri and column names.
 */
public class ExtendedProperty extends Binder implements CalendarSyncBinder, Loader.OnLoadCompleteListener<Cursor>
{
	private final String authority;
	private final Uri listsUri;
	private final String nameColumn;
	/**
	 * The column of the list's colour, <code>null</code> where the lists have none.
	 */
	private final String colorColumn;
	private final String syncColumn;
	private Context context;
	private Account account;
	private WeakReference<CalendarListener> listener;
	private TaskListAdapter adapter;


	public ExtendedProperty(String authority)
	{
		// Sets up the tasklists table of the given authority; the context stays null until
		// loadCalendars supplies the activity.
		this(null, authority, Uri.parse("content://" + authority + "/tasklists"), "list_name", "list_color", "sync_enabled");
	}


	/**
	 * A null colorColumn makes loadCalendars leave the colour out of its projection and makes
	 * bindView pass a null colour.
	 */
	protected ExtendedProperty(Context context, String authority, Uri listsUri, String nameColumn, String colorColumn, String syncColumn)
	{
		this.context = context;
		this.authority = authority;
		this.listsUri = listsUri;
		this.nameColumn = nameColumn;
		this.colorColumn = colorColumn;
		this.syncColumn = syncColumn;
	}


	private Uri listsUri()
	{
		return listsUri;
	}


	@Override
	public void loadCalendars(Activity activity, Account account, CalendarListener listener)
	{
		// The activity becomes the context that the adapter later uses to inflate views, open
		// settings and write changes.
		this.context = activity;
		this.account = account;
		// The listener is held weakly so this binder does not keep it alive; onLoadComplete drops
		// the result once the listener has been collected.
		this.listener = new WeakReference<CalendarListener>(listener);
		// visible and the sync column are always queried because the adapter's checked state is
		// derived from both.
		String[] projection = colorColumn == null ? new String[] { "_id", nameColumn, "visible", syncColumn }
			: new String[] { "_id", nameColumn, colorColumn, "visible", syncColumn };
		// Only lists belonging to this account's name and type are loaded.
		Loader<Cursor> loader = new CursorLoader(activity, listsUri(), projection,
			"account_name = ? and account_type = ?", new String[] { account.name, account.type }, null);
		loader.registerListener(1, this);
		loader.x();
	}


	@Override
	public synchronized void onLoadComplete(Loader<Cursor> loader, Cursor data)
	{
		CalendarListener l = listener.get();
		// Nothing is delivered if loader.k() is true, if the listener is gone, or if there is no
		// cursor.
		if (loader.k() || l == null || data == null)
		{
			return;
		}
		// The adapter is reused across loads, so choices not yet written survive a reload while
		// the new cursor replaces the old one.
		if (adapter == null)
		{
			adapter = new TaskListAdapter(context, data);
		}
		else
		{
			adapter.swapCursor(data);
		}
		l.onCalendarsReady(authority, adapter);
	}


	@Override
	public long getLastSync(Account account)
	{
		// Always reports 0 regardless of the account.
		return 0;
	}


	/**
	 * The lists, each checked while it's synced and visible. Toggled lists are written on reset.
	 */
	private final class TaskListAdapter extends CursorAdapter implements SelectableListAdapter
	{
		/**
		 * Maps list id to the state the user chose; lists never toggled are absent and show their
		 * stored state.
		 */
		private SparseBooleanArray toggled;


		TaskListAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, false);
		}


		/**
		 * A list counts as on only when both visible and the sync column are positive; a list
		 * visible but not synced shows as off.
		 */
		private boolean stored(Cursor cursor)
		{
			return cursor.getInt(cursor.getColumnIndex("visible")) > 0 && cursor.getInt(cursor.getColumnIndex(syncColumn)) > 0;
		}


		/**
		 * Each call flips the list at the position and returns the new state: for stored list 7
		 * with visible=1 and sync=1 the first call records 7 as false and returns false, and a
		 * second call finds 7 and records true.
		 */
		@Override
		public boolean isSelectable(int position)
		{
			if (toggled == null)
			{
				toggled = new SparseBooleanArray(10);
			}
			int id = (int) getItemId(position);
			boolean checked;
			// The first toggle of a list starts from the stored columns, later toggles start from
			// the recorded choice.
			if (toggled.indexOfKey(id) < 0)
			{
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				checked = stored(cursor);
			}
			else
			{
				checked = toggled.get(id);
			}
			toggled.put(id, !checked);
			// Refreshes the views so bindView shows the new check mark.
			notifyDataSetChanged();
			return !checked;
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(LayoutRes.CALENDAR_ITEM, parent, false);
		}


		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String name = cursor.getString(cursor.getColumnIndex(nameColumn));
			// The colour is read only when the table has a colour column.
			final Integer color = colorColumn == null ? null : cursor.getInt(cursor.getColumnIndex(colorColumn));
			// A recorded choice wins over the stored columns, matching what isSelectable returns.
			boolean checked = toggled != null && toggled.indexOfKey((int) id) >= 0 ? toggled.get((int) id) : stored(cursor);
			((TextView) view.findViewById(android.R.id.text1)).setText(name);
			((Checkable) view.findViewById(android.R.id.checkbox)).setChecked(checked);
			// The toggle view opens the list's own settings with its uri, name and colour, rather
			// than changing the check state.
			view.findViewById(FragmentIds.SYNC_TOGGLE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DavEntitySettingsActivity.startSettings(ExtendedProperty.this.context, account, ContentUris.withAppendedId(listsUri(), id), name, color);
				}
			});
		}


		@Override
		public synchronized void reset()
		{
			// Does nothing when no list was toggled or before loadCalendars has set a context.
			if (toggled == null || context == null)
			{
				return;
			}
			// Marked as a sync-adapter call for the account, the same query parameters
			// SettingsManager uses for this table.
			Uri uri = listsUri().buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_type", account.type)
				.appendQueryParameter("account_name", account.name).build();
			ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>(toggled.size());
			// Each toggled list gets one update that writes visible and sync together, so both
			// columns always agree afterwards.
			for (int i = 0, size = toggled.size(); i < size; ++i)
			{
				updates.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, toggled.keyAt(i)))
					.withValue("visible", toggled.valueAt(i) ? 1 : 0).withValue(syncColumn, toggled.valueAt(i) ? 1 : 0).build());
			}
			try
			{
				// The choices are cleared only after the batch succeeds.
				context.getContentResolver().applyBatch(authority, updates);
				toggled.clear();
			}
			catch (RemoteException | OperationApplicationException e)
			{
				// the choices stay and are written on the next reset
			}
		}
	}
}
