/*
 * Reads a pair of string columns into an Android Account stored under SyncKeys.ACCOUNT; writeTo
 * leaves the values untouched, and both methods return false.
 */
package columns;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public class AccountColumn implements ColumnMapper<Account> {

    private db.column.ColumnMapper<String> nameColumn;
    private db.column.ColumnMapper<String> typeColumn;

    public AccountColumn(db.column.ColumnMapper<String> nameColumn,
                         db.column.ColumnMapper<String> typeColumn) {
        this.nameColumn = nameColumn;
        this.typeColumn = typeColumn;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        return false;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        // The Account constructor rejects a null or empty name or type with
        // IllegalArgumentException, so a row with either column blank fails here.
        items.put(dav.sync.SyncKeys.ACCOUNT,
                new Account(
                        nameColumn.read(cursor),
                        typeColumn.read(cursor)
                ));
        return false;
    }
}
