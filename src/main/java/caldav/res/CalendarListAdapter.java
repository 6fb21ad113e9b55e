/*
 * Shows an account's calendars as a checkable list and keeps the user's sync toggles in memory
 * until reset writes them to the provider. Column indices are resolved once from the first cursor.
 * isSelectable flips a calendar's state in checkedPositions, keyed by calendar id. bindView shows
 * that pending state in preference to the stored flags. reset turns each pending entry into one
 * batch update of the visible and sync_events columns, and clears the pending map only when the
 * batch succeeds. A calendar counts as checked only when both stored flags are positive.
 */
package caldav.res;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

import app.sync3.SelectableListAdapter;
import provider.CalendarContract2;
import org.dmfs.android.authorityservices.DavEntitySettingsActivity;
import org.dmfs.android.widgets.LegacyColoredShapeCheckBox;

/**
 * A list adapter to load the calendars of an account.
 * 
 */
@TargetApi(14)
public class CalendarListAdapter extends CursorAdapter implements SelectableListAdapter
{

    /**
     * Indices are taken from the constructor's cursor, so any cursor passed later to changeCursor
     * must use the same projection.
     */
    private final int idColumn;
    private final int nameColumn;
    private final int syncColumn;
    private final int syncEventsColumn;
    private final int colorColumn;
    private final Context context;
    private final Account account;

    /**
     * Pending toggle states, keyed by calendar id narrowed to int, not by list position. A true
     * value means both show and sync. The array stays null until the first toggle, and reset
     * clears it after a successful write.
     */
    private SparseBooleanArray checkedPositions;


    /**
     * Create a new {@link CalendarListAdapter} for the given {@link Cursor}.
     * 
     * @param context
     *            A {@link Context}.
     * @param cursor
     *            A {@link Cursor} listing the calendars.
     * @param account
     *            The {@link Account} the calendars belong to.
     */
    public CalendarListAdapter(Context context, Cursor cursor, Account account)
    {
        super(context, cursor, false);
        this.context = context;
        this.account = account;
        // getColumnIndex gives -1 for a column missing from the projection.
        idColumn = cursor.getColumnIndex("_id");
        nameColumn = cursor.getColumnIndex(CalendarContract2.Calendars.DISPLAY_NAME);
        syncColumn = cursor.getColumnIndex(CalendarContract2.SyncColumns.VISIBLE);
        syncEventsColumn = cursor.getColumnIndex("sync_events");
        colorColumn = cursor.getColumnIndex(CalendarContract2.SyncColumns.COLOR);
    }


    @Override
    public boolean isSelectable(int position)
    {
        // Created lazily on the first toggle, so bindView and reset must handle null.
        if (checkedPositions == null)
        {
            checkedPositions = new SparseBooleanArray(10);
        }

        int id = (int) getItemId(position);
        boolean checked = false;
        // With no pending entry, the stored row decides. For example, visible=1 and sync_events=0
        // reads as unchecked, so this tap stores true.
        if (checkedPositions.indexOfKey(id) < 0)
        {

            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            // take the actual db value
            checked = cursor.getInt(syncColumn) > 0 && cursor.getInt(syncEventsColumn) > 0;
        }
        else
        {
            checked = checkedPositions.get(id);
        }
        // Stores the inverted state and returns it, so each tap flips the calendar between on and
        // off.
        checkedPositions.put(id, !checked);

        // update the entire adapter
        notifyDataSetChanged();
        // return the selected state for the list view
        return !checked;

    }


    @Override
    public void bindView(final View view, Context context, Cursor cursor)
    {
        final long id = cursor.getLong(idColumn);
        final String name = cursor.getString(nameColumn);
        final int color = cursor.getInt(colorColumn);

        boolean checked;

        // A pending toggle overrides the database row, so rows keep showing the user's choice
        // until reset writes it.
        if (checkedPositions != null && checkedPositions.indexOfKey((int) id) >= 0)
        {
            checked = checkedPositions.get((int) id);
        }
        else
        {
            checked = cursor.getInt(syncColumn) > 0 && cursor.getInt(syncEventsColumn) > 0;
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(name);
        LegacyColoredShapeCheckBox box = (LegacyColoredShapeCheckBox) view.findViewById(android.R.id.checkbox);
        box.setColor(cursor.getInt(colorColumn));
        box.setChecked(checked);
        // The sync toggle view opens the settings screen for this calendar. It does not change the
        // checked state; only isSelectable does that.
        view.findViewById(FragmentIds.SYNC_TOGGLE).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The id, name and color are captured when the row is bound, so the settings
                // screen gets the values the row showed.
                DavEntitySettingsActivity.startSettings(CalendarListAdapter.this.context, account, ContentUris.withAppendedId(CalendarContract2.Calendars.CONTENT_URI, id), name, color);
            }
        });
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(LayoutRes.CALENDAR_ITEM, parent, false);
    }

    /**
     * Updates the calendar sync property.
     */
    @Override
    public void reset()
    {

        // special case update the db
        synchronized (this)
        {
            // Nothing was toggled, or there is no context, so there is nothing to write.
            if (checkedPositions == null || context == null)
            {
                return;
            }

            // The same sync-adapter URI form as in CalendarAuthorityService. Each calendar id is
            // appended to it to address one row.
            Uri uri = CalendarContract2.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                    .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, account.name)
                    .build();
            ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>(checkedPositions.size());

            for (int i = 0, size = checkedPositions.size(); i < size; ++i)
            {
                // Both columns get the same value, keeping visible and sync_events in step with
                // the both-positive rule used to show the checkbox.
                updates.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, checkedPositions.keyAt(i)))
                        .withValue(CalendarContract2.SyncColumns.VISIBLE, checkedPositions.valueAt(i) ? 1 : 0)
                        .withValue("sync_events", checkedPositions.valueAt(i) ? 1 : 0)
                        .build());
            }
            try
            {
                // The pending map is cleared only after the batch succeeds. If it fails, the
                // exception is swallowed and the toggles stay pending for the next reset.
                context.getContentResolver().applyBatch("com.android.calendar", updates);
                checkedPositions.clear();
            }
            catch (RemoteException e)
            {
                // nak
            }
            catch (OperationApplicationException e)
            {
                // nak
            }
        }
    }
}
