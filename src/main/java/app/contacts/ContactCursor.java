/*
 * Reads account, id, source, sync version and synced values from the current row of a Cursor,
 * looking each column index up once in the constructor. A column the cursor lacks gives -1, null
 * or false instead of failing. Callers move through rows with hasMore and advance and close the
 * cursor when done.
 */
package app.contacts;

import android.accounts.Account;
import android.database.Cursor;

public class ContactCursor
{
    private final Cursor cursor;

    private final int idIndex;
    private final int accountNameIndex;
    private final int accountTypeIndex;
    private final int sourceIndex;
    private final int syncVersionIndex;

    private final int syncedIndex;


    public ContactCursor(Cursor cursor)
    {
        this.cursor = cursor;
        this.idIndex = cursor.getColumnIndex("_id");

        cursor.getColumnIndex("account_name");
        cursor.getColumnIndex("account_type");
        cursor.getColumnIndex("name");

        this.accountNameIndex = cursor.getColumnIndex("_account_name");
        this.accountTypeIndex = cursor.getColumnIndex("_account_type");
        this.sourceIndex = cursor.getColumnIndex("source");
        this.syncVersionIndex = cursor.getColumnIndex("sync_version");

        cursor.getColumnIndex("sync0");
        cursor.getColumnIndex("sync1");
        cursor.getColumnIndex("sync2");
        cursor.getColumnIndex("sync3");
        cursor.getColumnIndex("sync4");
        cursor.getColumnIndex("sync5");
        cursor.getColumnIndex("sync6");
        cursor.getColumnIndex("sync7");
        this.syncedIndex = cursor.getColumnIndex("synced");
        cursor.getColumnIndex("visible");
    }


    public void close()
    {
        this.cursor.close();
    }


    /**
     * Null when either account column is missing or either value is null.
     */
    public Account getAccount()
    {
        Account account = null;

        if ((accountNameIndex >= 0) && (accountTypeIndex >= 0))
        {
            String type = cursor.getString(accountTypeIndex);
            String name = cursor.getString(accountNameIndex);

            if ((name == null) || (type == null))
            {
                account = null;
            }
            else
            {
                account = new Account(name, type);
            }
        }

        return account;
    }


    /**
     * -1 when the cursor has no _id column.
     */
    public int getId()
    {
        if (idIndex < 0)
        {
            return -1;
        }

        return cursor.getInt(idIndex);
    }


    public String getSource()
    {
        if (sourceIndex >= 0)
        {
            return cursor.getString(sourceIndex);
        }
        else
        {
            return null;
        }
    }


    public String getSyncVersion()
    {
        if (syncVersionIndex >= 0)
        {
            return cursor.getString(syncVersionIndex);
        }
        else
        {
            return null;
        }
    }


    /**
     * False on the last row, so "while (hasMore()) { advance(); ... }" started before the first
     * row visits every row: with three rows it stops after reaching index 2. An empty cursor
     * counts as after the last row and gives false.
     */
    public boolean hasMore()
    {
        return !cursor.isLast() && !cursor.isAfterLast();
    }


    public void advance()
    {
        cursor.moveToNext();
    }


    /**
     * False when the column is missing, otherwise true for any non-zero value.
     */
    public boolean isSynced()
    {
        return (syncedIndex < 0) ? false : cursor.getInt(syncedIndex) != 0;
    }
}
