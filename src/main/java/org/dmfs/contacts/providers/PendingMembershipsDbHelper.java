/*
 * Creates and upgrades the SQLite file behind the pending-membership provider. The unique index
 * over group, contact uid and account is what makes the provider's conflict-ignoring insert fall
 * back to looking up the existing row.
 */
package org.dmfs.contacts.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PendingMembershipsDbHelper extends SQLiteOpenHelper
{

    PendingMembershipsDbHelper(Context context)
    {
        super(context, "pendingmemberships.db", null, 2);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE pending_memberships ( _id INTEGER PRIMARY KEY AUTOINCREMENT,group_id INTEGER,account_name TEXT,account_type TEXT,contact_uid TEXT,group_type TEXT);");
        // With this index, a second insert of the same group, contact uid and account pair clashes
        // instead of adding a row.
        db.execSQL("CREATE UNIQUE INDEX GROUP_INDEX ON pending_memberships ( group_id, contact_uid, account_name, account_type )");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version 1 tables lacked the account columns, so they are added here.
        if (oldVersion < 2)
        {
            db.execSQL("ALTER TABLE pending_memberships ADD COLUMN account_name TEXT;");
            db.execSQL("ALTER TABLE pending_memberships ADD COLUMN account_type TEXT;");
        }

    }
}
