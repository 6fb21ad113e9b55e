/*
 * Callback interface that ContactsManager uses to hand cursor rows to a visitor, one call per row,
 * with data rows and raw contact rows going to separate methods.
 */
package app.contacts;

import android.database.Cursor;

public interface CursorVisitor
{
	void onDataRow(Cursor cursor);

	void onContactRow(Cursor cursor);

}
