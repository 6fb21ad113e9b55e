/*
 * Filters the rows of a wrapped j_2 with a predicate. Each call to iterator opens a fresh cursor
 * on the wrapped iterable and passes it, with the predicate, to tb.f_2. The returned m5.a_2 reads
 * through that filter, and its close goes straight to the underlying cursor.
 */
package addressbook;

import java.io.IOException;
import java.util.Iterator;

import app.query.j_2;
import app.query.k_2;

import tb.f_2;

/**
 * The rows of another {@link j_2} that satisfy the given predicate.
 */
public final class FilteredAddressbookIterable<T> implements j_2<T> {

    private final j_2<T> addressbookUrisIterable;
    private final sc.a_2<k_2<T>> mPredicate;

    public FilteredAddressbookIterable(sc.a_2<k_2<T>> predicate, j_2<T> addressbookUrisIterable) {
        mPredicate = predicate;
        this.addressbookUrisIterable = addressbookUrisIterable;
    }

    @Override
    public m5.a_2<k_2<T>> iterator() {
        final m5.a_2<k_2<T>> cursor = addressbookUrisIterable.iterator();
        final Iterator<k_2<T>> filtered = new f_2<>(mPredicate, cursor);

        return new m5.a_2<k_2<T>>() {
            @Override
            public void close() throws IOException {
                // Close must reach the cursor itself, because the filtering Iterator only wraps it
                // and has no close of its own.
                cursor.close();
            }

            @Override
            public k_2<T> next() {
                return filtered.next();
            }

            @Override
            public boolean hasNext() {
                return filtered.hasNext();
            }

            @Override
            public void remove() {
                // Rows cannot be removed through the filtered view.
                throw new UnsupportedOperationException("Remove is not supported by this iterator.");
            }
        };
    }
}
