package columns;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * Read-only mapper that builds one Account from two cursor columns.
 */
public class AccountColumn implements ColumnMapper<Account> {

    private a7.a_2<String> nameColumn;
    private a7.a_2<String> typeColumn;

    public AccountColumn(a7.a_2<String> nameColumn,
                         a7.a_2<String> typeColumn) {
        this.nameColumn = nameColumn;
        this.typeColumn = typeColumn;
    }

    @Override
    public boolean writeTo(Map<xml.CodecRegistry<?>, Object> items, ContentValues values) {
        // Never writes anything, so an account is never stored through this mapper.
        return false;
    }

    @Override
    public boolean readFrom(Cursor cursor, Map<xml.CodecRegistry<?>, Object> items) {
        // The Account constructor throws if the name or type is null or empty.
        items.put(t4.a_2.d,
                new Account(
                        nameColumn.a(cursor),
                        typeColumn.a(cursor)
                ));
        // Reports no change, even when a different account was read.
        return false;
    }
}
