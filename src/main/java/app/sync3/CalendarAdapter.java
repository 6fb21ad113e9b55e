/*
 * Shows one account's calendars as list rows with a name and a visibility checkbox, each with an
 * edit button that opens an editor for that calendar. Column positions are looked up once from the
 * constructor's cursor, and bindView reads every row by them. The edit click builds an edit intent
 * for the row's calendar URI, with a category taken from the account type.
 */
package app.sync3;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;

@TargetApi(14)
public class CalendarAdapter extends CursorAdapter implements SelectableListAdapter {

	private final Context context;
	/**
	 * Indices come from the constructor's cursor, so any cursor swapped in later needs the same
	 * column layout; a missing column gives -1.
	 */
	private final int idColumn;
	private final int nameColumn;
	private final int visibleColumn;
	private final int colorColumn;
	private final int accountTypeColumn;

	public CalendarAdapter(Context context, Cursor c) {
		super(context, c, false);
		this.context = context;
		this.idColumn = c.getColumnIndex(CalendarContract.Calendars._ID);
		this.nameColumn = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
		this.visibleColumn = c.getColumnIndex(CalendarContract.Calendars.VISIBLE);
		this.colorColumn = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR);
		this.accountTypeColumn = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
	}

	@Override
	public boolean isSelectable(int position) {
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup container) {
		return LayoutInflater.from(context).inflate(LayoutRes.calendar_list_item, container, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final long id = cursor.getLong(idColumn);
		final String name = cursor.getString(nameColumn);
		final int color = cursor.getInt(colorColumn);
		final boolean visible = cursor.getInt(visibleColumn) > 0;
		final String accountType = cursor.getString(accountTypeColumn);
		// Failures while filling the text and checkbox are swallowed, so the edit button below
		// still gets its listener.
		try {
			((TextView) view.findViewById(android.R.id.text1)).setText(name);
			((Checkable) view.findViewById(android.R.id.checkbox))
			.setChecked(visible);
		} catch (Exception e) {
		}
		view.findViewById(IdRes.edit_calendar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.EDIT");
				// For an account type x the category becomes org.dmfs.intent.category.x, so only
				// editors registered for that type match.
				intent.addCategory("org.dmfs.intent.category."+accountType);
				intent.setData(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id));
				// The stored context may not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				CalendarAdapter.this.context.startActivity(intent);
			}
		});
	}

	@Override
	public void reset() {

	}

}
