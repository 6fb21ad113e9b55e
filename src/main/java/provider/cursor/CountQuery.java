/*
 * Counts matching rows each time value is called. It runs the wrapped CursorLoader with the
 * identity URI builder, a projection of only _id, the stored selection and empty arguments, then
 * returns the cursor's row count. The cursor is closed on both the normal and the failing path,
 * and a RemoteException from the query comes out as an unchecked RuntimeException.
 */
package provider.cursor;

import android.database.Cursor;
import android.os.RemoteException;

import account.IdentityUriBuilder;
import app.query.CursorLoader;
import app.query.Projection;
import args.Arguments;
import function.Supplier;
import projections.SingleColumn;

public final class CountQuery<T> implements Supplier<Integer> {
    private final CursorLoader<T> query;
    private final Projection<? super T> selection;

    public CountQuery(CursorLoader<T> query, Projection<? super T> selection) {
        this.query = query;
        this.selection = selection;
    }

    @Override
    public Integer value() {
        try {
            Cursor cursor = this.query.query(IdentityUriBuilder.IDENTITY, new SingleColumn<>("_id"), this.selection, Arguments.empty());
            try {
                Integer valueOf = Integer.valueOf(cursor.getCount());
                if (cursor != null) {
                    cursor.close();
                }
                return valueOf;
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } catch (RemoteException e) {
            throw new RuntimeException("Query failed", e);
        }
    }
}
