/*
 * Stand-in for androidx.cursoradapter.widget.CursorAdapter: the framework's android.widget.CursorAdapter does the work.
 */
package androidx.cursoradapter.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter
{
	public CursorAdapter(Context context, Cursor cursor, boolean autoRequery)
	{
		super(context, cursor, autoRequery);
	}


	public CursorAdapter(Context context, Cursor cursor, int flags)
	{
		super(context, cursor, flags);
	}
}
